/*
 * Keeps this background runner's copy of the active timer session in step with storage, and drives
 * notifications, the widget, a floating overlay and ambient sound from it. init creates the
 * notification, settings, timepoint listener and queue objects and stores the service caller.
 * restoreSession reloads the session, its id, the timer settings and the flow preferences, and
 * most entry points call it before doing other work. refreshRemoteData reloads the ambient
 * settings, updates audio, then branches to handleTransition or completeSession. Most methods
 * force-unwrap session and sessionId, so a stored session must already have been loaded.
 */
package app.focus.session

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.provider.Settings
import notification.Payload
import app.session.ActiveFlowData
import app.session.TimerActionHandler
import app.session.AppHelpers
import app.session.AsyncStorageAccessor
import app.session.FlowHelpers
import app.session.FlowRunner
import app.session.SessionTimerCompletedHandler
import app.session.TimepointEventQueue
import app.session.TimepointState
import app.session.TimepointsEventListener
import app.session.TimerNotifications
import app.session.TimerSession
import app.session.TimerSettings
import app.timer.session.ActiveFlowService
import app.timer.session.ActiveSessionStore
import app.timer.session.AnalyticsLogger
import app.timer.session.BackgroundServiceCaller
import app.timer.session.DatabaseManager
import app.timer.session.FlowRepository
import app.timer.session.TimerSettings as TimerSettingsStore
import co.jalnolia.focusmeter.LoggerFactory
import co.jalnolia.focusmeter.RingtonePlayer
import co.jalnolia.focusmeter.TimeUtils
import co.jalnolia.focusmeter.overlay.FloatingTimerOverlay
import co.jalnolia.focusmeter.widget.WidgetHelper
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import co.jalnolia.focusmeter.widget.WidgetThemeStyles

class FocusSessionManager : BgApp() {

    /**
     * Null until restoreSession assigns the loaded session; completeSession, handleTransition,
     * refreshLoop and refreshRemoteData unwrap it with !!.
     */
    private var session: TimerSession? = null
    var sessionId: String? = null
    lateinit var state: TimerNotifications
    lateinit var userSettings: TimerSettings
    lateinit var eventListener: TimepointsEventListener

    lateinit var eventQueue: TimepointEventQueue

    private lateinit var mServiceCaller: BackgroundServiceCaller

    /**
     * Set to 2 by init.
     */
    var serviceState: Int = 0

    /**
     * Drawn once per instance, in the range 0 inclusive to 1 exclusive.
     */
    val instanceRandom: Double = Math.random()

    /**
     * Works out which timepoints the current remaining time has reached and emits them. It
     * notifies handlers when asked, then either runs the completion path or pushes the current
     * notification state. For example, a reached list containing 0 takes the completion path; a
     * list without 0, or an empty one, pushes state.
     */
    suspend fun completeSession(notify: Boolean) {
        val current = session

        val timepoints = TimepointState.fromSession(current!!)
        val remaining = timepoints.remainingSecs

        // The Long time left is narrowed to Int for the queue filter, so values above
        // Int.MAX_VALUE seconds wrap around.
        val remainingInt = remaining.toInt()

        val durationSecs = current.durationSecs.toInt()

        val openEnded = TimepointsEventListener.isDayBoundary(durationSecs)

        // The open-ended flag chooses the set of timepoints; resolveTimepoints then fits that set
        // to the session duration before the queue filters it by time left.
        val available = eventListener.getTimepoints(openEnded)

        val resolved = eventListener.resolveTimepoints(durationSecs, available)

        val reached = eventQueue.filterTimepoints(
            resolved, remainingInt, durationSecs
        )

        var completed = false
        // without a completion timepoint the current state is pushed
        var pending = true

        if (reached.size > 0) {
            // The queue receives its own ArrayList copy of the reached timepoints.
            eventQueue.emitTimepoints(ArrayList(reached))

            // Timepoint 0 counts as completion, and pending is always its opposite, so exactly one
            // of the two branches below runs.
            completed = reached.contains(0)
            pending = !completed

            if (notify) {
                val type = session!!.sessionType

                // Each reached timepoint is reported separately, with the full available set and
                // the session type.
                for (timepoint in reached) {
                    eventListener.notifyHandlers(
                        timepoint, available, durationSecs, type
                    )
                }
            }
        }

        if (completed) {
            log("handle session completed")

            // The completion path requires expiresAt to be set, or the !! throws.
            val expiresAt = timepoints.expiresAt!!.time

            // waitAndSync reloads the session, so updateWidget then sends the post-completion
            // session id and settings.
            waitAndSync(expiresAt)
            updateWidget()
        } else if (pending) {
            val payload = TimerNotifications.buildSessionPayload(
                current,
                timepoints,
                userSettings
            )

            // The status sent with the notification comes from the built payload, not from the
            // session.
            val status = payload.state

            dispatchEvent(
                Payload(sessionId!!, userSettings),
                status
            )

            updateWidget()
        }
    }

