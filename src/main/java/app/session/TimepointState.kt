/*
 * Derives the remaining seconds, elapsed seconds and expiry time of a running timer from a
 * TimerSession, where tickScaleFactor divides wall time, so a factor of 2 makes the timer count at
 * half speed.
 */
package app.session

import co.jalnolia.focusmeter.TimeUtils
import java.util.Date
import kotlin.math.max
import kotlin.math.roundToLong

class TimepointState {
    var remainingSecs: Long = 0L
    var elapsedSecs: Long = 0L
    var expiresAt: Date? = null

    companion object {
        fun fromSession(
            session: TimerSession,
            timestamp: Long? = null,
        ): TimepointState {
            val type = session.state
            val rate = session.tickScaleFactor
            // States 2 and 5 measure up to the given timestamp or now; any other state freezes
            // progress at pauseStartTimeMs.
            val offset =
                if (type == 2 || type == 5) {
                    timestamp ?: TimeUtils.nowMillis()
                } else {
                    session.pauseStartTimeMs
                }
            val elapsedSeconds = ((offset - session.activeStartTimeMs - session.totalPauseTimeMs) * 1.0) / 1000.0 / rate
            // Example: duration 60, rate 2, start 0, no pause and offset 30000 give 15 elapsed
            // seconds, so remaining is 45 and elapsedSecs is 15; rounding is to the nearest
            // second, floored at zero.
            val clamped =
                (session.durationSecs - elapsedSeconds).roundToLong().coerceAtLeast(0L)
            // Milliseconds of wall time. Example: 60 seconds at rate 2 gives 120000.
            val activeMillis = session.durationSecs * 1000 * rate
            val expiresAt =
                (session.activeStartTimeMs + session.totalPauseTimeMs + activeMillis).toLong()
            return TimepointState().apply {
                remainingSecs = clamped
                elapsedSecs = (session.durationSecs - clamped).toLong()
                this.expiresAt = Date(expiresAt)
            }
        }

        fun fromSessionSimple(session: TimerSession): TimepointState {
            val rate = session.tickScaleFactor
            val startedAt = session.transitionStartTimeMs
            val elapsedSeconds = ((TimeUtils.nowMillis() - startedAt) * 1.0) / 1000.0 / rate
            val target = session.transitionDurationSecs
            // Unlike fromSession, pauses are ignored and the remainder is truncated, so 2.9
            // seconds left becomes 2.
            val clamped = max(target - elapsedSeconds, 0.0).toLong()
            val activeMillis = target * 1000 * rate
            val expiresAt = (startedAt + activeMillis).toLong()
            return TimepointState().apply {
                remainingSecs = clamped
                elapsedSecs = (target - clamped).toLong()
                this.expiresAt = Date(expiresAt)
            }
        }
    }
}
