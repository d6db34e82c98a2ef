package co.jalnolia.focusmeter.BgAppNative

/**
 * Stores the start time, duration, pause time and end time of a timer.
 * @property startTimeMs The start time of the timer in milliseconds.
 * @property durationSecs The duration of the timer in seconds.
 * @property totalPauseTimeMs The total pause time of the timer in milliseconds.
 * @property endTimeMs The end time of the timer in milliseconds.
 */
data class StoredTimerState(
    val startTimeMs: Long,
    val durationSecs: Long,
    val totalPauseTimeMs: Long,
    val endTimeMs: Long
)
