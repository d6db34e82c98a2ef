package app.session

import co.jalnolia.focusmeter.TimeUtils

object TimerMath {

    fun computeTimerCounts(
        timers: ArrayList<Timer>,
        completedTimers: Long,
        currentSet: Int,
        currentElapsedMs: Long = 0,
    ): TimerCounts {
        // With no timers, the inputs pass straight through and the set number becomes the second
        // count.
        if (timers.isEmpty()) {
            return TimerCounts(
                completedTimers,
                currentSet.toLong(),
                currentElapsedMs,
            )
        }

        val index = timers[0].startTime
        // Durations of all listed timers plus the running timer's elapsed milliseconds.
        val totalElapsed = timers.sumOf { it.duration } + currentElapsedMs
        val remaining = completedTimers + currentSet +
            TimeUtils.millisToSeconds(currentElapsedMs) -
            TimeUtils.millisToSeconds(index + totalElapsed)

        return TimerCounts(
            TimeUtils.millisToSeconds(index),
            remaining,
            totalElapsed,
        )
    }
}
