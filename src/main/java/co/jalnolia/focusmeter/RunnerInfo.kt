package co.jalnolia.focusmeter

/**
 * One run of persistent reminders, as PersistentAlertStore keeps it; all times are seconds.
 */
data class RunnerInfo(
    val startTimeSecs: Long,
    val intervalSecs: Int,
    val reminderTimes: Int,
    val preIntervalSecs: Int,
)