    /**
     * Runs the timer-completed handler with this runner's scheduler for the given expiry time,
     * then reloads the session so later reads see what the handler stored.
     */
    suspend fun waitAndSync(expiresAt: Long) {
        val handler = SessionTimerCompletedHandler()
        handler.scheduler = scheduler()
        handler.handleTimerCompleted(appContext(), expiresAt)

        restoreSession()
    }

    /**
     * Uses the simpler timepoint state for a transition. For example, 5 seconds left dispatches
     * notification state 1 and refreshes the widget. 0 or −3 seconds left sets up the next flow
     * and reloads the session instead.
     */
    suspend fun handleTransition(notify: Boolean) {
        val current = session

        val timepoints = TimepointState.fromSessionSimple(current!!)
        val remaining = timepoints.remainingSecs

        val inProgress: Boolean

        val remainingInt = remaining.toInt()

        // A non-positive time left means the transition is over, so the next flow is set up
        // instead of dispatching state 1.
        inProgress = remainingInt > 0

        if (inProgress) {
            val transitionState = 1

            dispatchEvent(
                Payload(sessionId!!, userSettings),
                transitionState
            )

            updateWidget()
        }
        else {
            log("transition completed")

            prepareSession()
            updateWidget()
        }

    }

    /**
     * Sets up the flow, then reloads the session so fields match the new flow.
     */
    suspend fun prepareSession() {
        FlowRunner().setupFlow(appContext())

        restoreSession()
    }

    /**
     * Forwards a status to the scheduler's notification update; payload must be non-null.
     */
    fun dispatchEvent(payload: Payload?, status: Int) {
        scheduler().onNotificationUpdateV2(
            payload!!,
            status,
            appContext()
        )
    }

    /**
     * The runner's run stops persistent alerts and its cancel silences them. The action is handled
     * with a controller and the current time. Except for ACTION_STOP_APP, the session is then
     * reloaded before refreshRemoteData, which needs a loaded session.
     */
    override suspend fun onAction(context: Context?, action: String?) {
        val alert = TimerActionHandler()

        alert.actionHandler = object : TimerActionHandler.ActionRunner {

            override suspend fun run() {
                scheduler().onStopPersistentAlerts()
            }

            override fun cancel() {
                scheduler().onSilencePersistentAlerts()
            }

        }

        alert.handleAction(
            TimerActionHandler.create(context!!),
            context,
            action,
            TimeUtils.nowMillis()
        )

        // on app stop only the widget is refreshed
        if (action == "ACTION_STOP_APP") {
            updateWidget()
            return
        }

        restoreSession()

        refreshRemoteData()

        updateWidget()
    }

    /**
     * Reads everything from one storage accessor: the session, its id, the timer settings and then
     * the flow preferences from the database.
     */
    override suspend fun restoreSession() {
        val storage = AsyncStorageAccessor.obtain(
            appContext()
        )

        val store = ActiveSessionStore(storage)
        val loaded = store.loadSession()

        session = loaded

        // Throws if storage holds no active session.
        sessionId = loaded!!.id

        val settingsStore = TimerSettingsStore(
            storage, appContext()
        )

        userSettings = FlowHelpers.loadTimerSettings(settingsStore)

        // Runs only while overlayEnabled is null; after it holds a value, later reloads keep the
        // stored flag, theme and permission.
        if (overlayEnabled == null) {
            overlayEnabled = settingsStore.getEnableFloatingTimer()
            theme = WidgetThemeStyles.parseTheme(settingsStore.getFloatingTimerStyle())
            canDrawOverlays = Settings.canDrawOverlays(appContext())

            // The overlay is created only when enabled, permitted and the app is in the
            // background; in every other case it is dismissed.
            if (overlayEnabled == true && canDrawOverlays && !isAppInForeground()) {
                FloatingTimerOverlay.createOverlay(appContext(), theme)
            } else {
                FloatingTimerOverlay.dismiss()
            }
        }

        // save in crashlytics, last session id
        crashlytics().setCustomKey("lastActiveSession", sessionId!!)

        // A failure to format the start time is only logged, so the database and preferences steps
        // below still run.
        try {
            // format session start for crashlytics
            val start = Date(loaded.activeStartTimeMs)
            val formatted = AppHelpers.formatUtcIso(start)

            crashlytics().setCustomKey("lastSessionStart", formatted)

        } catch (error: Exception) {
            log("could not save lastSessionStart")
        }

        // Opens the database on the IO dispatcher, off the calling thread.
        val db: SQLiteDatabase = withContext(Dispatchers.IO) {
            DatabaseManager.getDatabase(appContext())
        }

        val repository = FlowRepository()
        repository.attachDatabase(db)

        // init local preferences
        preferences = ActiveFlowService.fetchFlowState(storage, repository)
    }

