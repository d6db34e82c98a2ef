package common

/**
 * Switches between the service's current behaviour and its earlier one.
 */
object FeatureFlags {
    /** The service is started, and runs, as a foreground service. */
    fun startsInForeground(): Boolean = true

    /** Wake locks are taken with a timeout and re-armed while ticking, rather than held untimed. */
    fun isTimedWakeLockEnabled(): Boolean = true
}
