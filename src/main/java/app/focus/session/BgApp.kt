package app.focus.session

import android.content.Context
import app.session.AppHelpers
import app.timer.session.BackgroundServiceCaller
import com.google.firebase.crashlytics.FirebaseCrashlytics
import notification.Payload
import org.slf4j.Logger

/**
 * The timer runner that the background service hosts: it reloads the session, ticks, handles the
 * notification actions and hands notifications and reminders back to the host through its
 * AlarmScheduler.
 */
abstract class BgApp {
    /** The host's side: notifications and the persistent reminders after a session. */
    interface AlarmScheduler {
        fun onNotificationUpdateV2(payload: Payload, notificationType: Int, context: Context)
        fun onStartPersistentAlerts(sessionType: Int, intervalMs: Int, reminderTimes: Int)
        suspend fun onStopPersistentAlerts()
        fun onSilencePersistentAlerts()
    }

    private lateinit var context: Context
    private lateinit var crashlytics: FirebaseCrashlytics
    private lateinit var scheduler: AlarmScheduler
    private var logger: Logger? = null
    private var runnerName: String? = null
    private var appInForeground: Boolean? = null
    private var callIdle = true

    open fun init(context: Context, crashlytics: FirebaseCrashlytics, caller: BackgroundServiceCaller) {
        this.context = context
        this.crashlytics = crashlytics
    }

    fun setListener(scheduler: AlarmScheduler) {
        this.scheduler = scheduler
    }

    /** Loads the stored session and settings. */
    abstract suspend fun restoreSession()

    /** Starts the runner: loads the session and brings everything up to date. */
    abstract suspend fun refreshLoop()

    /** One tick: notification, timepoints, completion, overlay and ambient sound. */
    abstract suspend fun refreshRemoteData()

    abstract suspend fun onAction(context: Context?, action: String?)

    /** Shows the completed session's notification again. */
    abstract suspend fun syncUsage()

    /** Seconds of wall time until the running timer ends, or null. */
    abstract fun estimateRemainingSecs(): Long?

    abstract fun onFocusChanged(isFocused: Boolean)

    fun setForeground(foreground: Boolean) {
        appInForeground = foreground
    }

    /** The phone is idle: no call is ringing or going on. */
    fun setCallState(idle: Boolean) {
        callIdle = idle
    }

    fun scheduler() = scheduler

    fun appContext() = context

    fun crashlytics() = crashlytics

    fun isAppInForeground(): Boolean = appInForeground ?: AppHelpers.isAppInForeground(context)

    fun shouldNotify(): Boolean = callIdle

    fun setRunnerName(name: String) {
        runnerName = name
    }

    fun runnerName() = runnerName

    fun setLogger(logger: Logger) {
        this.logger = logger
    }

    fun log(message: String) {
        logger?.info(message)
    }
}
