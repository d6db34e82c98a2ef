/*
 * Persists the running timer session as one JSON object, stored as a string under the
 * "activeSession" key of AsyncStorage. Most setters build a small JSONObject of flat dotted keys
 * and pass it to mergeIntoSession, which rewrites just those keys and keeps the rest. startSession
 * instead writes its object outright, replacing everything stored, then calls clearTransition.
 * pauseSession and resumeSession first read the state through loadSession and write only when the
 * current state allows the move.
 */
package app.timer.session

import app.session.AsyncStorage
import app.session.NextTimerState
import app.session.TimerSession
import org.json.JSONArray
import org.json.JSONObject

class ActiveSessionStore(private var mAsyncStorage: AsyncStorage) {
    private val sessionKey = "activeSession"

    /**
     * Returns the stored session when one exists; otherwise it returns defaults with a fresh id
     * and does not write them, so each load creates a new id until something is saved.
     */
    suspend fun loadSession(): TimerSession {
        mAsyncStorage.getItem(sessionKey)?.let { raw ->
            val session = TimerSession.parse(raw)
            session.id = raw
            return session
        }
        val defaults = TimerSession.createDefault()
        defaults.id = TimerSession.newId()
        return defaults
    }

    suspend fun setRunning() {
        mergeIntoSession(JSONObject().apply {
            put("active.state", 1)
        })
    }

    suspend fun startSession(
        id: Int,
        startTime: Long,
        duration: Int,
        sessionType: Int,
        timerDirection: TimerSession.SessionPart,
        tickScaleFactor: Double,
        nextSessionInfo: NextTimerState
    ): TimerSession {
        val updates = JSONObject().apply {
            put("active.sessionId", id)
            put("active.activeStartTimeMs", startTime)
            put("active.durationSecs", duration)
            put("active.pauseStartTimeMs", -1)
            put("active.totalPauseTimeMs", 0)
            put("active.state", 2)
            put("active.activeSessionType", sessionType)
            put("active.activeTimerDirection", timerDirection.value)
            put("active.tickScaleFactor", tickScaleFactor)
            put("active.eventTimepoints", JSONArray())
            put("active.nextSessionInfo", nextSessionInfo.toJson())
            put("active.inTransition", false)
            put("active.timerExtensionCount", 0)
        }
        // setItem replaces the whole stored object, so keys written earlier by other setters, such
        // as activeSessionTags or persistentAlertsEnabled, are gone after a start.
        mAsyncStorage.setItem(sessionKey, updates.toString())
        clearTransition()
        // Built from updates alone, so the returned session lacks the transitionDurationSecs of 0
        // that clearTransition has just merged into storage.
        return TimerSession.fromJson(updates)
    }

    suspend fun pauseSession(pauseStartTime: Long): Boolean {
        val session = loadSession()
        // Only a session in state 2, the value startSession and resumeSession write, can be
        // paused; any other state returns false and leaves storage untouched.
        if (session.state != 2) return false
        mergeIntoSession(JSONObject().apply {
            put("active.state", 3)
            put("active.pauseStartTimeMs", pauseStartTime)
        })
        return true
    }

    suspend fun resumeSession(pauseEndTime: Long): Boolean {
        val session = loadSession()
        if (session.state != 3) return false
        // Example: a pause that started at 10_000 ms and ends at 13_500 ms adds 3_500 to an
        // earlier total of 2_000, storing 5_500.
        val pauseDuration = pauseEndTime - session.pauseStartTimeMs
        val updatedTotalPause = session.totalPauseTimeMs + pauseDuration
        mergeIntoSession(JSONObject().apply {
            put("active.state", 2)
            // JSONObject.NULL keeps the key with a JSON null, unlike a plain null, which put
            // drops.
            put("active.pauseStartTimeMs", JSONObject.NULL)
            put("active.totalPauseTimeMs", updatedTotalPause)
        })
        return true
    }

    suspend fun saveActiveEndTime(endTime: Long) {
        mergeIntoSession(JSONObject().apply {
            put("active.state", 5)
            put("active.activeEndTimeMs", endTime)
        })
    }

    suspend fun saveLastSelected(duration: Int) {
        // Stored under its own key as a decimal string, outside the session object.
        mAsyncStorage.setItem("LastTimeSelected", duration.toString())
    }

    suspend fun startTransition(
        startTime: Long,
        durationSecs: Int,
        nextTimerType: String,
        nextTimerDurationSecs: Long,
        nextTimerTags: ArrayList<SessionTagDao.Tag>,
        tickScaleFactor: Double,
        prevTimerType: Int
    ) {
        mergeIntoSession(JSONObject().apply {
            put("active.inTransition", true)
            put("active.transitionDurationSecs", durationSecs)
            put("active.transitionStartTimeMs", startTime)
            put("active.transitionNextTimerType", nextTimerType)
            put("active.transitionNextTimerDurationSecs", nextTimerDurationSecs)
            put("active.transitionNextTimerTags", TagJson.toJsonArray(nextTimerTags))
            put("active.transitionPrevTimerType", prevTimerType)
            put("active.tickScaleFactor", tickScaleFactor)
        })
    }

    suspend fun clearTransition() {
        mergeIntoSession(JSONObject().apply {
            put("active.inTransition", false)
            put("active.transitionDurationSecs", 0)
            // putting null removes the key from the update, so the stored value is left as is
            put("active.transitionStartTimeMs", null)
            put("active.transitionNextTimerType", null)
            put("active.transitionNextTimerDurationSecs", null)
        })
    }

    suspend fun setDurationSecs(durationS: Int) {
        mergeIntoSession(JSONObject().apply {
            put("active.durationSecs", durationS)
        })
    }

    /**
     * Replaces the whole stored array rather than appending to it.
     */
    suspend fun setEventTimepoints(timepoints: ArrayList<Int>) {
        mergeIntoSession(JSONObject().apply {
            val array = JSONArray()
            timepoints.forEach { array.put(it) }
            put("active.eventTimepoints", array)
        })
    }

    suspend fun setActiveTags(tags: ArrayList<SessionTagDao.Tag>) {
        mergeIntoSession(JSONObject().apply {
            put("active.activeSessionTags", TagJson.toJsonArray(tags))
        })
    }

    suspend fun setPersistentAlerts(enabled: Boolean) {
        mergeIntoSession(JSONObject().apply {
            // Any call, enabling or disabling, also resets the stopped flag to false.
            put("active.persistentAlertsEnabled", enabled)
            put("active.persistentAlertStopped", false)
        })
    }

    suspend fun setPersistentAlertStopped(stopped: Boolean) {
        mergeIntoSession(JSONObject().apply {
            put("active.persistentAlertStopped", stopped)
        })
    }

    /**
     * Keys are literal strings that contain dots, not nested paths. An update key overwrites the
     * stored value of the same key, and stored keys absent from updates are kept. With nothing
     * stored, the result holds only the update keys.
     */
    suspend fun mergeIntoSession(updates: JSONObject) {
        val existingRaw = mAsyncStorage.getItem(sessionKey)
        val existingData = if (existingRaw == null) JSONObject() else JSONObject(existingRaw)

        val keys = updates.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            existingData.put(key, updates.get(key))
        }
        mAsyncStorage.setItem(sessionKey, existingData.toString())
    }
}
