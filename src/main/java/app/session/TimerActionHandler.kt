/*
 * Applies a named timer action string to the stored active session and flow, and tells the
 * background service what to do next. handleAction first reloads the flow and session from
 * storage, then picks a branch by action name and by the session's state code. Each branch returns
 * a HandlerResult whose flags decide whether a UI update is sent and whether the service is
 * stopped or closed. Every path that starts a timer goes through one StepAction built per call,
 * which stops the reminder and then calls startTimer. The companion object builds a
 * TimerDataController whose repositories share one database and whose stores share one
 * AsyncStorage.
 */
package app.session

import android.content.Context
import app.timer.session.ActiveFlowService
import app.timer.session.ActiveSessionStore
import app.timer.session.AnalyticsLogger
import app.timer.session.BackgroundServiceCaller
import app.timer.session.BgServiceCaller
import app.timer.session.DatabaseManager
import app.timer.session.EventRepository
import app.timer.session.FlowRepository
import co.jalnolia.focusmeter.BgAppNative.Services.DbCheckpointService
import app.timer.session.SessionRepository
import app.timer.session.SessionTagDao
import app.timer.session.TagStore
import app.timer.session.TimeblockDao
import app.timer.session.TimerSettings
import co.jalnolia.focusmeter.DoNotDisturbHelper
import co.jalnolia.focusmeter.LoggerFactory
import co.jalnolia.focusmeter.RingtoneService
import co.jalnolia.focusmeter.VibrationService
import org.slf4j.Logger
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject

class TimerActionHandler {

	/**
	 * Must be set before any action that calls it (stop reminder, silence, extension, or any timer
	 * start through the runner), because those paths dereference it with !!.
	 */
	var actionHandler: ActionRunner? = null

	/**
	 * closeService asks for a UI update and stopService asks for a service stop. useCloseAction
	 * picks "close-service" over "stop-service"; only ACTION_STOP_APP sets it.
	 */
	inner class HandlerResult(val closeService: Boolean,
		val stopService: Boolean = false,
		val useCloseAction: Boolean = false)

