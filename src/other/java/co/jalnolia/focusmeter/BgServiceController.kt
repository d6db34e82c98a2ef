/*
 * Runs a background service's work for a ServiceDelegate, which handles the platform calls to
 * start and stop the service and its foreground state. Every start command first runs a one-time
 * startup: instance ID, log helper, notification channels, a placeholder foreground notification,
 * the tick runnable, the call-state listener and the runner. After that, the intent's "TYPE" extra
 * is dispatched through parseCommandType. Commands that arrive before startup has finished, or
 * while the database is locked, are saved and replayed once isStarted becomes true. The runner
 * sends notification updates back through updateNotificationCore2, which switches between a normal
 * and a popup notification so only one is shown. Shutdown always goes through prepareStopService,
 * and a stop decided during startup waits until startup has finished.
 */
package co.jalnolia.focusmeter

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabaseLockedException
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.preference.PreferenceManager

import co.jalnolia.focusmeter.BgAppNative.ActiveSession
import co.jalnolia.focusmeter.BgAppNative.AppConfig
import co.jalnolia.focusmeter.BgAppNative.ElapsedTimeInfo
import co.jalnolia.focusmeter.BgAppNative.Helpers
import co.jalnolia.focusmeter.BgAppNative.NotificationHelpers
import co.jalnolia.focusmeter.BgAppNative.PersistentAlerts.PersistentAlertActions
import co.jalnolia.focusmeter.BgAppNative.PersistentAlerts.PersistentAlertTriggerAction
import co.jalnolia.focusmeter.BgAppNative.PersistentAlerts.PersistentAlertWorkerHandler
import co.jalnolia.focusmeter.BgAppNative.PersistentAlerts.PersistentAlertsFactory
import co.jalnolia.focusmeter.BgAppNative.RNAsyncStorage
import co.jalnolia.focusmeter.BgAppNative.Services.ActiveSessionService
import co.jalnolia.focusmeter.BgAppNative.Services.BgServiceCaller
import co.jalnolia.focusmeter.BgAppNative.Services.UserSettingsService
import co.jalnolia.focusmeter.BgAppNative.TimerActionHandler
import co.jalnolia.focusmeter.BgAppRunner.Runner
import co.jalnolia.focusmeter.BgAppRunner.RunnerFactory
import co.jalnolia.focusmeter.notifications.CustomCompletedSystemNotification
import co.jalnolia.focusmeter.notifications.CustomTimerSystemNotification
import co.jalnolia.focusmeter.notifications.ITimerDefaultSystemNotification
import co.jalnolia.focusmeter.notifications.NotificationPayload2
import co.jalnolia.focusmeter.notifications.TimerDefaultSystemNotification
import co.jalnolia.focusmeter.overlay.FloatingTimerOverlay

import java.util.Date
import java.util.UUID

import org.json.JSONObject
import org.slf4j.Logger

/**
 * Declared open so that serviceStartup and parseCommandType, which are internal open, can be
 * overridden. The controller never touches a Service directly: stopSelf, startForeground,
 * stopForeground and the package name all go through delegate.
 */