    /**
     * Reloads and refreshes first. Only a session in state 2 goes on to start the tick and set up
     * the alarm watchdog for the current time.
     */
    override suspend fun refreshLoop() {
        restoreSession()

        refreshRemoteData()

        val current = session

        // Reads the field again after refreshRemoteData, which may have reloaded it through
        // waitAndSync or prepareSession.
        if (current!!.state != 2) {
            return
        }

        mServiceCaller.startAndEnableTick()

        val now = TimeUtils.nowMillis()

        val controller = TimerActionHandler.create(appContext())

        FlowHelpers.setupAlarmWatchdog(controller, now)
    }

    /**
     * Reads only the in-memory session and reloads nothing.
     */
    override fun estimateRemainingSecs(): Long? {
        val current = session ?: return null

        if (current.state != 2) return null
        if (current.tickScaleFactor <= 0) return null

        // Transitions use the simple timepoints and skip the open-ended check that applies to
        // normal sessions.
        val timepoints = if (current.inTransition) {
            TimepointState.fromSessionSimple(current)
        } else {
            if (TimepointsEventListener.isDayBoundary(current.durationSecs.toInt())) {
                return null
            }
            TimepointState.fromSession(current)
        }

        // For example, 60 s left at ratio 0.5 gives 30. Returns null unless status is 2
        // and ratio is positive, and for open-ended non-simple modes.
        return (timepoints.remainingSecs * current.tickScaleFactor).toLong()
    }

    /**
     * Does nothing unless the overlay is enabled and permitted. Gaining focus hides the overlay;
     * losing focus creates it and shows the current flow, but only if it is not already showing.
     */
    override fun onFocusChanged(isFocused: Boolean) {
        if (overlayEnabled != true || !canDrawOverlays) return

        if (isFocused) {
            if (FloatingTimerOverlay.isShowing()) FloatingTimerOverlay.dismiss()
        } else {
            if (!FloatingTimerOverlay.isShowing()) {
                FloatingTimerOverlay.createOverlay(appContext(), theme)
                FloatingTimerOverlay.showFlow(appContext(), sessionId, userSettings, preferences)
            }
        }
    }

    /**
     * Runs the handler's refresh-completed step with this runner's scheduler, then reloads the
     * session.
     */
    override suspend fun syncUsage() {
        val handler = SessionTimerCompletedHandler()

        val dispatcher = scheduler()

        handler.scheduler = dispatcher

        handler.onRefreshCompleted(
            appContext()
        )

        restoreSession()
    }

    override suspend fun refreshRemoteData() {
        val current = session
        // A session in state 1 returns here, before any overlay, audio or notification work.
        if (current!!.state == 1) {
            return
        }

        if (overlayEnabled == true && canDrawOverlays) {
            // keep the overlay hidden in the foreground and shown otherwise
            if (FloatingTimerOverlay.isShowing() && isAppInForeground()) {
                FloatingTimerOverlay.dismiss()
            }

            if (!FloatingTimerOverlay.isShowing() && !isAppInForeground()) {
                FloatingTimerOverlay.createOverlay(appContext(), theme)
            }
        }

        val storage = AsyncStorageAccessor.obtain(
            appContext(),
        )

        val settingsStore = TimerSettingsStore(
            storage,
            appContext(),
        )

        primaryAmbientEnabled = settingsStore.getAmbientSoundFocusEnabled()
        primaryAmbientTrack = settingsStore.getAmbientSoundFocusSelection()
        // Stored volumes are percentages, so 40 becomes 0.4.
        primaryAmbientVolume = settingsStore.getAmbientSoundFocusVolume().toDouble() / 100.0

        secondaryAmbientEnabled = settingsStore.getAmbientSoundRestEnabled()
        secondaryAmbientTrack = settingsStore.getAmbientSoundRestSelection()
        secondaryAmbientVolume = settingsStore.getAmbientSoundRestVolume().toDouble() / 100.0

        updateAmbientAudio()

        // The branch taken below also decides which of the two handlers may reload the session.
        val latest = session

        val notify = shouldNotify()
        if (latest!!.inTransition) {
            handleTransition(notify)
        } else {
            completeSession(notify)
        }
    }