	/**
	 * param is the action's timestamp in milliseconds and is passed to the session calls. The
	 * runner instead starts timers at AppHelpers.nowMillis().
	 */
	suspend fun handleAction(session: TimerDataController,
		context: Context?,
		action: String?,
		param: Long): HandlerResult {
		/**
		 * This must run before the state is read, so that session.session and activeFlowService
		 * reflect storage. If no session is stored, the !! on the next line throws.
		 */
		loadFlowDetails(session)
		val active = session.session!!
		val state = active.state
		/**
		 * Running the reminder handler before startTimer silences the previous timer's reminder.
		 * startTimer also stops the ringtone and vibration through ServiceCallbacks.
		 */
		val runner: StepAction = object : StepAction {
			@Throws(JSONException::class)
			override suspend fun run(timer: JSONObject): Boolean {
				actionHandler!!.run()
				return startTimer(ServiceCallbacks(context), session, timer, AppHelpers.nowMillis(), true)
			}
		}

		/**
		 * A branch whose state check fails returns HandlerResult(false), so no UI update or
		 * service stop is sent for it.
		 */
		val result = when (action) {
			"ACTION_STOP" -> HandlerResult(stopSessionAndCheckRestart(session, state, param), true)
			"ACTION_PAUSE" -> if (state == 2) {
				log.info("paused session")
				HandlerResult(session.pauseSession(param))
			} else {
				HandlerResult(false)
			}

			"ACTION_RESUME" -> if (state == 3) {
				log.info("resume session")
				HandlerResult(session.resumeSession(param))
			} else {
				HandlerResult(false)
			}

			"ACTION_NEXT" -> {
				log.info("action next timer state: $state")
				if (state == 5) {
					// The extra time is saved before advancing, and the advance may use the stored
					// auto-next duration.
					session.saveExtraTime(param, false)
					HandlerResult(runScheduledStep(session, runner, true))
				} else {
					HandlerResult(false)
				}
			}

			"ACTION_STOP_REMINDER" -> {
				// This stops the reminder, saves the extra time, and leaves the service and the UI
				// untouched.
				actionHandler!!.run()
				session.saveExtraTime(param, true)
				HandlerResult(false)
			}

			"ACTION_START_TIMER" -> if (state == 1) {
				// This starts the timer at the flow's current position without advancing it.
				HandlerResult(runCallback(session, runner))
			} else {
				HandlerResult(false)
			}

			"ACTION_RESTART_FLOW" -> if (state == 5) {
				// The flow is reset and marked running before its first timer is started.
				session.activeFlowService.startFlow()
				session.activeSessionService.setRunning()
				HandlerResult(startFirstTimer(session, runner))
			} else {
				HandlerResult(false)
			}

			"ACTION_START_EXTENSION_TIMER" -> if (state == 5) {
				actionHandler!!.run()
				// The extension length comes from user settings. The boundary flag is computed
				// from the current timer's duration.
				val extendSeconds = session.userSettingsService.getTimerExtendTimeAmount()
				val isUp = TimepointsEventListener.isDayBoundary(session.session!!.durationSecs.toInt())
				HandlerResult(session.extendTimer(extendSeconds, param, isUp))
			} else {
				HandlerResult(false)
			}

			"ACTION_ADD_TIME_MINUTE" -> if (state == 2) {
				log.info("extending time by 1 minute")
				// This restarts with the current duration plus 60 seconds; for example, 1500
				// becomes 1560.
				HandlerResult(session.restartSession(session.session!!.durationSecs.toInt() + 60, param))
			} else {
				HandlerResult(false)
			}

			"ACTION_SKIP_THIS_TIMER" -> {
				// A running or paused timer is stopped and its elapsed time recorded first. The
				// skip then never applies the auto-next duration override.
				restartFlowIfNeeded(session, state, param)
				HandlerResult(runScheduledStep(session, runner, false))
			}

			"ACTION_FORCE_RESTART_FLOW" -> if (state != 5) {
				// This is allowed in every state except 5. It stops any running or paused timer
				// and clears the transition before restarting at the first timer.
				restartFlowIfNeeded(session, state, param)
				session.activeSessionService.clearTransition()
				session.activeFlowService.startFlow()
				session.activeSessionService.setRunning()
				HandlerResult(startFirstTimer(session, runner))
			} else {
				HandlerResult(false)
			}

			"ACTION_HANDLE_FINAL_REMINDER" -> {
				// This only records the extra time, passing the two true flags; nothing is started
				// or stopped.
				session.saveExtraTime(param, true, true)
				HandlerResult(false)
			}

			"ACTION_STOP_REMINDER_ONLY" -> {
				actionHandler!!.run()
				HandlerResult(false)
			}

			"ACTION_SILENCE_REMINDER", "ACTION_SILENCE_REMINDER_CANCEL" -> {
				actionHandler!!.cancel()
				HandlerResult(false)
			}

			"ACTION_STOP_APP" -> {
				// The order is: silence the alarm watchdog and outputs, clear the transition, save
				// the extra time, then possibly restart the flow. All three flags are true, so the
				// service is closed.
				session.resetAlarmWatchdog()
				stopRingtone(context)
				stopVibration(context)
				session.activeSessionService.clearTransition()
				session.saveExtraTime(param, false)
				restartWhenStopped(session)
				HandlerResult(true, true, true)
			}

			else -> HandlerResult(false)
		}

		/**
		 * context is dereferenced only when a flag is set, so a null context throws only for
		 * actions that request an update or a stop.
		 */
		log.info("got handler result: " + result.closeService + " " + result.stopService)
		if (result.closeService) {
			BgServiceCaller(context!!).sendUiUpdate()
		}
		if (result.stopService) {
			BgServiceCaller(context!!).stopService(if (result.useCloseAction) "close-service" else "stop-service")
		}
		return result
	}

	/**
	 * This holds the moment the progress was computed (timestamp) and the active elapsed
	 * milliseconds at that moment.
	 */
	class TimerProgress {
		var timestamp: Long = 0
		@JvmField
		var elapsedMillis: Long = 0
	}

