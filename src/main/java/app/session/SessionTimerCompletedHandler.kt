/*
 * Handles the end of a session timer. It ends the session, advances the flow, and then takes one
 * of two paths: it starts the next timer, either at once or after a transition delay, or it posts
 * a completed notification and then starts repeating reminders or applies a do-not-disturb policy.
 * handleTimerCompleted and onRefreshCompleted create a TimerDataController and load flow details
 * before using it, while onTimerCompleted expects a controller that is already prepared. The alert
 * dispatcher decides how a next timer is started, and the scheduler receives notification and
 * reminder requests.
 */
package app.session

import android.content.Context
import app.focus.session.BgApp
import notification.Payload
import app.timer.session.TimerSettings
import co.jalnolia.focusmeter.LoggerFactory
import co.jalnolia.focusmeter.TimeUtils
import org.json.JSONException
import org.json.JSONObject

class SessionTimerCompletedHandler {
    /**
     * It is set from outside the class, and startPersistentAlerts and sendNotification dereference
     * it with !!, so it must be assigned before a completion without auto-next or a refresh, or
     * those calls throw NullPointerException.
     */
    var scheduler: BgApp.AlarmScheduler? = null

    /**
     * Chooses how the next timer is started when auto-next applies; onTimerCompleted ignores the
     * Boolean it returns.
     */
    private var alertDispatcher: AlertDispatcher = DefaultAlertDispatcher()

    private val handlerName = "SessionTimerCompletedHandler"
    private val logger = LoggerFactory.createLogger(handlerName)

    /**
     * sendAlert starts the next timer right away, while sendPersistentAlert first opens a
     * transition period of transitionSecs before it.
     */
    interface AlertDispatcher {
        suspend fun sendAlert(
            context: Context,
            dataController: TimerDataController,
            alert: JSONObject,
            persistent: Boolean
        ): Boolean
        suspend fun sendPersistentAlert(transitionSecs: Int, dataController: TimerDataController, nextTimer: JSONObject, position: Int): Boolean
    }

    inner class DefaultAlertDispatcher : AlertDispatcher {

        override suspend fun sendAlert(context: Context, dataController: TimerDataController, alert: JSONObject, persistent: Boolean): Boolean {

            val callback = SessionAlertCallback(context, dataController, persistent)
            // The timer is actually started inside SessionAlertCallback.run, which
            // runScheduledStep invokes with the alert JSON it supplies.
            return TimerActionHandler.runScheduledStep(dataController, callback, false)
        }

        override suspend fun  sendPersistentAlert(
            transitionSecs: Int,
            dataController: TimerDataController,
            nextTimer: JSONObject,
            position: Int): Boolean {

            // getLong and getString throw JSONException if "duration" or "type" is missing, which
            // aborts the call before any transition state is written.
            val duration = nextTimer.getLong("duration")
            val timerType = nextTimer.getString("type")
            val tags = FlowHelpers.parseTags(nextTimer)
            val currentTime = TimeUtils.nowMillis()
            val sessionTags = dataController.sessionTagService.loadTags(tags)
            // Records a transition that starts now, lasts transitionSecs and carries the next
            // timer's type, duration and tags; position receives the ending session's type from
            // onTimerCompleted.
            dataController.activeSessionService.startTransition(
                currentTime,
                transitionSecs,
                timerType,
                duration,
                sessionTags,
                1.0,
                position
            )

            dataController.activeFlowService.saveNextTimerDuration(duration);

            // Restarts the tick that onTimerCompleted disabled at its start, so the transition
            // countdown advances.
            dataController.bgServiceCaller.startTick()

            // set up watchdog OPPORTUNITIES
            dataController.alarmWatchdogController.clearAlarms()
            // The old alarms are cleared first, so only this transition's watchdog alarms remain;
            // a single point at 0 with remainingTime equal to the whole transition is passed, so
            // transitionSecs 30 gives remainingTime 30.
            val alarmPoints = listOf<Int>(0).toMutableList()
            val remainingTime =
                transitionSecs.toLong()

            val opportunities = dataController.alarmWatchdogController.computeAlarmTimes(ArrayList(alarmPoints), remainingTime,
                currentTime, 1.0, transitionSecs.toLong())

            dataController.alarmWatchdogController.setupAlarms(opportunities)
            return true;
        }

        private inner class SessionAlertCallback(
            private val context: Context,
            private val dataController: TimerDataController,
            private val persistent: Boolean
        ) : TimerActionHandler.StepAction {
            /**
             * JSONException from startTimer propagates when the alert lacks fields that it reads.
             */
            @Throws(JSONException::class)
            override suspend fun run(alert: JSONObject): Boolean {
                return TimerActionHandler.startTimer(
                    TimerActionHandler.ServiceCallbacks(context),
                    dataController,
                    alert,
                    TimeUtils.nowMillis(),
                    persistent
                )
            }
        }
    }