open class BgServiceController(
    private val context: Context,
    private val delegate: ServiceDelegate
) {
    /**
     * Becomes true only after serviceStartup and BgService.setRunning(true) in
     * startServiceIfNotStarted, and false again in prepareStopService. onStartCommand parses
     * commands only while it is true.
     */
    var isStarted = false
    /**
     * Cached so that setupBgApp can hand it to a runner created later, because
     * setAppForegroundState may be called before bgApp exists.
     */
    private var appInForeground = false
    private val logger: Logger = getLogger(TAG)

    /**
     * Assigned only in setupBgApp, and only when RunnerFactory.getRunner returns non-null. Any
     * command that uses bgApp before that throws UninitializedPropertyAccessException.
     */
    lateinit var bgApp: Runner
    /**
     * The concrete type depends on notificationDisplayVersion: TimerDefaultSystemNotification for
     * version 1, CustomTimerSystemNotification for version 2. updateNotificationCore2 casts to the
     * version-2 type.
     */
    lateinit private var mBuilder: ITimerDefaultSystemNotification
    lateinit private var mBuilderPopup: ITimerDefaultSystemNotification
    /**
     * Rebuilt from scratch on every showPreNotification call. It only carries the placeholder and
     * shutdown text.
     */
    lateinit private var mBuilderPre: NotificationCompat.Builder
    /**
     * Built once in serviceStartup and shared by both notification builders and by the full-screen
     * intent on completion. Both users check it for null.
     */
    private var openAppPendingIntent: PendingIntent? = null
    /**
     * Only the most recently created lock is kept here. releaseWakeLock releases just this one.
     */
    private var mainWakeLock: PowerManager.WakeLock? = null
    private var phoneStateListener: BgPhoneStateListener? = null

    lateinit var mPersistentAlertService : PersistentAlertService
    lateinit private var mPersistentAlertWorkerHandler : PersistentAlertWorkerHandler
    lateinit private var tickRunnable: TickRunnable
    lateinit private var stopServiceTimeoutHandler: Handler

    lateinit private var channelId: String
    lateinit private var popupChannelId: String
    /**
     * Both IDs come from NotificationChannelHelper in setupNotificationChannels. Derived IDs sit
     * next to them: notificationId + 1 for the custom notification and popupNotificationId + 1 for
     * persistent alerts.
     */
    private var notificationId  = 0
    private var popupNotificationId = 0
    lateinit private var notificationChannelHelper: NotificationChannelHelper

    /**
     * These two flags track which of the two notifications is showing. Posting one cancels the
     * other and clears its flag, so at most one stays visible.
     */
    private var isNormalNotificationDisplayed: Boolean = false
    private var isPopupNotificationDisplayed: Boolean = false
    private var mIsInCallIdleState: Boolean = false
    /**
     * Set only by prepareStopService.
     */
    private var isClosed = false
    /**
     * Changed by the "set-notification-fix" command: a value of 1 makes it false, and any other
     * value makes it true. prepareStopService logs it.
     */
    private var ignoreSdk29NotificationHack = true
    /**
     * Holds the actions JSON last applied to mBuilder. Type-1 updates with an identical string
     * skip re-preparing the builder. Setting it to an empty string, as setupBgApp and
     * invalidateNotification do, makes the next update with any other string reapply the actions.
     */
    private var currentNotificationActions: String? = ""
    private var popupCurrentNotificationActions: String? = ""
    private var mTitle = "Loading..."
    private var mMessage = "..."
    /**
     * Request code for openAppPendingIntent. FLAG_CANCEL_CURRENT with this fixed code replaces the
     * earlier intent on every startup.
     */
    private var openAppPendingId = 1

    private val mDefaultLoadingText = "Loading..."

    private var appInstanceID: String? = null
    /**
     * Time of the last accepted notification action, used for the 300 ms debounce. It starts at 0,
     * so the first press always passes.
     */
    private var lastNotificationActionTime: Long = 0

    /**
     * Public and mutable so another instance can be assigned. updateNotificationCore and
     * updateNotificationCore2 both skip every update when its canUpdateNotification returns false.
     */
    var notificationTransformer = NotificationTransformer()
    /**
     * Read only in setupPersistentAlerts, so a replacement must be assigned before startup to take
     * effect.
     */
    var mPersistentAlertsFactory = PersistentAlertsFactory()

    /**
     * Set by setupBgApp when no session is running. It is checked only after startup has fully
     * finished, so the stop never tears down half-initialized state.
     */
    private var stopRequestedDuringStartup = false
    fun onCreate() {}

    suspend fun onStartCommand(intent: Intent?): Int {
        try {
            startServiceIfNotStarted()
        } catch (e: SQLiteDatabaseLockedException) {
            logger.error("Database locked during service start", e)
            if (intent != null) {
                logger.info("command saved, will replay on next start")
                savePendingCommand(intent)
            }
            // Returns before any parsing, so nothing from this intent runs until the saved copy is
            // replayed.
            return Service.START_STICKY
        }

        debugLog("command: " + intent)

        var commandParsed = false

        if (intent != null && isStarted) {
            debugLog("intent uri: " + intent.toUri(0))

            val extras = intent.extras

            if (extras != null) {
                // The "TYPE" extra is required: the !! throws if an intent carries extras but no
                // type.
                val intentType = extras.getString("TYPE")!!

                setCrashLogKey("lastCommandIntentType", intentType)
                setCrashLogKey("lastCommandIntentUri", intent.toUri(0))

                // "update" commands are not logged here, unlike every other type.
                if (intentType != "update") {
                    debugLog("Service intent: " + intentType)
                }

                // The elapsed time covers the whole suspend call, including any runner refreshes
                // the command triggers.
                val startTime = System.currentTimeMillis()
                parseCommandType(intentType, extras)
                debugLog("Done parsing command ($intentType) - " + (System.currentTimeMillis() - startTime) + " ms")
                commandParsed = true
            }

            setCrashLogKey("lastCommandIntent", intent.toString())
        }else if (intent != null && !isStarted) {
            // Save pending command if called before fully started, so it can be replayed later
            savePendingCommand(intent)
            debugLog("Service not fully started, saving pending command from intent")
        }

        if (!commandParsed) {
            debugLog("No valid intent provided")
        }

        return Service.START_STICKY
    }

    /**
     * Teardown is the same as simulateStopService. prepareStopService returns early if startup
     * never finished.
     */
    suspend fun onDestroy() {
        prepareStopService()
    }

    // Testing
    suspend fun simulateStopService() {
        prepareStopService()
    }

    /**
     * BgService.setRunning(false) runs even when startup never completed. The remaining teardown
     * needs the fields that serviceStartup initializes, which is why it is guarded by isStarted.
     */
    private suspend fun prepareStopService() {
        BgService.setRunning(false)

        debugLog("onDestroy called")
        if (!isStarted) {
            debugLog("Not started yet")
            return
        }

        // Released before the listener and tick stop, so no wake lock survives teardown even if a
        // later step throws.
        releaseWakeLock()

        // Non-null here because serviceStartup assigns it before isStarted can become true.
        phoneStateListener!!.stopListening()

        isClosed = true
        // Clearing isStarted lets the next onStartCommand run serviceStartup again on this same
        // controller.
        isStarted = false

        tickRunnable.close()

        debugLog("notification fix: " + ignoreSdk29NotificationHack)

        // Closes the shared storage instance. Code after this point in the teardown must not read
        // RNAsyncStorage.
        RNAsyncStorage.getInstance(context).closeInstance()
        mPersistentAlertService.stopAlerts()
        FloatingTimerOverlay.hide()

        RingtonePlayerNonService.getInstance(context).stopAmbient(context)

        // Runs last so the foreground notification stays up until every other component has
        // stopped.
        stopServiceAndNotifications()
    }

    /**
     * Returns true only when startup actually ran in this call. The flag is cleared before
     * serviceStartup because setupBgApp may set it during startup.
     */
    private suspend fun startServiceIfNotStarted(): Boolean {
        if (isStarted) {

            // Service already started
            return false
        }

        stopRequestedDuringStartup = false
        serviceStartup()

        // Set before replay so that guarded commands such as "update" are accepted during replay.
        isStarted = true
        BgService.setRunning(true)
        // Replay comes before the deferred stop, so commands queued while starting still run, and
        // any notifications they post are then removed by the stop.
        replayPendingCommandsIfExist()

        // If the stop service requested during startup - try now
        if (stopRequestedDuringStartup) {

            stopRequestedDuringStartup = false

            // Tears down here because onDestroy will find isStarted already false and return
            // early.
            prepareStopService()
            delegate.callServiceMethodStopSelf()
        }

        return true

    }

    /**
     * Must run before anything posts a notification, because channelId, popupChannelId and
     * notificationChannelHelper are lateinit and are only assigned here.
     */
    private fun setupNotificationChannels() {
        notificationChannelHelper = NotificationChannelHelper(context)
        notificationChannelHelper.prepareNotificationChannels()
        notificationChannelHelper.setupAppNotificationChannels()
        notificationId = notificationChannelHelper.getNotificationId()
        channelId = notificationChannelHelper.getChannelId()
        popupChannelId = notificationChannelHelper.getPopupChannelId()
        popupNotificationId = notificationChannelHelper.getPopupNotificationId()
    }


    /**
     * The order matters. The log helper comes first so messages buffered in pendingDebugLog can be
     * flushed. Channels come before the placeholder notification that uses them. The pending
     * intent comes before setupBgApp, which prepares the builders with it. setupBgApp runs last
     * because it relies on every earlier field.
     */
    internal open suspend fun serviceStartup() {
        val onCreateStartTime = Date().time
        debugLog("Service startup")

        val instanceID = checkAppInstanceID()

        // From here on, debugLog writes to the log helper instead of the pending buffer.
        mLogHelper = LogHelper.getInstance(context, instanceID)

        debugLog("adding pending log messages")
        applyPendingDebugLog()

        setCrashLogKey("lastBgServiceOnCreateTime", Helpers.dateToISOString(Date()))

        setupNotificationChannels()

        // Setup built-in stuff for notifications and set handlers
        val notificationIntent = Intent(context, MainActivity::class.java)
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front with this deep
        // link instead of stacking a new copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val uri = Uri.parse("focusmeter://android_app/timer-screen")

        notificationIntent.setData(uri)

        val pendingIntentFlags = Helpers.WrapPendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT)
        openAppPendingIntent = PendingIntent.getActivity(context, openAppPendingId, notificationIntent, pendingIntentFlags)

        // Enters the foreground immediately with the "Loading..." placeholder on the normal
        // notification ID, before the runner produces real content.
        setupForegroundService()

        if (AppConfig.getStartForegroundService()) {
            debugLog("Started as foreground service")
        }

        // Tick handler
        tickRunnable = TickRunnable(tickInterval, ServiceStartupTickEventHandler(this@BgServiceController), Handler(context.mainLooper))

        // Setup call state listenter
        phoneStateListener = BgPhoneStateListener()
        // Only set up here. Listening starts in enableTick and stops in disableTick or
        // prepareStopService.
        phoneStateListener!!.setup(context, ServiceStartupCallStateCallback(this@BgServiceController))

        // Used to delay stopSelf after a shutdown message is posted.
        stopServiceTimeoutHandler = Handler(context.mainLooper)

        setupBgApp()

        debugLog("Service startup done - " + (System.currentTimeMillis() - onCreateStartTime) + " ms")
    }

    /**
     * stopForeground(true) removes the foreground notification. cancelAll also clears the popup,
     * custom and persistent-alert notifications this controller posted.
     */
    private fun stopServiceAndNotifications() {
        debugLog("Stopped service")
        delegate.callServiceMethodStopForeground(true)

        val nm = NotificationManagerCompat.from(context)
        nm.cancelAll()

        notificationChannelHelper.cleanupChannels()
        debugLog("Cleanup notification channels")
    }

    /**
     * Unknown type strings match no branch and are ignored. Replayed commands come through here
     * directly, without passing through onStartCommand.
     */
    internal open suspend fun parseCommandType(type: String, extras: Bundle) {

        when (type) {
            "update" -> {
                // Also guards replayed updates, although replay itself only runs after isStarted
                // is set.
                if (isStarted) {
                    updateNotification(extras, context)
                }
            }
            "hide-notification" -> {
                val nm = NotificationManagerCompat.from(context)
                nm.cancel(notificationId)
                nm.cancel(popupNotificationId)
                debugLog("hide notification")
            }
            "clean-up-service", "stop-service", "close-service" -> {
                // The tick stops first so no tick update overwrites the shutdown message.
                disableTick()

                var message = ""
                // For each of the three types the inner when sets a message, so shutDownDelay
                // becomes 300 and stopSelf runs 300 ms after the message is posted. The 10 ms
                // default would apply only if the message stayed empty.
                val timeoutDelay = 300
                var shutDownDelay = 10

                when (type) {
                    "clean-up-service" -> {
                        message = "Focusmeter is cleaning up"
                    }
                    "stop-service" -> {
                        message = "Focusmeter is stopping"
                    }
                    "close-service" -> {
                        message = "Focusmeter is closing"
                    }
                }

                if (message.isNotEmpty()) {
                    shutDownDelay = timeoutDelay
                    // The message goes to whichever notification is showing, so the text replaces
                    // it instead of adding a second notification.
                    updateNotificationShutdown(context, message)
                }

                // Give time for the shutdown notification to update
                stopServiceTimeoutHandler.postDelayed({
                    delegate.callServiceMethodStopSelf()
                }, shutDownDelay.toLong())

                debugLog("stop service called")
            }
            "enable-tick" -> {
                enableTick()
            }
            "start-and-enable-tick" -> {
                // Handled exactly like "enable-tick".
                enableTick()
            }
            "disable-tick" -> {
                disableTick()
            }
            "set-call-state" -> {
                // Mostly for dev purposes
                // Silently updates the app with whether in a call or not
                mIsInCallIdleState = extras.getBoolean("CALL_STATE", false)
                // The runner receives the flag directly, without going through
                // BgPhoneStateListener.
                bgApp.setMIsInCallIdleState(mIsInCallIdleState)
                debugLog("debug: setting call state to: $mIsInCallIdleState")
            }
            "report-event" -> {
                val event = extras.getString("VALUE")

                debugLog("report: " + event)
            }
            "notification-action" -> {
                val action = extras.getString("ACTION_TYPE", null)

                debugLog("Notification action: $action")
                // Example: a first press at t=1000 is accepted and recorded. A press at 1200 gives
                // 200, which is not more than 300, so it is ignored. A press at 1400 gives 400 and
                // is accepted, because the timestamp moves only when an action is accepted.
                val timeSinceLastAction = System.currentTimeMillis() - lastNotificationActionTime
                // Ignore repeated presses within 300 ms
                if (action != null && timeSinceLastAction > 300) {
                    bgApp.doNotificationAction(context, action)
                    lastNotificationActionTime = System.currentTimeMillis()
                }

                // These keys are written even for ignored or null actions.
                setCrashLogKey("lastNotificationAction", action)
                setCrashLogKey("lastNotificationActionTime", Helpers.dateToISOString(Date()))
            }
            "request-disable-dnd" -> {
                val dndHelper = DoNotDisturbHelper(context)
                val userSettings = UserSettingsService.getInstance(context)
                // getInt returns 0 when SESSION_TYPE is absent.
                val sessionType = extras.getInt("SESSION_TYPE")

                // Attempt to disable DND if managed
                dndHelper.disableDnDIfManaged(userSettings, sessionType)
            }
            "request-enable-dnd" -> {
                val dndHelper = DoNotDisturbHelper(context)

                dndHelper.enableDnD()
            }
            "request-screen-wake" -> {
                requestScreenWake()
            }
            "request-update-completed-notification" -> {
                bgApp.refreshCompletedState()
            }
            "request-update" -> {
                bgApp.fetchState()
                bgApp.refreshState()
            }
            "set-notification-fix" -> {
                // debugging
                val value = extras.getInt("VALUE", 0)
                // Example: VALUE 1 gives false. VALUE 0, or a missing VALUE, gives true.
                ignoreSdk29NotificationHack = value != 1
                debugLog("Setting notification fix: $value")
            }
            "CRASH" -> {
                debugLog("in BgService, forcing crash")
                // Dev catcher
                val crashHandler = Handler(context.mainLooper)
                // Thrown on the main looper 2000 ms later, outside this coroutine, so it ends the
                // process instead of being caught here.
                val runnable = Runnable {
                    debugLog("in BgService, forced crash!")
                    throw RuntimeException("Forced crash")
                }

                crashHandler.postDelayed(runnable, 2000)

            }
            "request-wakelock" -> {
                requestWakeLock()
            }
            "release-wakelock" -> {
                releaseWakeLock()
            }
            "time-patch-action" -> {
                handleTimePatch(extras)
            }
            "persistent-alert-triggered" -> {
                // The worker handler was built in setupPersistentAlerts during startup, and the
                // bundle is passed through unchanged.
                mPersistentAlertWorkerHandler.handleBundle(context, extras)
            }
            "testing-force-stop-service" -> {
                debugLog("testing: Force stop service")
                // Tears down without calling stopSelf, so the next start command runs
                // serviceStartup again on this controller.
                simulateStopService()
            }
            "show-custom-notification" -> {
                showCustomNotification()
            }
        }
    }

    /**
     * PAYLOAD and REQUEST_TOKEN are both required, and a PAYLOAD that is not a JSON object makes
     * JSONObject throw. The result goes back under the same request token, as "ok" when
     * TimePatchHandler.parse returns true and "error" otherwise.
     */
    private suspend fun handleTimePatch(extras: Bundle) {
        val payload = extras.getString("PAYLOAD")!!

        val requestToken = extras.getString("REQUEST_TOKEN")!!

        val data = JSONObject(payload)

        val timerDataController = TimerActionHandler.getController(context)
        val handler = TimePatchHandler(timerDataController)
        val saved = handler.parse(data)

        val emitter = BgServiceCaller(context)
        emitter.emitRequestTokenResult(requestToken, if (saved) "ok" else "error", null)
    }

    /**
     * Posted under notificationId + 1 so it sits beside the main notification without replacing
     * it. The same RemoteViews is used for both the collapsed and expanded layouts.
     */
    private fun showCustomNotification() {
        val layout = R.layout.timer_notification

        val iconID = getIconResourceId(context)
        val name = delegate.getServicePackageName()
        val contentView = RemoteViews(name, layout)

        val builder = NotificationCompat.Builder(context, channelId)
            .setContentTitle("Focusmeter")
            .setSmallIcon(iconID)
            .setShowWhen(false)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setCustomContentView(contentView)
            .setCustomBigContentView(contentView)

        val nm = NotificationManagerCompat.from(context)
        nm.notify(notificationId + 1, builder.build())
    }

    /**
     * State is fetched and refreshed on every call. The tick, wake lock and call listener start
     * only when the tick is off, so repeated enable commands do not create extra wake locks.
     */
    private suspend fun enableTick() {
        bgApp.fetchState()
        bgApp.refreshState()
        if (!tickRunnable.getTickEnabled()) {
            tickRunnable.enableTick()
            requestWakeLock()
            phoneStateListener!!.startListening()
        }
    }

    /**
     * Safe to call repeatedly: the wake lock is released only if it is held, and the listener null
     * check allows calls before the listener exists.
     */
    private fun disableTick() {

        tickRunnable.disableTick()
        releaseWakeLock()

        if (phoneStateListener != null) {
            phoneStateListener!!.stopListening()
        }
    }

    /**
     * Releases the lock held before, then creates a new partial wake lock and keeps it in
     * mainWakeLock. ON_AFTER_RELEASE affects the screen timeout when the lock is released.
     */
    private fun requestWakeLock() {
        releaseWakeLock()
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager

        mainWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK or PowerManager.ON_AFTER_RELEASE, WakeLockTag)
        mainWakeLock!!.acquire()
        debugLog("Acquired wakelock")
    }

    /**
     * Does nothing when no lock was ever created or it has already been released.
     */
    private fun releaseWakeLock() {
        if (mainWakeLock != null && mainWakeLock!!.isHeld) {
            mainWakeLock!!.release()

            debugLog("Released wakelock")
        }
    }

    /**
     * Posts the placeholder as type 1, on the normal channel and ID, and makes it the foreground
     * notification.
     */
    private fun setupForegroundService() {
        showPreNotification(context, mDefaultLoadingText, 1)
    }

    /**
     * TITLE and BODY must be present, because of the !! checks. A missing NOTIFICATION_TYPE reads
     * as 0, which updateNotificationCore handles in neither branch, so nothing is posted. The
     * title and message are also kept in mTitle and mMessage.
     */
    private fun updateNotification(notificationValues: Bundle, context: Context) {
        // Update as the default
        mTitle = notificationValues.getString("TITLE")!!
        mMessage = notificationValues.getString("BODY")!!

        val notificationType = notificationValues.getInt("NOTIFICATION_TYPE")

        val mainColor = notificationValues.getString("ICON_COLOR")

        val actionsJson = notificationValues.getString("NOTIFICATION_ACTIONS")
        updateNotificationCore(mTitle, mMessage, notificationType, mainColor, actionsJson, context)
    }

    /**
     * Example: while the popup is showing, isNormalNotificationDisplayed is false, so type 2 sends
     * the message to popupNotificationId on the popup channel.
     */
    private fun updateNotificationShutdown(context: Context, shutdownMessage: String) {

        showPreNotification(context, shutdownMessage, if (isNormalNotificationDisplayed) 1 else 2)
    }

    /**
     * Types other than 1 and 2 keep the normal ID and channel set as defaults above. The
     * notification is both posted and made foreground under the chosen ID.
     */
    private fun showPreNotification(context: Context, message: String, notificationType: Int) {
        var usingID = notificationId
        var usingChannelId = channelId

        when (notificationType) {
            1 -> {
                usingID = notificationId
                usingChannelId = channelId
            }
            2 -> {
                usingID = popupNotificationId
                usingChannelId = popupChannelId
            }
            else -> {

            }
        }
        // Just for updating text

        mBuilderPre = getSimpleNotificationBuilder(context, usingChannelId).setContentTitle(message)

        // 26 is Android O, where notification color is first applied here.
        if (Build.VERSION.SDK_INT >= 26) {
            mBuilderPre.setColor(NotificationHelpers.getColor("mainGreen"))
        }

        val nm = NotificationManagerCompat.from(context)
        val notification = mBuilderPre.build()
        nm.notify(usingID, notification)
        delegate.callServiceMethodStartForeground(usingID, notification)
    }

    /**
     * Persistent alerts are set up before the builders, and the builders before the runner starts.
     * The runner's fullRefreshState runs only after its handlers are attached, so the refresh can
     * already drive notification updates.
     */
    private suspend fun setupBgApp() {
        debugLog("Setup bg app")

        val appSetup = RunnerFactory.getBgAppInfo(context)

        val mode = appSetup.getRunnerType()
        // Stored in the field so later updates branch on it. Only 1 and 2 assign builders, and
        // with any other value the prepareBuilder call below finds mBuilder uninitialized.
        notificationDisplayVersion = appSetup.getNotificationDisplayVersion()
        val userSettings = UserSettingsService.getInstance(this.context)

        val bringToForegroundOnCompleted = userSettings.getTimerBringToForegroundOnComplete()
        // Persistent alerts use popupNotificationId + 1 so they never replace the popup itself.
        setupPersistentAlerts(notificationDisplayVersion, popupNotificationId + 1, bringToForegroundOnCompleted)

        if (notificationDisplayVersion == 1) {
            mBuilder = TimerDefaultSystemNotification()
            mBuilderPopup = TimerDefaultSystemNotification()
        }else if (notificationDisplayVersion == 2) {
            mBuilder = CustomTimerSystemNotification()
            mBuilderPopup = CustomCompletedSystemNotification()
        }

        mBuilder.prepareBuilder(context, channelId, openAppPendingIntent, false)

        mBuilderPopup.prepareBuilder(context, popupChannelId, openAppPendingIntent, true)
        // Marks the popup as an alarm-category notification. updateNotificationCore sets this
        // again each time it re-prepares the popup.
        mBuilderPopup.setCategory(NotificationCompat.CATEGORY_ALARM)

        debugLog("Starting bg app runner - $mode, notification system: $notificationDisplayVersion")
        val runnerResult = RunnerFactory.getRunner(mode)

        // When getRunner returns null, bgApp keeps any runner from an earlier startup of this
        // controller.
        if (runnerResult != null) {
            bgApp = runnerResult
        }

        bgApp.setAppInForeground(appInForeground)

        // mLogHelper is non-null here because serviceStartup assigned it before calling
        // setupBgApp.
        bgApp.setup(context, mLogHelper!!.getCrashlytics(), BgServiceCaller(context))
        bgApp.setHandlers(SetupBgAppEventHandlers(this))

        //Reset state
        isPopupNotificationDisplayed = false
        // The controller can be started again after prepareStopService, so the state for display,
        // actions, call and debounce is reset before the first refresh.
        isNormalNotificationDisplayed = false
        currentNotificationActions = ""
        popupCurrentNotificationActions = ""
        mIsInCallIdleState = false
        lastNotificationActionTime = 0

        bgApp.fullRefreshState()

        // Only stop if no session is running
        val activeSessionService = ActiveSessionService(RNAsyncStorage.getInstance(context))
        val activeSession = activeSessionService.getActiveSession2()

        // Any state other than 2 counts as no running session. Only the flag is set here, and
        // startServiceIfNotStarted performs the stop after startup.
        if (activeSession.state != 2) {
            debugLog("No running session/flow found on startup")
            stopRequestedDuringStartup = true
        }
    }

    /**
     * The alert service and the trigger actions receive the same notification ID, popup channel,
     * display version and bring-to-foreground flag. The worker handler shares its stored alert
     * state through RNAsyncStorage.
     */
    private fun setupPersistentAlerts(notificationDisplayVersion : Int, persistentNotificationId : Int, bringToForeground : Boolean = false) {
        mPersistentAlertService = mPersistentAlertsFactory.alertService(this.context, popupChannelId, channelId, persistentNotificationId, notificationDisplayVersion, bringToForeground)

        val base = BgServiceCaller(context)
        val store = RNAsyncStorage.getInstance(context)


        val actions = PersistentAlertActions(context, popupChannelId, persistentNotificationId, notificationDisplayVersion, bringToForeground)

        val persistentAlertTrigger = PersistentAlertTriggerAction(base, actions)
        val alertsState = PersistentAlertsState(store)
        mPersistentAlertWorkerHandler = mPersistentAlertsFactory.workerHandler(alertsState, persistentAlertTrigger)
    }

    /**
     * The entry point for runner-driven updates, synchronized on this controller so concurrent
     * updates do not interleave builder changes. Version 1 turns the payload into a title and
     * message and reuses updateNotificationCore. Version 2 fills the custom builders from the
     * payload.
     */
    @Synchronized
    fun updateNotificationCore2(payload: NotificationPayload2, notificationType: Int, context: Context) {

        if (!notificationTransformer.canUpdateNotification()) {
            return
        }

        val nm = NotificationManagerCompat.from(context)
        if (notificationDisplayVersion == 1) {
            if (notificationType == 2) {
                // On completion with bring-to-foreground enabled, it sets the full-screen intent,
                // wakes the screen and asks the app to navigate to the timer screen.
                if (payload.getMUserSettingsValues().getTimerBringToForegroundOnComplete()) {
                    if (openAppPendingIntent != null) {
                        // fullScreenIntent
                        mBuilderPopup.setFullScreenIntent(openAppPendingIntent!!)
                    }

                    requestScreenWake()

                    Helpers.emitNavigateTimerScreen(context)
                }
            }
            updateNotificationV1(payload, notificationType, context)

        }else if (notificationDisplayVersion == 2) {
            if (notificationType == 1) {
                val builder = mBuilder as CustomTimerSystemNotification

                // If filling the custom view fails, the exception is recorded and the notification
                // is still built and shown with the builder's previous contents.
                try {
                    builder.updateNotification(payload, context)
                }catch (ex : Exception) {
                    mLogHelper!!.getCrashlytics().recordException(ex)
                }

                val notification = builder.build()

                try {
                    // In version 2 the normal notification is shown only through startForeground,
                    // with no separate notify. On failure, the number of actions is recorded as a
                    // crash key to go with the exception.
                    delegate.callServiceMethodStartForeground(notificationId, notification)

                    isNormalNotificationDisplayed = true
                    if (isPopupNotificationDisplayed) {
                        nm.cancel(popupNotificationId)
                        isPopupNotificationDisplayed = false
                    }
                }catch (exception : Exception) {
                    if (notification.actions != null) {
                        mLogHelper!!.getCrashlytics().setCustomKey("customNotificationActions", notification.actions.size)
                    }else {
                        mLogHelper!!.getCrashlytics().setCustomKey("customNotificationActions", "[null]")
                    }

                    mLogHelper!!.getCrashlytics().recordException(exception)
                }

            }else if (notificationType == 2) {
                val builder = mBuilderPopup as CustomCompletedSystemNotification
                // Sets the popup's time to now on every completion update.
                builder.setWhen(System.currentTimeMillis())

                if (payload.getMUserSettingsValues().getTimerBringToForegroundOnComplete()) {
                    if (openAppPendingIntent != null) {
                        // fullScreenIntent
                        mBuilderPopup.setFullScreenIntent(openAppPendingIntent!!)
                    }

                    requestScreenWake()
                    Helpers.emitNavigateTimerScreen(context)
                }

                builder.updateNotification(payload, context)

                val notification = builder.build()
                delegate.callServiceMethodStartForeground(popupNotificationId, notification)

                isPopupNotificationDisplayed = true
                if (isNormalNotificationDisplayed) {
                    nm.cancel(notificationId)
                    isNormalNotificationDisplayed = false
                }
            }
        }
    }

    /**
     * A session in transition reports the time left before the next timer starts. Otherwise the
     * current session's elapsed time is used, and a completed session has its actions swapped.
     * Both paths end in updateNotificationCore with the same notification type.
     */
    private fun updateNotificationV1(notificationPayload: NotificationPayload2, notificationType: Int, context: Context) {

        val session = ActiveSession.ParseString(notificationPayload.getMSessionJson())
        var sessionInfo: NotificationHelpers.NotificationPayload

        if (session.inTransition) {
            val notificationElapsedTime = ElapsedTimeInfo.getTransitionElapsedTime(session)
            // toInt drops any fractional part of timeLeft.
            val timeLeftUntilStart = notificationElapsedTime.timeLeft.toInt()
            val nextSessionDuration = session.transitionNextTimerDuration
            val nextSessionType = session.transitionNextTimerType

            sessionInfo = NotificationHelpers.GetTransitionNotificationInfo(timeLeftUntilStart, nextSessionType, nextSessionDuration, session.sessionTags, notificationPayload.getMUserSettingsValues())
        }else {
            val notificationElapsedTime = ElapsedTimeInfo.getSessionElapsedTime(session)

            sessionInfo = NotificationHelpers.GetSessionNotificationInfo(session, notificationElapsedTime, notificationPayload.getMUserSettingsValues())

            // Completed session
            if (session.state == 5) {
                sessionInfo = NotificationHelpers.SwapCompletedNotificationActions(sessionInfo, session)
            }
        }

        val actionsJson = sessionInfo.notificationActions.toString()

        updateNotificationCore(sessionInfo.title, sessionInfo.message, notificationType, sessionInfo.sessionIconColor, actionsJson, context)
    }

    /**
     * A null title becomes "Loading..." and a null message becomes an empty string, and both then
     * pass through notificationTransformer. Type 1 re-prepares its builder only when the actions
     * string changed, while type 2 re-prepares on every call. Other types post nothing.
     */
    private fun updateNotificationCore(_title: String?, _message: String?, notificationType: Int, iconColorName: String?, notificationActions: String?, context: Context) {
        if (!notificationTransformer.canUpdateNotification()) {
            return
        }

        val mainColor = NotificationHelpers.getColor(iconColorName)

        val nm = NotificationManagerCompat.from(context)

        val workingTitle = _title ?: mDefaultLoadingText
        val workingMessage = _message ?: ""

        val title = notificationTransformer.parseTitle(workingTitle)
        val textMessage = notificationTransformer.parseMessage(workingMessage)

        when (notificationType) {
            1 -> {
                if (currentNotificationActions != notificationActions) {
                    mBuilder.prepareBuilder(this.context, channelId, openAppPendingIntent, false)
                    NotificationHelpers.applyNotificationActions(this.context, notificationActions, notificationTransformer, mBuilder)
                    currentNotificationActions = notificationActions
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mBuilder.setColor(mainColor)
                }

                mBuilder.setMainText(title)
                mBuilder.setSubText(textMessage)

                val notification = mBuilder.build()
                // It is posted with notify and then made foreground under the same ID, so the two
                // calls update a single notification.
                nm.notify(notificationId, notification)
                isNormalNotificationDisplayed = true

                delegate.callServiceMethodStartForeground(notificationId, notification)

                if (isPopupNotificationDisplayed) {
                    nm.cancel(popupNotificationId)
                    isPopupNotificationDisplayed = false
                }

            }
            2 -> {
                debugLog("popup notification")

                debugLog("creating new popup notification")
                // Unlike type 1, the popup is rebuilt on every call, so its actions are reapplied
                // even when they are unchanged.
                mBuilderPopup.prepareBuilder(this.context, popupChannelId, openAppPendingIntent, true)
                mBuilderPopup.setCategory(NotificationCompat.CATEGORY_ALARM)
                NotificationHelpers.applyNotificationActions(this.context, notificationActions, notificationTransformer, mBuilderPopup)

                popupCurrentNotificationActions = notificationActions
                debugLog("Updating popup notification actions")

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mBuilderPopup.setColor(mainColor)
                }

                mBuilderPopup.setMainText(title)
                mBuilderPopup.setSubText(textMessage)

                // Every popup update gets the current time as its timestamp.
                mBuilderPopup.setWhen(System.currentTimeMillis())
                val notification = mBuilderPopup.build()
                nm.notify(popupNotificationId, notification)
                isPopupNotificationDisplayed = true
                delegate.callServiceMethodStartForeground(popupNotificationId, notification)
                if (isNormalNotificationDisplayed) {
                    nm.cancel(notificationId)
                    isNormalNotificationDisplayed = false
                }
            }
        }
    }

    /**
     * Read by updateNotificationCore2. It keeps the default of 1 until setupBgApp assigns the
     * value from RunnerFactory.
     */
    private var notificationDisplayVersion = 1

    private fun requestScreenWake() {
        // Uses the full wake lock tag, which is separate from the partial lock held by
        // mainWakeLock.
        Helpers.requestScreenWake(this.context, FullWakeLockTag)
        debugLog("Acquired full wakelock")
    }

    /**
     * The ID is generated once and saved with commit, which writes synchronously, so every later
     * startup reads back the same ID. The NO_INSTANCEID sentinel is what marks the ID as missing.
     */
    private fun checkAppInstanceID(): String {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.context)
        var appInstanceID = sharedPrefs.getString(APP_INSTANCEID, NO_INSTANCEID)
        if (appInstanceID == NO_INSTANCEID) {
            val editor = sharedPrefs.edit()
            appInstanceID = UUID.randomUUID().toString()
            editor.putString(APP_INSTANCEID, appInstanceID)
            editor.commit()
        }

        this.appInstanceID = appInstanceID
        debugLog("Loading instance ID: $appInstanceID")
        return this.appInstanceID!!
    }

    /**
     * Clearing both action caches makes the refresh below reapply the notification actions instead
     * of reusing the cached builder state.
     */
    @Suppress("unused")
    suspend fun invalidateNotification() {
        // Reset so the notification actions get reapplied on the next update
        currentNotificationActions = ""
        popupCurrentNotificationActions = ""
        bgApp.fetchState()
        bgApp.refreshState()
    }

    // Save command for replay after service fully started
    private fun savePendingCommand(intent: Intent) {
        // Saves the whole intent. The type is read back only for logging, and an intent without
        // extras is still saved.
        PendingCommandsHelper.save(context, intent)
        val extras = intent.extras

        if (extras != null) {
            val commandType = extras.getString("TYPE")
            if (commandType != null) {
                logger.info("Saved pending command: $commandType")
            }
        }
    }

    // Replay any pending commands that were received before service was fully started
    private suspend fun replayPendingCommandsIfExist() {
        // Passes PENDING_COMMAND_MAX_AGE_MS, which is 10 000 ms, as the age limit for the saved
        // commands.
        val commands = PendingCommandsHelper.loadAndClear(context, PENDING_COMMAND_MAX_AGE_MS)

        // Replay each command
        for (command in commands) {
            logger.info("Replaying pending command: ${command.commandType}")
            // Replayed commands skip onStartCommand's crash-log keys and timing log and go
            // straight to dispatch.
            parseCommandType(command.commandType, command.bundle)
        }
    }

    /**
     * The value is always cached, but it reaches the runner only once bgApp is initialized.
     * Otherwise setupBgApp passes the cached value later.
     */
    fun setAppForegroundState(value: Boolean) {
        this.appInForeground = value

        if (this::bgApp .isInitialized) {
            bgApp.setAppInForeground(value)
            bgApp.onAppForegroundChanged(value)
        }

        logger.debug("setAppForegroundState $value")
    }

    // For prestartup
    private var mLogHelper: LogHelper? = null
    /**
     * Holds messages logged before serviceStartup creates mLogHelper. applyPendingDebugLog flushes
     * it.
     */
    private val pendingDebugLog: MutableList<String> = ArrayList()

    /**
     * Every message always goes to the slf4j logger. It goes to the log helper, with last-message
     * keys, only after startup has created it, and is buffered before that.
     */
    private fun debugLog(value: String) {
        if (mLogHelper != null) {
            mLogHelper!!.log(TAG, value)
            mLogHelper!!.setKey("lastLogMessage", value)
            mLogHelper!!.setKey("lastLogMessageTime", Helpers.dateToISOString(Date()))
        } else {
            pendingDebugLog.add(value)
        }

        logger.info(value)
    }

    /**
     * Keys set before mLogHelper exists are dropped, not buffered.
     */
    private fun setCrashLogKey(keyName: String, keyValue: String?) {
        if (mLogHelper != null) {
            mLogHelper?.setKey(keyName, keyValue)
        }
    }

    /**
     * Flushes buffered messages in their original order and then clears the buffer, so no message
     * is written twice.
     */
    private fun applyPendingDebugLog() {
        // Only if Crashlytics available
        if (mLogHelper != null) {
            for (i in pendingDebugLog.indices) {
                mLogHelper!!.log(TAG, pendingDebugLog[i])
            }

            pendingDebugLog.clear()
        }
    }

    companion object {
        /**
         * The age limit passed to PendingCommandsHelper.loadAndClear when replaying.
         */
        private const val PENDING_COMMAND_MAX_AGE_MS = 10000L

        /**
         * The tick period in milliseconds, given to TickRunnable in serviceStartup.
         */
        const val tickInterval = 1000L
        var TAG: String = "BgServiceController"

        /**
         * The partial wake lock tag used by requestWakeLock. FullWakeLockTag below is used for
         * screen wakes.
         */
        var WakeLockTag: String = "Focusmeter.WakeLock.1"

        var FullWakeLockTag: String = "Focusmeter.WakeLock.2"

        private fun getSimpleNotificationBuilder(context: Context, channelId: String): NotificationCompat.Builder {
            val iconResourceId = getIconResourceId(context)

            // VISIBILITY_PUBLIC shows the placeholder and shutdown text in full on the lock
            // screen.
            return NotificationCompat.Builder(context, channelId).setSmallIcon(iconResourceId).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        }

        /**
         * getIdentifier returns 0 when no resource matches. The lookup tries the drawable
         * ic_notification, then the mipmap ic_launcher, and finally falls back to a system icon,
         * so the result is never 0.
         */
        fun getIconResourceId(context: Context): Int {
            // allows custom notification icon
            val res = context.resources
            val pkgName = context.packageName
            var resolvedIcon = res.getIdentifier("ic_notification", "drawable", pkgName)

            if (resolvedIcon == 0) {
                resolvedIcon = res.getIdentifier("ic_launcher", "mipmap", pkgName)
                if (resolvedIcon == 0) {
                    // fall back to a system icon
                    resolvedIcon = android.R.drawable.ic_dialog_info
                }
            }

            return resolvedIcon
        }
    }
    /**
     * The preference key under which checkAppInstanceID stores the generated instance ID.
     */
    private val APP_INSTANCEID = "APP_INSTANCEID"

    private val NO_INSTANCEID = "NO_INSTANCEID"
}