	/**
	 * The result reports whether a session was stopped; the result of restartWhenStopped is
	 * ignored.
	 */
	private suspend fun stopSessionAndCheckRestart(session: TimerDataController, state: Int, param: Long): Boolean {
		log.info("stop session and check restart flow")
		val restarted = restartFlowIfNeeded(session, state, param)
		restartWhenStopped(session)
		return restarted
	}

	private suspend fun restartFlowIfNeeded(session: TimerDataController, state: Int, param: Long): Boolean {
		// Only states 2 and 3 hold a session with elapsed time to record.
		if (state != 2 && state != 3) return false

		// Elapsed time is measured at param, and the same value is stored on the session and
		// recorded as the timer's completion.
		val progress = computeProgress(session.session, param)
		session.stopSession(progress.elapsedMillis, progress.timestamp)
		session.activeFlowService.recordTimerCompletion(progress.elapsedMillis)
		return true
	}

	private suspend fun restartWhenStopped(session: TimerDataController): Boolean {
		// Without the restart setting, the flow is left as it is after a stop.
		val restart = session.userSettingsService.getRestartModeWhenStopped()
		log.info("restartModeWhenStopped: $restart")
		if (!restart) return false

		session.activeFlowService.startFlow()
		session.activeSessionService.setRunning()
		return restart
	}

	// Runs the callback with the first timer of the active flow.
	private suspend fun startFirstTimer(session: TimerDataController, callback: StepAction): Boolean {
		// The first timer of completedTimers is used. An empty or malformed array raises
		// JSONException, which yields false.
		val timers = session.activeFlowService.completedTimers
		try {
			val timer = timers!!.getJSONObject(0) ?: return false
			FlowHelpers.handleTimerAction(timer, session)
			return callback.run(timer)
		} catch (error: JSONException) {
			error.printStackTrace()
			return false
		}
	}

	/**
	 * This delegates to computeTimerState.
	 */
	private fun computeProgress(session: TimerSession?, param: Long): TimerProgress {
		return computeTimerState(session, param)
	}

	/**
	 * This adapter lets startTimer stop outputs through the companion's private helpers, using the
	 * context given here.
	 */
	class ServiceCallbacks(val context: Context?) : TimerCallbacks {
		override fun stopRingtone() {
			TimerActionHandler.stopRingtone(context)
		}

		override fun stopVibration() {
			TimerActionHandler.stopVibration(context)
		}
	}

	/**
	 * run is called before timers start and when reminders are stopped. cancel is called by the
	 * silence actions.
	 */
	interface ActionRunner {
		suspend fun run()
		fun cancel()
	}

	interface TimerCallbacks {
		fun stopRingtone()

		fun stopVibration()
	}

	/**
	 * startTimer's JSONException is passed through to the callers, which catch it and return
	 * false.
	 */
	interface StepAction {
		@Throws(JSONException::class)
		suspend fun run(timer: JSONObject): Boolean
	}