    /**
     * Builds and loads a fresh controller, then runs the shared completion path in
     * onTimerCompleted.
     */
    suspend fun handleTimerCompleted(context: Context, expiresAt: Long) {
        val dataController = TimerActionHandler.create(context)
        TimerActionHandler.loadFlowDetails(dataController)
        onTimerCompleted(context, expiresAt, dataController)
    }

    suspend fun onTimerCompleted(
        context: Context, expiresAt: Long, dataController: TimerDataController
    ) {
        // Load current session state
        dataController.bgServiceCaller.disableTick()

        // The session is loaded only after endSession, so the duration, session type and next timer
        // come from the state endSession leaves behind.
        dataController.endSession()
        val session = dataController.activeSessionService.loadSession()
                               
        // Initialize flow service
        dataController.activeFlowService.initializeFlow(dataController.flowService)

        // The finished timer's length is passed to tickTimerAndCheckEnd to advance the flow.
        val durationSecs = session.durationSecs

        dataController.analyticsService.logFlowTimerEnd()

        // Tick timer
        dataController.activeFlowService.tickTimerAndCheckEnd( durationSecs)

        val sessionType = session.sessionType

        val userSettingsService = dataController.userSettingsService

        val nextSessionInfo = session.nextSessionInfo
        val nextTimerState =  NextTimerState.fromJson(nextSessionInfo)

        val autoNextState = userSettingsService.getAutoNextState()

        val remindersEnabled = userSettingsService.isTimerCompletedReminderEnabled(sessionType)

        // Both conditions are required; if a next timer exists but auto-next is off, the
        // notification path runs instead.
        if (nextTimerState.hasNextTimer && autoNextState.autoNext) {

            // The next(trigger reason) after the current trigger(trigger reason) should be triggered, automatically
            // Get the delay before next
            val delaySeconds =
                autoNextState.transitionSecs

            val nextTimer = nextTimerState.nextTimer

            // A zero or negative delay starts the next timer immediately, so transitionSecs 0
            // calls sendAlert while 15 opens a 15-second transition. nextTimer!! throws if
            // hasNextTimer is true but nextTimer is null.
            if (delaySeconds <= 0) {
                alertDispatcher.sendAlert(
                    context,
                    dataController,
                    nextTimer!!,
                    false,
                )
            } else {
                alertDispatcher.sendPersistentAlert(
                    delaySeconds,
                    dataController,
                    nextTimer!!,
                    sessionType
                )
            }
        } else {

            val timerSettings = FlowHelpers.loadTimerSettings(userSettingsService)

            // No automatic next timer: send the completed notification now
            sendNotification(session, timerSettings, context)

            // remindersEnabled!! throws if the setting lookup returns null; the flag is stored
            // before choosing between reminders and the DND policy.
            dataController.activeSessionService.setPersistentAlerts(remindersEnabled!!)

            log( "checking persistent alerts: " + remindersEnabled )

            // Repeating reminders and the DND policy are exclusive, so only one of them runs per
            // completion.
            if (remindersEnabled) {
                startPersistentAlerts(
                   userSettingsService,  sessionType
                )
            } else {
                dataController.doNotDisturbHelper.applyDndPolicy(
                    userSettingsService,                              
                    sessionType)
            }
        }
        log( "Calling ui update" )
        // Reached on both branches, so the UI refreshes whether or not a next timer started.
        dataController.bgServiceCaller.sendUiUpdate()
        dataController.bgServiceCaller.requestUpdate()
    }

    fun log(text: String) {
        logger.info( text )
    }

    suspend fun  startPersistentAlerts(
        userSettingsService: TimerSettings,       
        sessionType: Int
    ) {      
        val reminderSettings = userSettingsService.getReminderSettings()

        log("Requesting to start persistent alerts")

        // The reminder interval is multiplied by 1000, so 60 becomes 60000.
        scheduler!!.onStartPersistentAlerts(
            sessionType,
            reminderSettings.reminderInterval * 1000,
            reminderSettings.reminderTimes
        )
    }

    fun sendNotification(
        session: TimerSession?,
        timerSettings: app.session.TimerSettings,
        context: Context
    ) {
        // session!! throws on null, and only the session id goes into the payload.
        val sessionJson = session!!.id
        val messageData = Payload(sessionJson, timerSettings)
        scheduler!!.onNotificationUpdateV2(
            messageData,
            2,
            context
        )
    }

    suspend fun onRefreshCompleted(
        context: Context
    ) {
        log( "refresh completed notification!")

        val dataController = TimerActionHandler.create(context)
        TimerActionHandler.loadFlowDetails(dataController)

        // Unlike onTimerCompleted, this reads the session from the controller without ending it,
        // and session!! throws if none is loaded; endMs is only logged.
        val session = dataController.session!!
        val endMs = session.activeEndTimeMs
        val settings = dataController.userSettingsService
        val timerSettings = FlowHelpers.loadTimerSettings(settings)

        log("refresh completed notification, end time ms: $endMs")
        sendNotification(
            session,
            timerSettings,
            context
        )
    }
}