    /**
     * The base init runs first. All the lateinit fields are assigned here, so this must run before
     * any other method.
     */
    override fun init(context: Context, crashlytics: FirebaseCrashlytics, caller: BackgroundServiceCaller) {
        super.init(context, crashlytics, caller)

        val notifications = TimerNotifications()
        state = notifications

        val settings = TimerSettings()
        userSettings = settings

        val listener = TimepointsEventListener.createDefault(context)
        eventListener = listener

        val storage = AsyncStorageAccessor.obtain(context)
        val queue = TimepointEventQueue(storage)
        eventQueue = queue

        serviceState = 2

        mServiceCaller = caller

        // The name is set and then read back to build the logger.
        setRunnerName("NativeRunner")
        val name = runnerName()!!
        setLogger(LoggerFactory.createLogger(name))
    }

    /**
     * Null means the overlay settings have not been read yet; see restoreSession.
     */
    private var overlayEnabled: Boolean? = null
    private var canDrawOverlays = false
    private var theme: WidgetThemeStyles.Theme = WidgetThemeStyles.Theme.DARK

    /**
     * Holds a default with null and false values until restoreSession fetches the flow state.
     */
    var preferences: ActiveFlowData = ActiveFlowData(null, false, false)

    /**
     * Always updates the widget. The overlay flow is also shown whenever the overlay flag is true,
     * without checking permission or foreground state.
     */
    fun updateWidget() {
        // refresh the widget
        WidgetHelper.sendUpdate(appContext(), sessionId, userSettings, preferences)

        if (overlayEnabled == true) {
            FloatingTimerOverlay.showFlow(appContext(), sessionId, userSettings, preferences)
        }
    }

    /**
     * Track and volume last started by this class; cleared when playback is stopped.
     */
    private var ambientTrackKey: String? = null
    private var ambientVolume: Double? = null

    /**
     * Primary values apply to session type 1 and secondary to type 2; refreshRemoteData loads
     * them.
     */
    private var primaryAmbientEnabled: Boolean? = null
    private var primaryAmbientTrack: String? = null
    private var primaryAmbientVolume: Double? = null

    private var secondaryAmbientEnabled: Boolean? = null
    private var secondaryAmbientTrack: String? = null
    private var secondaryAmbientVolume: Double? = null

    /**
     * starts or stops ambient audio based on current timer status.
     * plays a looping track for the flow type (focus or rest).
     */
    fun updateAmbientAudio() {
        val session = this.session ?: return
        val player = RingtonePlayer.getOrCreate(appContext())

        // get the current ambient settings: type 1 uses focus, type 2 rest
        val enabled = when (session.sessionType) {
            1 -> primaryAmbientEnabled
            2 -> secondaryAmbientEnabled
            else -> false
        }
        val track = when (session.sessionType) {
            1 -> primaryAmbientTrack
            2 -> secondaryAmbientTrack
            else -> null
        }
        val volume = when (session.sessionType) {
            1 -> primaryAmbientVolume
            2 -> secondaryAmbientVolume
            else -> null
        }

        when (session.state) {
            2 -> {
                if (enabled != true) {
                    // ambient sound not enabled for this type, stop if playing
                    if (player.isAmbientPlaying) {
                        ambientTrackKey?.let { AnalyticsLogger(appContext()).logAmbientSoundStop(it) }
                        player.stopAmbient(appContext())
                        ambientTrackKey = null
                        ambientVolume = null
                    }
                    return
                }

                // Missing settings fall back to the track "rain" at volume 0.5.
                val trackKey = track ?: "rain"
                val vol = (volume ?: 0.5).toDouble()

                // restart if track or volume changed, or if nothing is playing
                val trackChanged = ambientTrackKey != null && (ambientTrackKey != trackKey || ambientVolume != vol)
                if (trackChanged || !player.isAmbientPlaying) {
                    val started = player.playLooping(appContext(), "ambient", trackKey, 2, vol)
                    if (started) {
                        ambientTrackKey = trackKey
                        ambientVolume = vol
                        AnalyticsLogger(appContext()).logAmbientSoundStart(trackKey, vol)
                    } else {
                        log("No playable ambient audio found for track key: $trackKey")
                    }
                }
            }

            // finished states stop playback
            3,
            4,
            5 -> {
                if (player.isAmbientPlaying) {
                    ambientTrackKey?.let { AnalyticsLogger(appContext()).logAmbientSoundStop(it) }
                    player.stopAmbient(appContext())
                }
                ambientTrackKey = null
                ambientVolume = null
            }
        }
    }
}
