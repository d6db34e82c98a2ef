/*
 * Records the life cycle of a timer session (start, pause, resume, stop, end, restart, extension
 * and saved overrun) by writing the same change to several stores in a fixed order. Each action
 * updates the active session store and the session row, closes or opens a timeblock, inserts a
 * named event with a JSON payload and then saves a database checkpoint. Timepoints are resolved
 * once per start or extension, stored on the active session and partly queued, and alarms are
 * computed from them. All the lateinit collaborators must be assigned before any method runs, and
 * pause and resume also need the session property set.
 */
package app.session

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import app.timer.session.ActiveFlowService
import app.timer.session.ActiveSessionStore
import app.timer.session.AnalyticsLogger
import app.timer.session.BackgroundServiceCaller
import co.jalnolia.focusmeter.BgAppNative.Services.DbCheckpointService
import co.jalnolia.focusmeter.BgAppNative.StoredTimerState
import app.timer.session.EventRepository
import app.timer.session.FlowRepository
import app.timer.session.SessionRepository
import app.timer.session.SessionTagDao
import app.timer.session.TagJson
import app.timer.session.TagStore
import app.timer.session.TimeblockDao
import app.timer.session.TimerSettings
import co.jalnolia.focusmeter.DoNotDisturbHelper
import co.jalnolia.focusmeter.LogHelper
import co.jalnolia.focusmeter.LoggerFactory
import co.jalnolia.focusmeter.TimeUtils
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TimerDataController(context: Context) {
    val logger = LoggerFactory.createLogger("TimerDataController")
    /**
     * Nullable, so every debug write goes through a safe call and is skipped when no helper is
     * returned.
     */
    var debugLogger: LogHelper? = LogHelper.LogHelperProvider.getOrCreate(context)

    /**
     * Each lateinit service below is read without a check, so calling any method before it is
     * assigned throws UninitializedPropertyAccessException.
     */
    lateinit var bgServiceCaller: BackgroundServiceCaller
    lateinit var userSettingsService: TimerSettings
    lateinit var asyncStorage: AsyncStorage
    lateinit var flowService: FlowRepository
    lateinit var timeblockService: TimeblockDao
    lateinit var eventService: EventRepository
    lateinit var sessionService: SessionRepository
    lateinit var sessionTagService: SessionTagDao
    lateinit var dbCheckpointService: DbCheckpointService
    lateinit var alarmWatchdogController: AlarmWatchdogController
    lateinit var timepointsEventListener: TimepointsEventListener
    lateinit var timepointEventQueue: TimepointEventQueue
    lateinit var activeFlowService: ActiveFlowService
    lateinit var activeSessionService: ActiveSessionStore
    lateinit var analyticsService: AnalyticsLogger
    lateinit var activeTagService: TagStore
    lateinit var doNotDisturbHelper: DoNotDisturbHelper
    var database: SQLiteDatabase? = null
    /**
     * pauseSession and resumeSession read this with a non-null assertion, and stopSession sets it
     * back to null, so a pause or resume after a stop throws unless it is assigned again.
     */
    var session: TimerSession? = null

    // Minimum overrun past the end time before a completed timer is extended
    var extensionThresholdSecs = 60

    /**
     * Sends each message to the named logger and, when present, to the debug helper under the same
     * tag.
     */
    fun log(msg: String) {
        logger.info(msg)
        debugLogger?.logInfo("TimerDataController", msg)
    }

    /**
     * Saves time a completed timer ran past its end, but only when the reminder setting allows it,
     * and returns whether anything was written.
     */
    suspend fun saveExtraTime(timestamp: Long, refresh: Boolean, forceMaximum: Boolean = false): Boolean {
        val settings = userSettingsService.getReminderSettings()
        val repeatCount = settings.reminderTimes
        val intervalSecs = settings.reminderInterval
        if (!settings.saveExtraTime) {
            log("save extra time disabled")
            return false
        }

        val session = activeSessionService.loadSession()
        log("extended time to: $timestamp")

        // Both operands are in milliseconds, so with the default of 60 the timestamp must be more
        // than 60,000 ms past a positive stored end time; an end time of 0 or less never counts as
        // past the minimum.
        val pastMinimum = session.activeEndTimeMs > 0L &&
            timestamp - session.activeEndTimeMs > extensionThresholdSecs * 1000
        // forceMaximum skips only this overrun check; the alert and completion checks below still
        // apply to it.
        if (!forceMaximum && !pastMinimum) {
            log("not extending timer because within minimum duration")
            return false
        }
        // The flag is set to true further down once an extension is saved, so a second call stops
        // here unless something clears the flag.
        if (session.persistentAlertStopped) {
            log("persistent alert already stopped")
            return false
        }
        if (!session.isCompleted) {
            return false
        }
        log("persistent alert not stopped yet, extending completed timer")

        val durationSecs = session.durationSecs
        // The largest elapsed time allowed is the planned duration plus every reminder interval.
        // For example, 3 reminders of 300 s on a 1500 s timer give 2400 s.
        val maxElapsedSecs = intervalSecs * repeatCount + durationSecs
        val startMs = session.activeStartTimeMs
        val pauseMs = session.totalPauseTimeMs
        // Elapsed time excludes pauses. Starting at 0 with 60,000 ms paused and a timestamp of
        // 3,000,000 ms gives about 2940 s, which the next line caps at 2400 s.
        var elapsedSecs = TimeUtils.millisToSeconds(timestamp - startMs - pauseMs)
        elapsedSecs = min(elapsedSecs, maxElapsedSecs)
        if (forceMaximum) {
            log("set elapsed time to maximum limit")
            elapsedSecs = maxElapsedSecs
        }
        log("original elapsed time secs: $durationSecs new elapsed time secs: $elapsedSecs")

        // The end is rebuilt from the capped elapsed time, not from the timestamp. In the example
        // it is (0 + 60,000 + 2,400,000) / 1000 = 2460 s.
        val endSecs = TimeUtils.millisToSeconds(startMs + pauseMs + 1000 * elapsedSecs)
        val sessionId = session.sessionId
        log("saving end time: $timestamp")
        sessionService.setSessionEnd(sessionId, endSecs)
        // The active store gets the raw timestamp, while the session row, timeblock and event get
        // the capped endSecs.
        activeSessionService.saveActiveEndTime(timestamp)
        activeSessionService.setPersistentAlertStopped(true)

        val data = JSONObject().apply {
            put("sessionId", sessionId)
            put("elapsedTime", elapsedSecs)
            put("isExtendedSession", true)
        }
        // The timeblock and the event are closed at the same computed end second and written
        // before the checkpoint.
        timeblockService.closeTimeblock(sessionId, endSecs, true)
        eventService.insertEvent("session-ended-extended", endSecs, data)
        dbCheckpointService.saveCheckpoint()

        if (refresh) {
            log("request update to notification")
            bgServiceCaller.requestUpdate()
        }
        return true
    }

    suspend fun loadActiveSession(): Boolean {
        // Returns true whatever setRunning returns; only an exception can stop the true.
        return activeSessionService.setRunning().let { true }
    }

    @Throws(JSONException::class)
    suspend fun startSession(
        timestamp: Long,
        duration: Int,
        sessionType: Int,
        sessionPart: TimerSession.SessionPart,
        timeScale: Double,
        nextTimerState: NextTimerState?,
        notifyService: Boolean,
        handleDnd: Boolean,
        startedAt: Long
    ): Boolean {
        // The session row, timeblock and start event use seconds, while the active store and the
        // alarm setup receive the original milliseconds.
        val timestampSecs = TimeUtils.millisToSeconds(timestamp)

        // Tables: sessions
        val sessionId = sessionService.startSession(timestampSecs, duration, sessionType).toInt()

        // nextTimerState must be non-null here even though the parameter is nullable; a null value
        // throws before any tag or timepoint work.
        val session = activeSessionService.startSession(sessionId, timestamp, duration, sessionType, sessionPart, timeScale, nextTimerState!!)
        log("started new session: $sessionId")

        // Any sessionType other than 1 or 2 keeps this empty array, so the session gets no tags.
        var activeTags = JSONArray()

        // 1 = work session, 2 = rest session
        if (sessionType == 1) {
            activeTags = activeTagService.loadActiveTags()
        } else if (sessionType == 2) {
            activeTags = activeTagService.loadRestTags()
        }

        // The same tag array is written to the session tag table and, converted, to the active
        // session, so both hold the same tags.
        sessionTagService.addTagsFromJson(sessionId, activeTags)

        // Convert JSONArray to ActiveTags for activeSessionService
        val activeTagsList = TagJson.fromJsonArray(activeTags)
        activeSessionService.setActiveTags(activeTagsList)

        // The full resolved list is stored on the session for alarm setup. Only the upcoming
        // subset, measured from the start time and startedAt, is queued as events.
        val timepoints = timepointsEventListener.getTimepoints(TimepointsEventListener.isDayBoundary(duration))
        val resolvedTP = timepointsEventListener.resolveTimepoints(duration, timepoints)

        // Old queued timepoints are deleted before new ones are stored and queued, so none left
        // from a previous session remain in the queue.
        timepointEventQueue.deleteTimepoints()
        activeSessionService.setEventTimepoints(resolvedTP)

        timeblockService.startTimeblock(sessionId, timestampSecs)
        dbCheckpointService.saveCheckpoint()

        val startedAtSecs = TimeUtils.millisToSeconds(startedAt)
        val upcoming = timepointsEventListener.collectUpcomingTimepoints(duration, timepoints, timestampSecs, startedAtSecs)
        // emitTimepoints is called only when at least one timepoint is still ahead.
        if (upcoming.size > 0) {
            timepointEventQueue.emitTimepoints(upcoming)
        }

        bgServiceCaller.startTick()
        if (notifyService) {
            bgServiceCaller.setNotificationFix(1)
        }

        // Alarms are cleared before new ones are set, and the start timestamp is passed as both
        // time arguments because no pause has happened yet.
        alarmWatchdogController.clearAlarms()
        val alarms = alarmWatchdogController.computeAlarmTimes(resolvedTP, duration.toLong(), timestamp, timeScale, timestamp)
        alarmWatchdogController.setupAlarms(alarms)

        // The payload is read from the session the active store returned, not from the call
        // arguments.
        val analyticsEvent = JSONObject().apply {
            put("sessionId", session.sessionId)
            put("durationSecs", session.durationSecs)
            put("sessionType", session.sessionType)
        }

        // Handle DND if requested
        if (handleDnd) {
            doNotDisturbHelper.enableDnd()
        }

        eventService.insertEvent("session-start", timestampSecs, analyticsEvent)

        // Log timer start analytics
        analyticsService.logTimerStart(session)

        return true
    }

    /**
     * Order matters here: the active store records the pause first, the tick is disabled, then the
     * open timeblock is closed at the pause second and alarms are cleared.
     */
    suspend fun pauseSession(timestamp: Long): Boolean {
        analyticsService.logTimerPause()

        val pausedAtSecs = TimeUtils.millisToSeconds(timestamp)
        activeSessionService.pauseSession(timestamp)

        bgServiceCaller.disableTick()
        bgServiceCaller.requestUpdate()

        val data = JSONObject().apply {
            // Uses the session property, not the store, so this throws if the property is null.
            put("sessionId", session!!.sessionId)
        }
        val eventSecs = TimeUtils.millisToSeconds(timestamp)
        timeblockService.closeTimeblock(session!!.sessionId, pausedAtSecs)
        eventService.insertEvent("session-pause", eventSecs, data)

        dbCheckpointService.saveCheckpoint()
        alarmWatchdogController.clearAlarms()

        // The session type is reloaded from the store because the DND policy depends on it; the
        // policy is applied only when the pause setting asks for it.
        val sessionType = activeSessionService.loadSession().sessionType
        if (userSettingsService.getDisableDoNotDisturbDuringPause()) {
            doNotDisturbHelper.applyDndPolicy(userSettingsService, sessionType)
        }
        return true
    }

    /**
     * Requeues only the timepoints still ahead of pausedAtMs, measured from the session's stored
     * start. The stored eventTimepoints list and the alarms are left as they are.
     */
    private suspend fun rearmTimepoints(session: TimerSession, pausedAtMs: Long): Boolean {
        // Clear any existing timepoints to ensure clean state
        timepointEventQueue.deleteTimepoints()

        log("cleared timepoints")
        val duration = session.durationSecs.toInt()
        val startSecs = TimeUtils.millisToSeconds(session.activeStartTimeMs)
        // The same day-boundary test as startSession picks which timepoint set to use, so a
        // restart with a new duration can switch sets.
        val openEnded = TimepointsEventListener.isDayBoundary(duration)
        val tp = timepointsEventListener.getTimepoints(openEnded)

        log("rearm timepoints")

        val pausedAt = TimeUtils.millisToSeconds(pausedAtMs)
        val futureTp = timepointsEventListener.collectUpcomingTimepoints(
            duration,
            tp,
            startSecs,
            pausedAt
        )
        if (futureTp.size > 0) {
            timepointEventQueue.emitTimepoints(futureTp)
        }
        // Always returns true; restartSession ignores the result.
        return true
    }

    /**
     * The resume timestamp, in seconds, is used both for the new timeblock start and for the event
     * time.
     */
    suspend fun resumeSession(timestamp: Long): Boolean {
        analyticsService.logTimerResume()
        activeSessionService.resumeSession(timestamp)

        log("resume session")

        val start = TimeUtils.millisToSeconds(timestamp)
        bgServiceCaller.enableTick()
        // Throws if the session property is null, after the active store and tick have already
        // been updated.
        val session = this.session!!
        val sessionId = session.sessionId

        val data = JSONObject().apply {
            put("sessionId", sessionId)
        }

        val end = TimeUtils.millisToSeconds(timestamp)
        // setupAlarmWatchdog reloads the stored session, so it sees whatever the resume call above
        // wrote.
        setupAlarmWatchdog()
        timeblockService.startTimeblock(sessionId, start)
        eventService.insertEvent("session-resume", end, data)

        dbCheckpointService.saveCheckpoint()

        val activeSession = activeSessionService.loadSession()

        // Handle DND based on session type
        val enableDnd = when (activeSession.sessionType) {
            1 -> userSettingsService.getEnableWorkDoNotDisturb()
            2 -> userSettingsService.getEnableRestDoNotDisturb()
            else -> false
        }
        if (enableDnd) {
            doNotDisturbHelper.enableDnd()
        }

        return true
    }

    @Throws(JSONException::class)
    suspend fun startSessionNow(ms: Long, duration: Int, sessionType: Int, sessionPart: TimerSession.SessionPart, timeScale: Double, nextTimerState: NextTimerState?, notifyService: Boolean, handleDnd: Boolean): Boolean {
        // Uses the current clock as startedAt, so upcoming timepoints are measured from now rather
        // than from a given earlier moment.
        return startSession(ms, duration, sessionType, sessionPart, timeScale, nextTimerState, notifyService, handleDnd, TimeUtils.nowMillis())
    }

    /**
     * Ends a session early. elapsedMs sets the recorded duration and nowMs is used only to finish
     * a pause that is still running.
     */
    suspend fun stopSession(elapsedMs: Long, nowMs: Long): Boolean {
        analyticsService.logTimerStop()
        alarmWatchdogController.clearAlarms()

        val session = activeSessionService.loadSession()

        // A paused session (state 3) also counts the running pause
        val pauseMs = if (session.state == 3) {
            // For example, 20,000 ms of earlier pauses plus a pause that began at 100,000 with
            // nowMs 160,000 gives 80,000 ms.
            session.totalPauseTimeMs + (nowMs - session.pauseStartTimeMs)
        } else {
            session.totalPauseTimeMs
        }
        val startSecs = TimeUtils.millisToSeconds(session.activeStartTimeMs)
        // Earlier stored timers from extensions are passed in, so the returned start, duration and
        // pause can cover the whole extended session and not only the last run.
        val state = TimerMath.calculateTotalSessionTime(
            session.timersStored,
            startSecs,
            TimeUtils.millisToSeconds(elapsedMs).toInt(),
            pauseMs
        )
        // End second = pause seconds + returned start + returned duration. The pause here is the
        // local pauseMs, while the session row gets the pause from the returned state.
        val endSecs = TimeUtils.millisToSeconds(pauseMs) + (state.startTimeSecs + state.durationSecs)
        val sessionId = session.sessionId
        sessionService.stopSession(sessionId, endSecs, TimeUtils.millisToSeconds(state.totalPauseTimeMs)) // Tables: sessions

        val data = JSONObject().apply {
            put("sessionId", sessionId)
            put("elapsedTime", TimeUtils.millisToSeconds(elapsedMs))
        }
        doNotDisturbHelper.applyDndPolicy(userSettingsService, session.sessionType)
        timeblockService.closeTimeblock(sessionId, endSecs)
        eventService.insertEvent("session-stop", endSecs, data) // Tables: events

        dbCheckpointService.saveCheckpoint()

        // Clearing the property makes any later pause or resume throw until it is assigned again.
        this.session = null
        return activeSessionService.setRunning().let { true }
    }

    /**
     * Marks the session as completed at its planned end, not at the current time, using the stored
     * duration and pauses.
     */
    suspend fun endSession(): Boolean {
        analyticsService.logTimerEnd()

        val session = activeSessionService.loadSession()
        val sessionId = session.sessionId
        val startSecs = TimeUtils.millisToSeconds(session.activeStartTimeMs)
        val state = TimerMath.calculateTotalSessionTime(
            session.timersStored,
            startSecs,
            session.durationSecs.toInt(),
            session.totalPauseTimeMs
        )
        // For example, a start of 1000 s, 30,000 ms of pause and 600 s of duration give an end
        // second of 1630 and an end of 1,630,000 ms.
        val endSecs = state.startTimeSecs + TimeUtils.millisToSeconds(state.totalPauseTimeMs) + state.durationSecs
        val endMs = endSecs * 1000
        sessionService.completeSession(sessionId, endSecs, TimeUtils.millisToSeconds(state.totalPauseTimeMs), state.durationSecs)
        // Storing the end time gives saveExtraTime its base: it later compares its timestamp with
        // this value.
        activeSessionService.saveActiveEndTime(endMs)

        val data = JSONObject().apply {
            put("sessionId", sessionId)
            put("elapsedTime", state.durationSecs)
        }
        timeblockService.closeTimeblock(sessionId, endSecs)
        eventService.insertEvent("session-ended", endSecs, data)
        dbCheckpointService.saveCheckpoint()
        return true
    }

    suspend fun resetAlarmWatchdog() {
        this.alarmWatchdogController.clearAlarms()
    }

    /**
     * Rebuilds alarms for the stored timepoints that are not yet in the event queue, with the
     * start shifted by the total pause time.
     */
    suspend fun setupAlarmWatchdog() {
        this.alarmWatchdogController.clearAlarms()

        val session = activeSessionService.loadSession()
        // The stored timepoint list must be non-null; a session with no stored list throws here.
        val timepoints = session.eventTimepoints!!
        log("timepoints: $timepoints")

        val emitted = timepointEventQueue.readTimepoints(timepoints)
        log("emitted: $emitted")

        val startMs = session.activeStartTimeMs
        val pauseMs = session.totalPauseTimeMs
        val durationSecs = session.durationSecs
        val timeScale = session.tickScaleFactor

        // Only timepoints that have not been emitted yet still need alarms
        val pending = ArrayList<Int>()
        for (tp in timepoints) {
            if (!emitted.contains(tp)) {
                pending.add(tp)
            }
        }

        // Moving the start by the paused time keeps alarms on active time. For example, a start of
        // 1,000,000 ms with 120,000 ms paused gives 1,120,000 ms.
        val shiftedStartMs = startMs + pauseMs
        val alarms = alarmWatchdogController.computeAlarmTimes(pending, durationSecs, shiftedStartMs, timeScale, shiftedStartMs)
        alarmWatchdogController.setupAlarms(alarms)
        log("setup alarm watchdog done")
    }

    /**
     * Changes the duration of a live session and returns false, without changing anything, for
     * states 4 and 5.
     */
    suspend fun restartSession(duration: Int, nowMs: Long): Boolean {
        val session = activeSessionService.loadSession()
        val state = session.state
        if (state == 4 || state == 5) {
            return false
        }

        // The new duration goes to the active store, the session row and the local copy; the local
        // copy is what rearmTimepoints reads.
        activeSessionService.setDurationSecs(duration)
        sessionService.setSessionDuration(session.sessionId, duration)
        session.durationSecs = duration.toLong()
        // The old start event is deleted and rebuilt with the new duration at the original start
        // second, so the session has only one start event.
        eventService.deleteEventsBySession(session.sessionId.toLong(), "session-start")

        val data = JSONObject().apply {
            put("sessionId", session.sessionId)
            put("durationSecs", duration)
            put("sessionType", session.sessionType)
        }
        val startSecs = TimeUtils.millisToSeconds(session.activeStartTimeMs)
        eventService.insertEvent("session-start", startSecs, data)
        dbCheckpointService.saveCheckpoint()

        // nowMs acts as the cutoff, so only timepoints after the current moment are queued again.
        rearmTimepoints(session, nowMs)
        return true
    }

    /**
     * Starts a new run on a session that is in state 5. The finished run is archived into
     * timersStored and the active fields are reset for a run of secs.
     */
    suspend fun extendTimer(secs: Int, startedAtMs: Long, isLong: Boolean): Boolean {
        val session = activeSessionService.loadSession()

        // State 5: timer has ended
        if (session.state != 5) {
            log("Cannot extend timer - timer is not in ENDED state")
            return false
        }

        // Store the current timer state before extending
        val activeEndTimeMs = session.activeEndTimeMs
        // The snapshot keeps the old end time. stopSession and endSession pass this list to
        // TimerMath to total all runs.
        val currentTimer = StoredTimerState(
            startTimeMs = session.activeStartTimeMs,
            durationSecs = session.durationSecs,
            totalPauseTimeMs = session.totalPauseTimeMs,
            endTimeMs = activeEndTimeMs
        )

        // Add current timer to stored timers
        val updatedTimers = ArrayList(session.timersStored)
        updatedTimers.add(currentTimer)

        val currentSecs = TimeUtils.millisToSeconds(startedAtMs)

        // Rebuild event timepoints for the extended duration
        log("Storing timer before extension: $currentTimer")

        val timepoints = timepointsEventListener.getTimepoints(TimepointsEventListener.isDayBoundary(secs))
        val tp = timepointsEventListener.resolveTimepoints(secs, timepoints)
        // startedAtMs is passed as both the start and the cutoff, so each upcoming timepoint of
        // the new run is counted from the moment it starts.
        val filtered = timepointsEventListener.collectUpcomingTimepoints(secs, timepoints, currentSecs, currentSecs)

        // Replace queued and stored timepoints
        timepointEventQueue.deleteTimepoints()
        activeSessionService.setEventTimepoints(tp)

        log("cleared timepoints and set new ones")

        if (filtered.isNotEmpty()) {
            timepointEventQueue.emitTimepoints(filtered)
        }

        // Build the active session update with the stored timers
        val extensionCount = session.timerExtensionCount + 1
        val newStartTimeMs = startedAtMs

        log("start time ms: $startedAtMs")

        // Prepare stored timers as JSON
        val timersArray = JSONArray()
        updatedTimers.forEach { timer ->
            val timerJson = JSONObject().apply {
                put("active.activeStartTimeMs", timer.startTimeMs)
                put("active.durationSecs", timer.durationSecs)
                put("active.totalPauseTimeMs", timer.totalPauseTimeMs)
                put("active.activeEndTimeMs", timer.endTimeMs)
            }

            timersArray.put(timerJson)
        }

        // The new run starts with no pause and no end (-1 for both) and in state 2, and the
        // extension count goes up by one.
        val update = JSONObject().apply {
            put("active.activeStartTimeMs", newStartTimeMs)
            put("active.durationSecs", secs)
            put("active.pauseStartTimeMs", -1)
            put("active.totalPauseTimeMs", 0)
            put("active.activeEndTimeMs", -1)
            put("active.state", 2) // running
            put("active.timerExtensionCount", extensionCount) // Track extension count
            put("active.currentExtendedDurationSecs", secs) // Store extended duration
            put("active.timersStored", timersArray) // Store previous timer data
        }

        // Update active session service
        activeSessionService.mergeIntoSession(update)
        log("active session service update active session")

        // Compute the timer state for the extended duration
        val newState = TimerMath.calculateTotalSessionTime(
            updatedTimers,
            currentSecs,
            secs // Use the extended duration (secs)
        )

        sessionService.extendSession(session.sessionId, newState.durationSecs)

        val reminderSettings = userSettingsService.getReminderSettings()
        if (reminderSettings.saveExtraTime) {
            // The old timeblock is closed at the earlier of the new start and the old end plus all
            // reminder time. For example, an end of 10,000 s with 3 reminders of 300 s gives
            // 10,900, so a restart at 12,000 closes it at 10,900.
            val closeAt = min(
                currentSecs,
                TimeUtils.millisToSeconds(activeEndTimeMs) + reminderSettings.reminderInterval.toLong() * reminderSettings.reminderTimes
            )
            timeblockService.closeTimeblock(session.sessionId, closeAt, true)
        }
        // A new timeblock is always opened at the new start, even when the old one was not closed
        // above.
        timeblockService.startTimeblock(session.sessionId, currentSecs)

        val data = JSONObject().apply {
            put("sessionId", session.sessionId)
            put("extendTimeSecs", secs)
        }

        val nowSecs = TimeUtils.millisToSeconds(startedAtMs)
        eventService.insertEvent("session-extended", nowSecs, data)
        dbCheckpointService.saveCheckpoint()

        bgServiceCaller.enableTick()
        // Must come after mergeIntoSession and setEventTimepoints, because it reloads the session
        // and reads the new timepoints and start time.
        setupAlarmWatchdog()

        // Log timer resume analytics for extend
        analyticsService.logTimerResume()
        log("Extension timer started")
        return true
    }
}
