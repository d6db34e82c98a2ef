/*
 * Merges the stored timers and the latest timer into one session span: the first stored timer's
 * start, the summed pause time and a duration in seconds.
 */
package app.session

import co.jalnolia.focusmeter.BgAppNative.StoredTimerState
import co.jalnolia.focusmeter.BgAppNative.TotalSessionTimeResult
import co.jalnolia.focusmeter.TimeUtils

object TimerMath {

    fun calculateTotalSessionTime(
        timers: ArrayList<StoredTimerState>,
        latestTimerStartSecs: Long,
        latestTimerDurationSecs: Int,
        latestTimerTotalPauseTimeMs: Long = 0,
    ): TotalSessionTimeResult {
        // With no stored timers, the latest timer's data passes straight through.
        if (timers.isEmpty()) {
            return TotalSessionTimeResult(
                latestTimerStartSecs,
                latestTimerDurationSecs.toLong(),
                latestTimerTotalPauseTimeMs,
            )
        }

        // The first stored timer sets the session start, so the list is expected in start order.
        val initialStartTimeMs = timers[0].startTimeMs
        // Pause times of all stored timers plus the latest timer's pause time, in milliseconds.
        val totalPauseTime = timers.sumOf { it.totalPauseTimeMs } + latestTimerTotalPauseTimeMs
        // The duration runs from the first start, shifted by all pause time, to the latest timer's
        // end plus its own pause. The latest pause is added here and is also inside
        // totalPauseTime, so it cancels out apart from conversion differences.
        val durationSecs = latestTimerStartSecs + latestTimerDurationSecs +
            TimeUtils.millisToSeconds(latestTimerTotalPauseTimeMs) -
            TimeUtils.millisToSeconds(initialStartTimeMs + totalPauseTime)

        return TotalSessionTimeResult(
            TimeUtils.millisToSeconds(initialStartTimeMs),
            durationSecs,
            totalPauseTime,
        )
    }
}
