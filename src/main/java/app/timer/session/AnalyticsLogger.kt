/*
 * Sends named analytics events to Firebase Analytics, some with Bundle parameters. Every helper
 * goes through the two open methods logEvent and logEventWithParams, so a subclass that overrides
 * them intercepts all events.
 */
package app.timer.session

import android.content.Context
import android.os.Bundle
import app.session.TimerSession
import com.google.firebase.analytics.FirebaseAnalytics

open class AnalyticsLogger(context: Context?) {
    /**
     * The context is asserted non-null, so constructing with null throws NullPointerException
     * before any event is sent.
     */
    private val firebase = FirebaseAnalytics.getInstance(context!!)

    open fun logEvent(name: String) {
        firebase.logEvent(name, null)
    }

    open fun logEventWithParams(name: String, params: Bundle?) {
        firebase.logEvent(name, params)
    }

    /**
     * Packs duration, start time and session type from the session, along with two fixed values:
     * an app version string and startFrom 2.
     */
    fun logTimerStart(session: TimerSession) {
        val params = Bundle().apply {
            putLong("duration", session.durationSecs)
            putLong("startTimeMs", session.activeStartTimeMs)
            putInt("sessionType", session.sessionType)
            putString("appVersion", "1.26.6")
            putInt("startFrom", 2)
        }
        logEventWithParams("timer_start", params)
    }

    fun logTimerStop() = logEvent("timer_stop")
    fun logTimerEnd() = logEvent("timer_end")
    fun logFlowTimerEnd() = logEvent("flow_timer_end")
    fun logTimerPause() = logEvent("timer_pause")
    fun logTimerResume() = logEvent("timer_resume")
    fun logPersistentAlertStop() = logEvent("persistent_alert_stop")
    fun logPersistentAlertSilence() = logEvent("persistent_alert_silence")
    fun logPersistentAlertRing() = logEvent("persistent_alert_ring")

    fun logAmbientSoundStart(trackKey: String, volume: Double) {
        val params = Bundle().apply {
            putString("trackKey", trackKey)
            putDouble("volume", volume)
        }
        logEventWithParams("ambient_sound_start", params)
    }

    fun logAmbientSoundStop(trackKey: String) {
        val params = Bundle().apply {
            putString("trackKey", trackKey)
        }
        logEventWithParams("ambient_sound_stop", params)
    }
}
