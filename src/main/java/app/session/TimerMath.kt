package app.session

import co.jalnolia.focusmeter.BgAppNative.StoredTimerState
import co.jalnolia.focusmeter.BgAppNative.TotalSessionTimeResult
import co.jalnolia.focusmeter.TimeUtils

object TimerMath {

    fun computeTimerState(
        timers: ArrayList<StoredTimerState>,
        completedTimers: Long,
        currentSet: Int,
        currentElapsedMs: Long = 0,
    ): TotalSessionTimeResult {
        // With no timers, the inputs pass straight through and the set number becomes the second
        // count.
        if (timers.isEmpty()) {
            return TotalSessionTimeResult(
                completedTimers,
                currentSet.toLong(),
                currentElapsedMs,
            )
        }

        val index = timers[0].startTimeMs
        // Durations of all listed timers plus the running timer's elapsed milliseconds.
        val totalElapsed = timers.sumOf { it.totalPauseTimeMs } + currentElapsedMs
        val remaining = completedTimers + currentSet +
            TimeUtils.millisToSeconds(currentElapsedMs) -
            TimeUtils.millisToSeconds(index + totalElapsed)

        return TotalSessionTimeResult(
            TimeUtils.millisToSeconds(index),
            remaining,
            totalElapsed,
        )
    }
}
