package co.jalnolia.focusmeter.BgAppNative

/**
 * Holds the start time and duration of a timer session,
 * calculated from all stored timers
 * and the latest timer start time and duration.
 * @property startTimeSecs The start time of the session in seconds.
 * @property durationSecs The total duration of the session in seconds.
 * @property totalPauseTimeMs The total pause time across all timers in the session, in milliseconds.
 */
data class TotalSessionTimeResult(val startTimeSecs: Long, val durationSecs: Long, val totalPauseTimeMs: Long)
