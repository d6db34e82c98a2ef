/*
 * Merges the timers already stored for a session with the latest timer into one session: the start
 * comes from the first stored timer, pauses are summed across every timer, and the duration runs
 * from that start to the latest timer's end.
 */
package co.jalnolia.focusmeter.BgAppNative

import co.jalnolia.focusmeter.TimeUtils

import java.util.ArrayList

/**
 * Calculates the total session time based on stored timers and the latest timer data.
 *
 * @param timers An ArrayList of StoredTimerState objects representing the timers stored in the session.
 * @param latestTimerStartSecs The start time of the latest timer in seconds.
 * @param latestTimerDurationSecs The duration of the latest timer in seconds.
 * @param latestTimerTotalPauseTimeMs The total pause time of the latest timer in milliseconds.
 * @return A TotalSessionTimeResult object containing the start time, total duration, and total pause time of the session.
 * @see TotalSessionTimeResult
 */
fun calculateTotalSessionTime(timers: ArrayList<StoredTimerState>, latestTimerStartSecs: Long, latestTimerDurationSecs: Int, latestTimerTotalPauseTimeMs: Long = 0): TotalSessionTimeResult {
  if (timers.isEmpty()) {
    // Without stored timers, the latest timer's data is returned as is.
    return TotalSessionTimeResult(latestTimerStartSecs, latestTimerDurationSecs.toLong(), latestTimerTotalPauseTimeMs)
  }

  val initialStartTimeMs = timers[0].startTimeMs
  // Includes the latest timer's pause, so the result reports pause time for stored and latest
  // timers together.
  val totalPauseTime = timers.sumOf { it.totalPauseTimeMs } + latestTimerTotalPauseTimeMs
  // Units mix here: start and duration are seconds, while pauses and the first start are
  // milliseconds until converted; since the latest pause is added back, only stored pauses shorten
  // the span.
  val totalDurationPartial = latestTimerStartSecs + latestTimerDurationSecs + TimeUtils.millisToSeconds(latestTimerTotalPauseTimeMs) - TimeUtils.millisToSeconds(initialStartTimeMs + totalPauseTime)

  return TotalSessionTimeResult(
    startTimeSecs = TimeUtils.millisToSeconds(initialStartTimeMs),
    durationSecs = totalDurationPartial,
    totalPauseTimeMs = totalPauseTime)
}
