/*
 * Holds the active timer session read from one flat JSON object whose keys all start with
 * "active.". fromJson(JSONObject) copies each key into its field and keeps the field's default
 * when the key is missing. parse throws on bad text, while fromJson(String?) turns any failure
 * into null. Each entry of "active.timersStored" becomes a StoredTimerState read with the same
 * prefixed keys.
 */
package app.session

import app.timer.session.SessionTagDao
import app.timer.session.SessionTypes
import app.timer.session.TagJson
import co.jalnolia.focusmeter.BgAppNative.StoredTimerState
import org.json.JSONObject
import java.util.UUID

/**
 * The active session, as the "activeSession" AsyncStorage value holds it (flat "active.*" keys,
 * written by ActiveSessionStore). State codes: 1 ready, 2 running, 3 paused, 5 ended.
 */
class TimerSession {
    enum class SessionPart(val value: Int) {
        CountDown(0), CountUp(1);

        companion object {
            /**
             * Unknown codes fall back to CountDown; e.g. 7 gives CountDown.
             */
            fun fromValue(value: Int): SessionPart = values().firstOrNull { it.value == value } ?: CountDown
        }
    }

    /** The stored record's raw JSON, or a new id when nothing is stored. */
    var id: String = ""
    var sessionId = 0
    var state = 1
    var sessionType = 1
    var activeStartTimeMs = 0L
    var durationSecs = 0L
    /**
     * -1 is the default both here and when the stored key is missing.
     */
    var pauseStartTimeMs = -1L
    var totalPauseTimeMs = 0L
    var tickScaleFactor = 1.0
    var timerDirection: SessionPart? = SessionPart.CountDown
    var nextSessionInfo: JSONObject? = null
    var inTransition = false
    var transitionStartTimeMs = 0L
    var transitionDurationSecs = 0
    var transitionNextTimerType = 0
    var transitionNextTimerDurationSecs = 0L
    var activeSessionTags = ArrayList<SessionTagDao.Tag>()
    var transitionNextTimerTags = ArrayList<SessionTagDao.Tag>()
    var activeEndTimeMs = 0L
    var persistentAlertStopped = false
    var timerExtensionCount = 0
    var eventTimepoints: ArrayList<Int>? = null
    var timersStored = ArrayList<StoredTimerState>()

    /**
     * True only for state 5.
     */
    val isCompleted: Boolean
        get() = state == 5

    companion object {
        fun createDefault() = TimerSession()

        fun newId(): String = UUID.randomUUID().toString()

        /** Throws on text that is not a JSON object. */
        fun parse(raw: String): TimerSession = fromJson(JSONObject(raw))

        /** Null for text that is not a JSON object. */
        fun fromJson(raw: String?): TimerSession? = try {
            // Null text gives null. Any exception thrown while reading, including from the tag
            // lists or the timepoint array, also gives null.
            raw?.let { parse(it) }
        } catch (e: Exception) {
            null
        }

        fun fromJson(json: JSONObject): TimerSession {
            val s = TimerSession()
            // optInt also accepts numeric strings, so "3" reads as 3; other text falls back to the
            // default.
            s.sessionId = json.optInt("active.sessionId", 0)
            s.state = json.optInt("active.state", 1)
            s.sessionType = json.optInt("active.activeSessionType", 1)
            s.activeStartTimeMs = json.optLong("active.activeStartTimeMs", 0)
            s.durationSecs = json.optLong("active.durationSecs", 0)
            s.pauseStartTimeMs = json.optLong("active.pauseStartTimeMs", -1)
            s.totalPauseTimeMs = json.optLong("active.totalPauseTimeMs", 0)
            s.tickScaleFactor = json.optDouble("active.tickScaleFactor", 1.0)
            // A value that is present but not a number reads as 0, which is CountDown.
            if (json.has("active.activeTimerDirection")) {
                s.timerDirection = SessionPart.fromValue(json.optInt("active.activeTimerDirection"))
            }
            s.nextSessionInfo = json.optJSONObject("active.nextSessionInfo")
            s.inTransition = json.optBoolean("active.inTransition", false)
            s.transitionStartTimeMs = json.optLong("active.transitionStartTimeMs", 0)
            s.transitionDurationSecs = json.optInt("active.transitionDurationSecs", 0)
            // startTransition stores the next timer's type as "work" or "rest".
            if (json.has("active.transitionNextTimerType")) {
                // The field stays 0 when the key is absent.
                s.transitionNextTimerType = SessionTypes.parseType(json.optString("active.transitionNextTimerType"))
            }
            s.transitionNextTimerDurationSecs = json.optLong("active.transitionNextTimerDurationSecs", 0)
            // The tag lists are replaced only when an array is stored; otherwise they stay empty.
            json.optJSONArray("active.activeSessionTags")?.let { s.activeSessionTags = TagJson.fromJsonArray(it) }
            json.optJSONArray("active.transitionNextTimerTags")?.let { s.transitionNextTimerTags = TagJson.fromJsonArray(it) }
            s.activeEndTimeMs = json.optLong("active.activeEndTimeMs", 0)
            s.persistentAlertStopped = json.optBoolean("active.persistentAlertStopped", false)
            s.timerExtensionCount = json.optInt("active.timerExtensionCount", 0)
            // getInt throws on an element that is not a number, which makes parse throw.
            json.optJSONArray("active.eventTimepoints")?.let { array ->
                s.eventTimepoints = ArrayList((0 until array.length()).map { array.getInt(it) })
            }
            json.optJSONArray("active.timersStored")?.let { array ->
                for (i in 0 until array.length()) {
                    // getJSONObject throws on an element that is not an object. Within each entry,
                    // a missing key reads as 0.
                    val t = array.getJSONObject(i)
                    s.timersStored.add(
                        StoredTimerState(
                            t.optLong("active.activeStartTimeMs"), t.optLong("active.durationSecs"),
                            t.optLong("active.totalPauseTimeMs"), t.optLong("active.activeEndTimeMs")
                        )
                    )
                }
            }
            return s
        }
    }
}
