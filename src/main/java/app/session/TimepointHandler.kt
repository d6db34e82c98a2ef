package app.session

/**
 * Receives each timepoint that a running timer reaches.
 */
interface TimepointHandler {
    suspend fun scheduleAlarm(requestCode: Int, baseTime: Double, duration: Double, phase: Int)
}