	companion object {
		private val log: Logger = LoggerFactory.createLogger("TimerActionHandler")

		/**
		 * This builds a controller with the default AsyncStorage, background service caller and
		 * alarm watchdog.
		 */
		fun create(context: Context): TimerDataController {
			DatabaseManager.getDatabase(context)
			return createWithServices(context, AsyncStorageAccessor.obtain(context), BgServiceCaller(context), AlarmWatchdogController(context))
		}

		/**
		 * Each repository is attached to the same database. The active session, flow, settings,
		 * event queue and tag stores all read and write the same AsyncStorage.
		 */
		fun createWithServices(context: Context,
			rnAsyncStorage: AsyncStorage,
			serviceCaller: BackgroundServiceCaller,
			alarmWatchdogController: AlarmWatchdogController): TimerDataController {
			val session = TimerDataController(context)
			val database = DatabaseManager.getDatabase(context)
			session.database = database

			val flowService = FlowRepository()
			val timeblockService = TimeblockDao()
			val eventService = EventRepository()
			val sessionService = SessionRepository()
			val tagService = SessionTagDao()
			val checkpointService = DbCheckpointService()
			flowService.attachDatabase(database)
			timeblockService.attachDatabase(database)
			eventService.attachDatabase(database)
			sessionService.attachDatabase(database)
			tagService.attachDatabase(database)
			checkpointService.attachDatabase(database)

			val activeSessionService = ActiveSessionStore(rnAsyncStorage)
			val activeFlowService = ActiveFlowService(rnAsyncStorage)
			val userSettingsService = TimerSettings(rnAsyncStorage, context)
			session.asyncStorage = rnAsyncStorage
			session.flowService = flowService
			session.timeblockService = timeblockService
			session.eventService = eventService
			session.sessionService = sessionService
			session.sessionTagService = tagService
			session.dbCheckpointService = checkpointService
			session.activeSessionService = activeSessionService
			session.activeFlowService = activeFlowService
			session.userSettingsService = userSettingsService
			session.bgServiceCaller = serviceCaller
			session.timepointsEventListener = TimepointsEventListener.createDefault(context)
			session.timepointEventQueue = TimepointEventQueue(rnAsyncStorage)
			session.activeTagService = TagStore(rnAsyncStorage)
			session.alarmWatchdogController = alarmWatchdogController
			session.analyticsService = AnalyticsLogger(context)
			session.doNotDisturbHelper = DoNotDisturbHelper(context)
			return session
		}

		/**
		 * With endType "end", a next timer exists only if position < length - 1: with 3 timers,
		 * position 1 gives true and position 2 gives false. With "loop" a next timer always
		 * exists; any other endType gives none. A JSON error also reports no next timer.
		 */
		fun readNextStep(flow: ActiveFlowService?): NextTimerState {
			val position = flow!!.position
			var hasNext = false
			var next: JSONObject? = null

			try {
				val current = flow.currentTimer!!
				val endType = current.getString("endType")
				if (endType == "end") {
					hasNext = position < flow.completedTimers!!.length() - 1
				} else if (endType == "loop") {
					hasNext = true
				}

				if (hasNext) {
					// computeNextIndex decides the next index from the end type and the position.
					val index = flow.computeNextIndex(endType, flow.completedTimers, position)
					next = flow.completedTimers!!.getJSONObject(index)
				}
			} catch (error: JSONException) {
				error.printStackTrace()
				val state = NextTimerState()
				state.hasNextTimer = false
				return state
			}

			val state = NextTimerState()
			state.hasNextTimer = hasNext
			state.nextTimer = next
			return state
		}

		/**
		 * The flow is initialised before the session is loaded, and the same controller is
		 * returned.
		 */
		suspend fun loadFlowDetails(session: TimerDataController): TimerDataController {
			session.activeFlowService.initializeFlow(session.flowService)
			log.info("loaded flow details: " + session.activeFlowService.activeFlowId)
			session.session = session.activeSessionService.loadSession()
			return session
		}

		private suspend fun initializeFlow(flowService: FlowRepository, activeFlowService: ActiveFlowService) {
			activeFlowService.initializeFlow(flowService)
		}

		/**
		 * Duration and type are required fields. The direction defaults to CountDown when
		 * timerDirection is absent.
		 */
		@Throws(JSONException::class)
		suspend fun startTimer(callbacks: TimerCallbacks,
			session: TimerDataController,
			timer: JSONObject,
			param: Long,
			stopOutputs: Boolean = true): Boolean {
			val duration = timer.getInt("duration")
			val sessionType = session.sessionService.typeToCode(timer.getString("type"))
			var timerKind = TimerSession.SessionPart.CountDown
			if (timer.has("timerDirection")) {
				timerKind = TimerSession.SessionPart.fromValue(timer.getInt("timerDirection"))
			}

			if (stopOutputs) {
				callbacks.stopRingtone()
				callbacks.stopVibration()
			}

			var enableNotifications = false
			var enableDoNotDisturb = false
			// Both settings are read concurrently before the session starts
			runBlocking {
				// Only session type codes 1 and 2 have a do-not-disturb setting; every other code
				// gets false.
				val notificationFix = async<Boolean> { session.userSettingsService.getNotificationFixEnable() }
				val doNotDisturb = async<Boolean> {
					when (sessionType) {
						1 -> session.userSettingsService.getEnableWorkDoNotDisturb()
						2 -> session.userSettingsService.getEnableRestDoNotDisturb()
						else -> false
					}
				}
				enableNotifications = notificationFix.await()
				enableDoNotDisturb = doNotDisturb.await()
			}

			// The flow is reloaded before the next step is read, so readNextStep works from the
			// repository's current flow.
			initializeFlow(session.flowService, session.activeFlowService)

			val next = readNextStep(session.activeFlowService)
			// Tick scale 1.0 means elapsed time later maps one-to-one to real milliseconds in
			// computeTimerState.
			val started = session.startSessionNow(param,
				duration,
				sessionType,
				timerKind,
				1.0,
				next,
				enableNotifications,
				enableDoNotDisturb)
			val activeFlowService = session.activeFlowService
			// After the session starts, the flow is marked completed and the stored next duration
			// is reset to 0.
			activeFlowService.markFlowCompleted()
			activeFlowService.saveNextTimerDuration(0L)
			return started
		}

		/**
		 * This advances the flow, applies the timer's action, and stores its duration in whole
		 * minutes (1500 s becomes 25; 90 s becomes 1). It then runs the callback on the timer.
		 */
		suspend fun runScheduledStep(session: TimerDataController, callback: StepAction, useAutoNext: Boolean): Boolean {
			session.activeSessionService.setRunning()
			session.activeSessionService.clearTransition()
			val activeFlowService = session.activeFlowService
			val currentIndex = activeFlowService.advanceToNextTimer()
			val autoNext = session.userSettingsService.getAutoNextState().autoNext
			val timer = activeFlowService.completedTimers!!.getJSONObject(currentIndex)!!
			FlowHelpers.handleTimerAction(timer, session)
			session.activeSessionService.saveLastSelected(timer.getInt("duration") / 60)

			// The stored next duration replaces the timer's own duration only when the setting and
			// useAutoNext are both true and a stored value exists. The replacement goes on a copy,
			// so the flow's timer array is left unchanged.
			val startTimer = if (!autoNext || !useAutoNext) {
				timer
			} else {
				val nextDuration = activeFlowService.readNextTimerDuration()
				if (nextDuration == null) {
					timer
				} else {
					val nextTimer = JSONObject(timer.toString())
					nextTimer.put("duration", nextDuration)
					nextTimer
				}
			}
			return callback.run(startTimer)
		}

		/**
		 * This uses the timer at the current position without advancing. An out-of-range position
		 * raises JSONException and yields false.
		 */
		suspend fun runCallback(session: TimerDataController, callback: StepAction): Boolean {
			val flow = session.activeFlowService
			try {
				val timer = flow.completedTimers!!.getJSONObject(flow.position)!!
				return callback.run(timer)
			} catch (error: JSONException) {
				error.printStackTrace()
				return false
			}
		}

		/**
		 * The result is elapsed active time. Pause time is the stored total plus,
		 * when pausedAt is not -1, the pause still in progress. Start 1000, now 61000, stored
		 * 5000, pausedAt 50000 gives a pause of 16000 and (61000 - 1000 - 16000) / 1.0 = 44000.
		 */
		fun computeTimerState(session: TimerSession?, param: Long): TimerProgress {
			val pausedTime = session!!.totalPauseTimeMs
			val pausedAt = session.pauseStartTimeMs
			val timerStartTime = session.activeStartTimeMs
			val pauseValue = if (pausedAt == -1L) pausedTime else pausedTime + (param - pausedAt)
			val progress = TimerProgress()
			progress.timestamp = param
			// A tickScaleFactor of 2.0 would turn the 44000 of the example into 22000.
			progress.elapsedMillis = ((param - timerStartTime - pauseValue) / session.tickScaleFactor).toLong()
			return progress
		}

		fun logMessage(value: String) {
			log.info(value)
		}

		/**
		 * Both output helpers require a non-null context.
		 */
		private fun stopRingtone(context: Context?) {
			RingtoneService.stopAll(context!!)
		}

		private fun stopVibration(context: Context?) {
			VibrationService.stop(context!!)
		}
	}
}
