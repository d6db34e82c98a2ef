package app.session

import co.jalnolia.focusmeter.TimeUtils
import java.util.Date
import kotlin.math.max
import kotlin.math.roundToLong

class TimepointState {
    var elapsedMillis: Long = 0L
    var remainingMillis: Long = 0L
    var expiresAt: Date? = null

    companion object {
        fun fromSession(
            session: TimerSession,
            timestamp: Long? = null,
        ): TimepointState {
            val type = session.status
            val rate = session.speedFactor
            val offset =
                if (type == 2 || type == 5) {
                    timestamp ?: TimeUtils.nowMillis()
                } else {
                    session.stoppedAt
                }
            // Paused time is excluded, then the result is scaled by speed. Example: offset 70000,
            // start 0, paused 10000, rate 2 gives 30.0 seconds.
            val elapsedSeconds = ((offset - session.startedAt - session.pausedMillis) * 1.0) / 1000.0 / rate
            val clamped =
                (session.durationSeconds - elapsedSeconds).roundToLong().coerceAtLeast(0L)
            // This is milliseconds of wall time despite the name. Example: 60 seconds at rate 2
            // gives 120000.
            val activeSeconds = session.durationSeconds * 1000 * rate
            val expiresAt =
                (session.startedAt + session.pausedMillis + activeSeconds).toLong()
            return TimepointState().apply {
                elapsedMillis = clamped
                remainingMillis = (session.durationSeconds - clamped).toLong()
                this.expiresAt = Date(expiresAt)
            }
        }

        fun fromSessionSimple(session: TimerSession): TimepointState {
            val rate = session.speedFactor
            val startedAt = session.segmentStartedAt
            val elapsedSeconds = ((TimeUtils.nowMillis() - startedAt) * 1.0) / 1000.0 / rate
            val target = session.segmentSeconds
            // Unlike fromSession, this truncates instead of rounding, and no pause time is
            // subtracted.
            val clamped = max(target - elapsedSeconds, 0.0).toLong()
            val activeSeconds = target * 1000 * rate
            val expiresAt = (startedAt + activeSeconds).toLong()
            return TimepointState().apply {
                elapsedMillis = clamped
                remainingMillis = (target - clamped).toLong()
                this.expiresAt = Date(expiresAt)
            }
        }
    }
}
