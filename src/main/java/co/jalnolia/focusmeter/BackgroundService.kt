/*
 * Runs the controller behind a foreground service. Start intents are queued on an unlimited
 * channel and handled one at a time under a mutex. The first intent that arrives while stopped
 * triggers a one-time start: logging, notification channels, a 1-second tick, a phone call monitor
 * and a BgApp are set up, then persisted pending commands are replayed. If no session is running
 * after that, the controller shuts down again and asks the delegate to stop the service. Each
 * later intent is dispatched by its TYPE extra. A main notification and a popup notification both
 * go through startForeground, and posting one cancels the other.
 */
package co.jalnolia.focusmeter

import app.alerts.PersistentAlertFactory
import app.alerts.PersistentAlertHandler
import app.alerts.PersistentAlertNotification
import app.alerts.PersistentAlertTrigger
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
import android.os.SystemClock
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.focus.session.BgApp
import bgapp.BgAppFactory
import co.jalnolia.focusmeter.overlay.FloatingTimerOverlay
import app.session.AppHelpers
import app.session.AsyncStorageAccessor
import common.FeatureFlags
import app.session.TimepointState
import app.session.TimerActionHandler as SessionActions
import app.session.TimerNotifications
import app.session.TimerSession
import java.util.Date
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import androidx.preference.PreferenceManager
import notification.EndedSystemNotification
import notification.NotificationBase
import notification.NotificationBuilder
import notification.Payload
import notification.TimerSystemNotification
import org.json.JSONObject
import app.timer.session.ActiveSessionStore
import app.timer.session.BgServiceCaller
import app.timer.session.TimerSettings

/**
 * Keeps all service state for one service instance. The delegate receives the startForeground,
 * stopForeground and stopSelf calls. handleCommand, initialize and createBgApp are open, so
 * subclasses can override them.
 */
open class BackgroundService(
    private val context: Context,
    private val delegate: ServiceDelegate
) {
  private val logger = LoggerFactory.createLogger(LOG_TAG)
  /**
   * Holds the action JSON last applied to the main builder, so unchanged actions are not rebuilt.
   * setupBgApp resets it to "" on every start.
   */
  private var lastActions: String? = ""
  private var lastPopupActions: String? = ""
  private val initialTitle: String = "Loading..."
  private var title: String = initialTitle
  private var body: String = "..."
  /**
   * Used only as the request code of the content PendingIntent built in initialize.
   */
  private var notificationIdBase: Int = 1
  /**
   * Both notification ids stay 0 until initNotificationChannels copies them from
   * NotificationChannelHelper.
   */
  private var channelNotificationId: Int = 0
  private var popupNotificationId: Int = 0
  /**
   * An initialized channelId also marks the channels as created. initNotificationChannels and
   * startForegroundImmediately both check it.
   */
  private lateinit var channelId: String
  private lateinit var popupChannelId: String
  /**
   * Cleared when a "set-notification-fix" command carries VALUE 1, and set for any other value. It
   * is only read by the shutdown log line.
   */
  private var notificationFix: Boolean = true
  lateinit var persistentAlertService: PersistentAlertService
  private val notificationTextFormatter: NotificationTransformer = NotificationTransformer()
  private val notificationFactory = PersistentAlertFactory()
  private lateinit var logHelper: LogHelper
  private val pendingLogMessages: ArrayList<String> = ArrayList()
  private lateinit var persistentAlertWorkerHandler: PersistentAlertHandler
  /**
   * mainShown and popupShown record which of the two notification slots is posted. Posting one
   * slot cancels the other and flips both flags.
   */
  private var mainShown: Boolean = false
  private var popupShown: Boolean = false
  /**
   * Set during shutdown and cleared at the next ensureStarted. While it is set, ticks skip the
   * refresh and overrun counting.
   */
  private var stopping: Boolean = false
  private var started: Boolean = false
  /**
   * Set by setupBgApp when startup finds no running session. ensureStarted reads it after
   * replaying pending commands.
   */
  private var stopAfterStart: Boolean = false
  /**
   * Takes the value 1 or 2 from the BgApp config. It selects the builder classes and the branch
   * used in showPayloadNotification.
   */
  private var notificationSystem: Int = 1
  /**
   * Serializes command handling, tick refreshes and foreground-state changes. shutdown swaps in a
   * fresh instance, so anything still holding the old lock releases the old instance.
   */
  private var mutex: Mutex = Mutex()
  /**
   * Runs tick refreshes and foreground-state updates. disableTick and shutdown cancel its
   * children, but the scope itself is never cancelled here.
   */
  private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  /**
   * UNLIMITED capacity means trySend fails only once the channel is closed by destroy.
   */
  private val commandChannel: Channel<Intent?> = Channel(Channel.UNLIMITED)
  private val commandScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  private var contentIntent: PendingIntent? = null
  private var callStateMonitor: PhoneCallMonitor? = null
  lateinit var bgApp: BgApp
  private var bgAppName: String = ""
  private var startedForeground: Boolean = false
  private var appForeground: Boolean = false
  lateinit var tickRunnable: TickRunnable
  private lateinit var stopTimeoutHandler: Handler
  /**
   * Returns seconds since boot. It stamps wake lock acquisitions and measures their age in
   * rearmWakeLockIfNeeded.
   */
  private var elapsedSecondsProvider: () -> Long = { elapsedRealtimeSeconds() }
  private var callState: Boolean = false
  private var wakeLock: PowerManager.WakeLock? = null
  /**
   * Time of the last accepted notification action, used for the 300 ms tap filter.
   */
  private var lastActionMillis: Long = 0L
  /**
   * These counters increase in the tick. recordTickOverrun and recordRearmFailure compare them
   * with the lastPersisted baselines to know how much is still unsaved.
   */
  var tickOverrunCount: Long = 0L
  private var lastPersistedTickOverruns: Long = 0L
  private var wakeLockAcquiredAt: Long = 0L
  /**
   * A value of 0 means no timed wake lock is active. rearmWakeLockIfNeeded then does nothing.
   */
  private var wakeLockTimeoutSecs: Long = 0L
  var rearmFailureCount: Long = 0L
  private var lastPersistedRearmFailures: Long = 0L
  private lateinit var notificationBuilder: NotificationBuilder
  private lateinit var popupNotificationBuilder: NotificationBuilder
  private lateinit var preNotificationBuilder: NotificationCompat.Builder
  private lateinit var notificationChannelHelper: NotificationChannelHelper
  private var instanceId: String? = null

  /**
   * Stops ticking without stopping the service. It pauses the tick, cancels in-flight refresh and
   * foreground coroutines, releases the partial wake lock and stops call listening.
   */
  fun disableTick() {
    tickRunnable.pause()
    scope.coroutineContext.cancelChildren()
    releaseWakeLock()
    callStateMonitor?.stopListening()
  }

  /**
   * Null intents are queued too. handleStartCommand treats a null intent as a bare start.
   */
  fun enqueueCommand(intent: Intent?) {
    // Commands that cannot be queued are persisted and replayed on the next start
    if (!commandChannel.trySend(intent).isSuccess && intent != null) {
      savePendingCommand(intent)
    }
  }

  /**
   * The restore and refresh run on every call. The tick start, wake lock and call listening happen
   * only when the tick is not already running, so repeated enable commands do not stack them.
   */
  suspend fun enableTick() {
    bgApp.restoreSession()
    bgApp.refreshRemoteData()
    if (!tickRunnable.isRunning()) {
      tickRunnable.start()
      acquireWakeLock()
      callStateMonitor!!.startListening()
    }
  }

  /**
   * Creates the channels before any command is handled, so startForegroundImmediately can post
   * early. Each call launches one more consumer of commandChannel.
   */
  fun prepare() {
    initNotificationChannels()
    launchCommandLoop()
  }

  /**
   * After shutdown the channel is closed. From then on, enqueueCommand can no longer queue, and it
   * persists any non-null intent instead.
   */
  suspend fun destroy() {
    shutdown()
    commandChannel.close()
    commandScope.cancel()
  }

  /**
   * Every path returns START_STICKY, including a start that fails on a locked database.
   */
  suspend fun handleStartCommand(intent: Intent?): Int {
    // A command that arrives while the service is down is replayed with the pending ones during
    // start, before the service decides whether a running session keeps it up.
    val starting = !started && intent != null
    if (starting) {
      savePendingCommand(intent!!)
    }
    try {
      // Returns at once when already started. Otherwise it runs the full initialize and replay
      // sequence.
      ensureStarted()
    } catch (e: SQLiteDatabaseLockedException) {
      logger.error("Database locked during service start", e)
      if (intent != null) {
        logger.info("command saved, will replay on next start")
        savePendingCommand(intent)
      }
      return Service.START_STICKY
    }
    logDiagnostic("command: $intent")
    var handled = starting
    // Covers commands that arrive after start. Only intents with extras are dispatched.
    if (intent != null && started && !starting) {
      logDiagnostic("intent uri: ${intent.toUri(0)}")
      val extras = intent.extras
      if (extras != null) {
        // Extras without a TYPE throw here. launchCommandLoop catches the exception and logs it.
        val intentType = extras.getString("TYPE")!!
        logDiagnosticValue("lastCommandIntentType", intentType)
        logDiagnosticValue("lastCommandIntentUri", intent.toUri(0))
        // Frequent "update" commands are left out of this per-type log line.
        if (intentType != "update") {
          logDiagnostic("Service intent: $intentType")
        }
        val startTime = System.currentTimeMillis()
        handleCommand(intentType, extras)
        logDiagnostic("Done parsing command ($intentType) - ${System.currentTimeMillis() - startTime} ms")
        handled = true
      }
      logDiagnosticValue("lastCommandIntent", intent.toString())
    } else if (intent != null && !started && !starting) {
      savePendingCommand(intent)
      logDiagnostic("Service not fully started, saving pending command from intent")
    }
    // Reached for a null intent, or for an intent without extras on a started service.
    if (!handled) {
      logDiagnostic("No valid intent provided")
    }
    return Service.START_STICKY
  }

  /**
   * Dispatches one command by type. Unknown types are ignored. replayPendingCommands also calls
   * this, so replayed commands skip the extras logging done in handleStartCommand.
   */
  open suspend fun handleCommand(intentType: String, intentBundle: Bundle) {
    when (intentType) {
      "start-and-enable-tick" -> enableTick()
      "hide-notification" -> {
        // Cancels both slots but leaves mainShown and popupShown unchanged.
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.cancel(channelNotificationId)
        notificationManager.cancel(popupNotificationId)
        logDiagnostic("hide notification")
      }

      "release-wakelock" -> releaseWakeLock()
      "enable-tick" -> enableTick()
      "testing-force-stop-service" -> {
        logDiagnostic("testing: Force stop service")
        stopForTesting()
      }

      "disable-tick" -> disableTick()
      "update" -> if (started) {
        handleUpdateBundle(intentBundle, context)
      }

      "set-notification-fix" -> {
        // A missing VALUE reads as 0, which leaves the fix enabled.
        val value = intentBundle.getInt("VALUE", 0)
        notificationFix = value != 1
        logDiagnostic("Setting notification fix: $value")
      }

      "notification-action" -> {
        val actionType = intentBundle.getString("ACTION_TYPE", null)
        logDiagnostic("Notification action: $actionType")
        // Ignore repeated taps within 300 ms
        val sinceLastAction = System.currentTimeMillis() - lastActionMillis
        // lastActionMillis advances only on accepted taps. Taps at 1000, 1200 and 1400 ms: the tap
        // at 1200 is 200 ms after 1000 and is dropped. The tap at 1400 is 400 ms after 1000 and is
        // accepted.
        if (actionType != null && sinceLastAction > 300L) {
          bgApp.onAction(context, actionType)
          lastActionMillis = System.currentTimeMillis()
        }
        logDiagnosticValue("lastNotificationAction", actionType)
        logDiagnosticValue("lastNotificationActionTime", AppHelpers.formatUtcIso(Date()))
      }

      "request-update-completed-notification" -> bgApp.syncUsage()
      "report-event" -> logDiagnostic("report: ${intentBundle.getString("VALUE")}")
      "stop-service", "clean-up-service", "close-service" -> {
        disableTick()
        // Each of the three stop types maps to a non-empty message. The stop notification is
        // therefore shown and stopSelf is delayed 300 ms. The 10 ms default applies only to an
        // empty message.
        var delayMillis = 10L
        val message = when (intentType) {
          "stop-service" -> "Focusmeter is stopping"
          "clean-up-service" -> "Focusmeter is cleaning up"
          "close-service" -> "Focusmeter is closing"
          else -> ""
        }
        if (message.isNotEmpty()) {
          showStopNotification(context, message)
          delayMillis = 300L
        }
        // The delay lets the stop notification post before the delegate stops the service.
        stopTimeoutHandler.postDelayed({ stopDelegate() }, delayMillis)
        logDiagnostic("stop service called")
      }

      "CRASH" -> {
        logDiagnostic("in BgService, forcing crash")
        // The exception is thrown 2 s later from the main looper, outside the command loop's catch
        // block.
        Handler(context.mainLooper).postDelayed({ forceCrash() }, 2000L)
      }

      "request-screen-wake" -> acquireFullWakeLock()
      "persistent-alert-triggered" -> persistentAlertWorkerHandler.handleAlertRequest(context, intentBundle)
      "show-custom-notification" -> showCustomNotification()
      "request-update" -> {
        bgApp.restoreSession()
        bgApp.refreshRemoteData()
      }

      "set-call-state" -> {
        callState = intentBundle.getInt("CALL_STATE", 0) != 0
        bgApp.setCallState(callState)
        logDiagnostic("debug: setting call state to: $callState")
      }

      "time-patch-action" -> handleTimePatch(intentBundle)
      "request-enable-dnd" -> DoNotDisturbHelper(context).enableDnd()
      "request-wakelock" -> acquireWakeLock()
      "request-disable-dnd" -> DoNotDisturbHelper(context).applyDndPolicy(
          TimerSettings.create(context),
          intentBundle.getInt("SESSION_TYPE")
      )
    }
  }

  /**
   * Applies a JSON action and reports "ok" or "error" back under the caller's REQUEST_TOKEN. A
   * missing PAYLOAD or token, or invalid JSON, throws before any result is sent.
   */
  private suspend fun handleTimePatch(bundle: Bundle) {
    val payload = bundle.getString("PAYLOAD")!!
    val requestToken = bundle.getString("REQUEST_TOKEN")!!
    val payloadJson = JSONObject(payload)
    val repository = SessionActions.create(context)
    // The imported app.session class is aliased as SessionActions. The unqualified
    // TimerActionHandler here therefore resolves to a class in this package, not the imported one.
    val success = TimerActionHandler(repository).handleAction(payloadJson)
    BgServiceCaller(context).sendRequestTokenResult(requestToken, if (success) "ok" else "error", null)
  }

  private fun forceCrash() {
    logDiagnostic("in BgService, forced crash!")
    throw RuntimeException("Forced crash")
  }

  private fun stopDelegate() {
    delegate.callServiceMethodStopSelf()
  }

  private fun acquireFullWakeLock() {
    // Takes a screen wake lock through AppHelpers under FULL_WAKE_LOCK_TAG. It is separate from
    // the partial lock kept in wakeLock.
    AppHelpers.acquireWakeLock(context, FULL_WAKE_LOCK_TAG)
    logDiagnostic("Acquired full wakelock")
  }

  /**
   * Creates the partial lock once and reuses it. Because it is not reference counted, repeated
   * acquires do not stack and one release frees it. In the untimed branch wakeLockTimeoutSecs
   * keeps its previous value.
   */
  fun acquireWakeLock() {
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    if (wakeLock == null) {
      val createdWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK or PowerManager.ON_AFTER_RELEASE, PARTIAL_WAKE_LOCK_TAG)
      createdWakeLock.setReferenceCounted(false)
      wakeLock = createdWakeLock
    }

    if (!FeatureFlags.isTimedWakeLockEnabled()) {
      wakeLock!!.acquire()
      logDiagnostic("Acquired wakelock (untimed, rollback)")
      return
    }

    var remainingSecs: Long? = null
    if (this::bgApp.isInitialized) {
      try {
        remainingSecs = bgApp.estimateRemainingSecs()
      } catch (e: Exception) {
        logger.error("getExpectedRemainingSecs failed", e)
      }
    }

    // Examples: 300 s remaining gives 360 s, 0 gives 60, 10000 gives 4800 (the cap), -100 gives
    // 60. A null estimate, including a failed one or no bgApp yet, gives the full 4800.
    val timeoutSecs = if (remainingSecs == null) {
      80L * 60L
    } else {
      (remainingSecs + 60L).coerceIn(60L, 80L * 60L)
    }

    // acquire takes milliseconds. The start time and length are stored for the re-arm check.
    wakeLock!!.acquire(1000L * timeoutSecs)
    wakeLockAcquiredAt = elapsedSecondsProvider()
    wakeLockTimeoutSecs = timeoutSecs
    logDiagnostic("Acquired wakelock, timeout ${timeoutSecs}s")
  }

  private fun releaseWakeLock() {
    val activeWakeLock = wakeLock
    if (activeWakeLock != null && activeWakeLock.isHeld) {
      activeWakeLock.release()
      logDiagnostic("Released wakelock")
    }
    // Zeroing the timeout stops tick re-arming until the next timed acquire.
    wakeLockTimeoutSecs = 0L
  }

  /**
   * Runs on every tick. Timed acquires always store at least 60 s, so the threshold is min(timeout
   * / 2, 30), which is always 30. A held lock is renewed every 30 s, and a lock that has already
   * expired is renewed at once.
   */
  private fun rearmWakeLockIfNeeded() {
    val activeWakeLock = wakeLock
    if (activeWakeLock == null || wakeLockTimeoutSecs <= 0L || !tickRunnable.isRunning()) {
      return
    }

    val elapsedSecs = elapsedSecondsProvider() - wakeLockAcquiredAt
    val rearmThresholdSecs = (wakeLockTimeoutSecs / 2L).coerceAtMost(30L)
    if (activeWakeLock.isHeld && elapsedSecs < rearmThresholdSecs) {
      return
    }
    acquireWakeLock()
  }

  private suspend fun replayPendingCommands() {
    // Clears the stored commands, then dispatches each one in order through handleCommand. This
    // happens inside ensureStarted, after started is already true.
    val pendingCommands = PendingCommandsHelper.loadAndClear(context, 10000L)
    for (pendingCommand in pendingCommands) {
      logger.info("Replaying pending command: ${pendingCommand.commandType}")
      handleCommand(pendingCommand.commandType, pendingCommand.bundle)
    }
  }

  /**
   * Posts a one-off, dismissible notification with a custom layout under channelNotificationId +
   * 1. It does not affect mainShown or popupShown.
   */
  private fun showCustomNotification() {
    val iconResId = getNotificationIconId(context)
    val remoteViews = RemoteViews(delegate.getServicePackageName(), R.layout.notification_custom)
    val builder = NotificationCompat.Builder(context, channelId)
        .setContentTitle("Focusmeter")
        .setSmallIcon(iconResId)
        .setOngoing(false)
        .setStyle(NotificationCompat.DecoratedCustomViewStyle())
        .setCustomContentView(remoteViews)
        .setCustomBigContentView(remoteViews)
    NotificationManagerCompat.from(context).notify(channelNotificationId + 1, builder.build())
  }

  /**
   * TITLE and BODY are required and stored in the fields. NOTIFICATION_TYPE defaults to 0, which
   * updateNotification ignores.
   */
  private fun handleUpdateBundle(intentBundle: Bundle, context: Context) {
    title = intentBundle.getString("TITLE")!!
    body = intentBundle.getString("BODY")!!
    updateNotification(
        title,
        body,
        intentBundle.getInt("NOTIFICATION_TYPE"),
        intentBundle.getString("ICON_COLOR"),
        intentBundle.getString("NOTIFICATION_ACTIONS"),
        context
    )
  }

  /**
   * Renders formatted title and body into slot 1 (main) or slot 2 (popup), and types other than 1
   * or 2 do nothing. The main builder is reconfigured only when the action JSON changes. The popup
   * builder is reconfigured on every call.
   */
  private fun updateNotification(titleValue: String?, bodyValue: String?, notificationType: Int, iconColor: String?, notificationActions: String?, context: Context) {
    if (!notificationTextFormatter.canUpdateNotification()) {
      return
    }
    val colorInt = TimerNotifications.colorForKey(iconColor)
    val notificationManager = NotificationManagerCompat.from(context)
    // A null title shows the same text as initialTitle.
    val safeTitle = titleValue ?: "Loading..."
    val safeBody = bodyValue ?: ""
    val formattedTitle = notificationTextFormatter.parseTitle(safeTitle)
    val formattedBody = notificationTextFormatter.parseMessage(safeBody)
    when (notificationType) {
      1 -> {
        // Actions are only rebuilt when they change
        if (lastActions != notificationActions) {
          notificationBuilder.configure(this.context, channelId, contentIntent, false)
          TimerNotifications.applyActionsFromJson(this.context, notificationActions, notificationTextFormatter, notificationBuilder)
          lastActions = notificationActions
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          notificationBuilder.setColor(colorInt)
        }
        notificationBuilder.setTitle(formattedTitle)
        notificationBuilder.setContentText(formattedBody)
        val notification = notificationBuilder.build()
        notificationManager.notify(channelNotificationId, notification)
        mainShown = true
        // Foreground status is re-bound to the notification just posted, so the service stays
        // foreground after the popup is cancelled.
        delegate.callServiceMethodStartForeground(channelNotificationId, notification)
        if (popupShown) {
          notificationManager.cancel(popupNotificationId)
          popupShown = false
        }
      }

      2 -> {
        logDiagnostic("popup notification")
        logDiagnostic("creating new popup notification")
        // The popup is fully reconfigured each time. lastPopupActions is recorded but never
        // compared.
        popupNotificationBuilder.configure(this.context, popupChannelId, contentIntent, true)
        popupNotificationBuilder.setCategory(NotificationCompat.CATEGORY_ALARM)
        TimerNotifications.applyActionsFromJson(this.context, notificationActions, notificationTextFormatter, popupNotificationBuilder)
        lastPopupActions = notificationActions
        logDiagnostic("Updating popup notification actions")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          popupNotificationBuilder.setColor(colorInt)
        }
        popupNotificationBuilder.setTitle(formattedTitle)
        popupNotificationBuilder.setContentText(formattedBody)
        // The timestamp is reset to now on every popup post.
        popupNotificationBuilder.setWhen(System.currentTimeMillis())
        val notification = popupNotificationBuilder.build()
        notificationManager.notify(popupNotificationId, notification)
        popupShown = true
        delegate.callServiceMethodStartForeground(popupNotificationId, notification)
        if (mainShown) {
          notificationManager.cancel(channelNotificationId)
          mainShown = false
        }
      }
    }
  }

  /**
   * Locks on this instance. With system 1, the payload is turned into text by updateFromPayload.
   * With system 2, the builders are cast to the system types that setupBgApp assigns for that
   * value.
   */
  @Synchronized
  fun showPayloadNotification(payload: Payload, notificationType: Int, context: Context) {
    if (!notificationTextFormatter.canUpdateNotification()) {
      return
    }
    val notificationManager = NotificationManagerCompat.from(context)
    when (notificationSystem) {
      1 -> {
        // A completion popup that should bring the app forward gets a full-screen intent, takes a
        // screen wake lock and sends the navigate broadcast before it is posted.
        if (notificationType == 2 && payload.settings.bringToForegroundOnComplete) {
          val intent = contentIntent
          if (intent != null) {
            popupNotificationBuilder.setFullScreenIntent(intent)
          }
          acquireFullWakeLock()
          AppHelpers.sendNavigateTimerBroadcast(context)
        }
        updateFromPayload(payload, notificationType, context)
      }

      2 -> {
        if (notificationType == 1) {
          val mainBuilder = notificationBuilder as TimerSystemNotification
          try {
            // A failed update is recorded, and the notification is still built and posted with
            // whatever the builder already holds.
            mainBuilder.updateTimer(payload, context)
          } catch (e: Exception) {
            logHelper.getCrashlytics().recordException(e)
          }
          val notification = mainBuilder.build()
          try {
            delegate.callServiceMethodStartForeground(channelNotificationId, notification)
            mainShown = true
            if (popupShown) {
              notificationManager.cancel(popupNotificationId)
              popupShown = false
            }
          } catch (e: Exception) {
            // If startForeground fails, the action count, or "[null]", is attached as a crash key
            // before the exception is recorded.
            if (notification.actions != null) {
              logHelper.getCrashlytics().setCustomKey("customNotificationActions", notification.actions.size)
            } else {
              logHelper.getCrashlytics().setCustomKey("customNotificationActions", "[null]")
            }
            logHelper.getCrashlytics().recordException(e)
          }
        } else if (notificationType == 2) {
          val popupBuilder = popupNotificationBuilder as EndedSystemNotification
          popupBuilder.setWhen(System.currentTimeMillis())
          if (payload.settings.bringToForegroundOnComplete) {
            val intent = contentIntent
            if (intent != null) {
              popupNotificationBuilder.setFullScreenIntent(intent)
            }
            acquireFullWakeLock()
            AppHelpers.sendNavigateTimerBroadcast(context)
          }
          popupBuilder.updateEnded(payload, context)
          delegate.callServiceMethodStartForeground(popupNotificationId, popupBuilder.build())
          popupShown = true
          if (mainShown) {
            notificationManager.cancel(channelNotificationId)
            mainShown = false
          }
        }
      }
    }
  }

  /**
   * Converts the payload's session JSON into title, body, color and actions. A session in
   * transition describes the next timer from the remaining seconds. Otherwise it describes the
   * current session, and state 5 adds next-step actions. The actions become a JSON string, which
   * updateNotification compares with lastActions.
   */
  private fun updateFromPayload(payload: Payload, notificationType: Int, context: Context) {
    val session = TimerSession.parse(payload.sessionJson)
    val content = if (session.inTransition) {
      val timing = TimepointState.fromSessionSimple(session)
      TimerNotifications.buildNextTimerPayload(timing.remainingSecs.toInt(), session.transitionNextTimerType, session.transitionNextTimerDurationSecs.toInt(), session.transitionNextTimerTags, payload.settings)
    } else {
      val timing = TimepointState.fromSession(session)
      var sessionContent = TimerNotifications.buildSessionPayload(session, timing, payload.settings)
      if (session.state == 5) {
        sessionContent = TimerNotifications.withNextActions(sessionContent, session)
      }
      sessionContent
    }
    updateNotification(content.title, content.body, notificationType, content.colorKey, content.actions.toString(), context)
  }

  private fun showStopNotification(context: Context, fallbackTitle: String) {
    // The stop message replaces whichever slot is visible: main if it is shown, otherwise popup.
    showNotification(context, fallbackTitle, if (mainShown) 1 else 2)
  }

  private fun showForegroundNotification() {
    showNotification(context, initialTitle, 1)
  }

  /**
   * Posts a plain title-only notification and makes it the foreground notification. Types other
   * than 1 or 2 fall back to the main slot. preNotificationBuilder is replaced on every call.
   */
  private fun showNotification(context: Context, titleValue: String, notificationType: Int) {
    var notificationId = channelNotificationId
    var targetChannelId = channelId
    when (notificationType) {
      1 -> {
        notificationId = channelNotificationId
        targetChannelId = channelId
      }

      2 -> {
        notificationId = popupNotificationId
        targetChannelId = popupChannelId
      }
    }
    preNotificationBuilder = createBuilder(context, targetChannelId)
    preNotificationBuilder.setContentTitle(titleValue)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      preNotificationBuilder.setColor(TimerNotifications.colorForKey("mainGreen"))
    }
    val notificationManager = NotificationManagerCompat.from(context)
    val notification = preNotificationBuilder.build()
    notificationManager.notify(notificationId, notification)
    delegate.callServiceMethodStartForeground(notificationId, notification)
  }

  /**
   * Before bgApp exists, every call only records the state, and setupBgApp applies it later. After
   * that, a repeated state returns early. Changes run under the mutex so they do not interleave
   * with commands or tick refreshes.
   */
  fun setAppForegroundState(newState: Boolean) {
    if (appForeground == newState && this::bgApp.isInitialized) {
      return
    }
    appForeground = newState
    if (!this::bgApp.isInitialized) {
      logger.debug("setAppForegroundState $newState")
      return
    }
    scope.launch {
      mutex.withLock {
        bgApp.setForeground(newState)
        bgApp.onFocusChanged(newState)
      }
    }
    logger.debug("setAppForegroundState $newState")
  }

  /**
   * Messages logged before logHelper exists are buffered, and initialize flushes them. Every
   * message also goes to the local logger.
   */
  private fun logDiagnostic(message: String) {
    if (this::logHelper.isInitialized) {
      logHelper.logInfo(LOG_TAG, message)
      logHelper.setCrashKey("lastLogMessage", message)
      logHelper.setCrashKey("lastLogMessageTime", AppHelpers.formatUtcIso(Date()))
    } else {
      pendingLogMessages.add(message)
    }
    logger.info(message)
  }

  private fun logDiagnosticValue(key: String, value: String?) {
    if (this::logHelper.isInitialized) {
      logHelper.setCrashKey(key, value)
    }
  }

  /**
   * Returns the stored id, or generates a UUID on first run and stores it with a synchronous
   * commit, so later starts reuse the same value.
   */
  private fun loadInstanceId(): String {
    val preferences = PreferenceManager.getDefaultSharedPreferences(context)
    var storedId = preferences.getString(PREF_INSTANCE_ID_KEY, NO_INSTANCE_ID_VALUE)
    if (storedId == NO_INSTANCE_ID_VALUE) {
      val editor = preferences.edit()
      storedId = UUID.randomUUID().toString()
      editor.putString(PREF_INSTANCE_ID_KEY, storedId)
      editor.commit()
    }
    instanceId = storedId
    logDiagnostic("Loading instance ID: $storedId")
    return instanceId!!
  }

  /**
   * Buffered messages are written as info logs only. No crash keys are set for them.
   */
  private fun flushPendingLogs() {
    if (!this::logHelper.isInitialized) {
      return
    }
    for (pendingLogMessage in pendingLogMessages) {
      logHelper.logInfo(LOG_TAG, pendingLogMessage)
    }
    pendingLogMessages.clear()
  }

  /**
   * The whole intent is handed to PendingCommandsHelper. The type is only used for the log line.
   */
  private fun savePendingCommand(intent: Intent) {
    PendingCommandsHelper.save(context, intent)
    val extras = intent.extras
    if (extras != null) {
      val intentType = extras.getString("TYPE")
      if (intentType != null) {
        logger.info("Saved pending command: $intentType")
      }
    }
  }

  private fun initNotificationChannels() {
    // Runs only once, because prepare and initialize both call it.
    if (this::channelId.isInitialized) {
      return
    }
    notificationChannelHelper = NotificationChannelHelper(context).also { helper ->
      helper.create()
      helper.ensure()
      channelNotificationId = helper.getChannelNotificationId()
      channelId = helper.getChannelId()
      popupChannelId = helper.getPopupChannelId()
      popupNotificationId = helper.getPopupNotificationId()
    }
  }

  /**
   * Builds the persistent alert service and the handler for "persistent-alert-triggered" commands.
   * Both use the popup channel and the alert id passed in, which setupBgApp sets to
   * popupNotificationId + 1.
   */
  private fun initNotificationBuilders(notificationSystemValue: Int, alertNotificationId: Int, alertEnabled: Boolean) {
    persistentAlertService = notificationFactory.createNotificationBuilder(context, popupChannelId, channelId, alertNotificationId, notificationSystemValue, alertEnabled)

    val trigger = PersistentAlertTrigger(
        BgServiceCaller(context),
        PersistentAlertNotification(context, popupChannelId, alertNotificationId, notificationSystemValue, alertEnabled)
    )
    persistentAlertWorkerHandler = notificationFactory.createAlertHandler(
        PersistentAlertStore(AsyncStorageAccessor.obtain(context)),
        trigger
    )
  }

  /**
   * Order matters. The instance id must exist before logHelper, logHelper before the flush, and
   * the channels before the foreground notification. The placeholder notification is posted before
   * the tick, the call monitor and the BgApp are built. The tick is created here but only starts
   * on an enable command.
   */
  open suspend fun initialize() {
    val startTime = System.currentTimeMillis()
    logDiagnostic("Service startup")
    val loadedInstanceId = loadInstanceId()
    logHelper = LogHelper.getOrCreate(context, loadedInstanceId)
    logDiagnostic("adding pending log messages")
    flushPendingLogs()
    logDiagnosticValue("lastBgServiceOnCreateTime", AppHelpers.formatUtcIso(Date()))
    initNotificationChannels()
    val intent = Intent(context, MainActivity::class.java)
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    intent.setData(Uri.parse("focusmeter://android_app/timer-screen"))
    // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code, so each
    // start gets a fresh one.
    contentIntent = PendingIntent.getActivity(context, notificationIdBase, intent, AppHelpers.withImmutableFlag(PendingIntent.FLAG_CANCEL_CURRENT))
    showForegroundNotification()
    if (FeatureFlags.startsInForeground()) {
      logDiagnostic("Started as foreground service")
    }
    // Fires every 1000 ms on the main looper.
    tickRunnable = TickRunnable(1000L, object : TickEventHandler {
      override fun onTick() {
        try {
          rearmWakeLockIfNeeded()
        } catch (e: Exception) {
          logger.error("wakelock rearm failed", e)
          // Only the first failure is persisted immediately. Later ones are flushed by
          // recordRearmFailure during shutdown.
          rearmFailureCount++
          if (rearmFailureCount == 1L) {
            recordRearmFailure()
          }
        }
        // With the flag off, the refresh blocks the main thread on each tick, without the mutex
        // and without overrun counting.
        if (!FeatureFlags.isTimedWakeLockEnabled()) {
          runBlocking {
            bgApp.refreshRemoteData()
          }
          logDiagnosticValue("lastTickTime", AppHelpers.formatUtcIso(Date()))
          return
        }
        if (!stopping) {
          // A tick that finds the previous one still running counts as an overrun
          val tickMutex = mutex
          // tryLock never waits. Capturing the instance ensures the unlock reaches the mutex that
          // was locked, even if shutdown has swapped in a new one. Commands wait while a refresh
          // holds the lock.
          if (tickMutex.tryLock()) {
            logDiagnosticValue("lastTickTime", AppHelpers.formatUtcIso(Date()))
            scope.launch {
              try {
                bgApp.refreshRemoteData()
              } finally {
                tickMutex.unlock()
              }
            }
            return
          }
          // Only the first overrun is persisted immediately. The rest are flushed at shutdown.
          tickOverrunCount++
          if (tickOverrunCount == 1L) {
            recordTickOverrun()
          }
        }
      }
    }, Handler(context.mainLooper))
    val monitor = PhoneCallMonitor()
    callStateMonitor = monitor
    monitor.attach(context, object : PhoneCallMonitor.CallStateCallback {
      override fun onCallStateChanged(isIdle: Boolean) {
        // The monitor reports whether the phone is idle: when a call comes in, vibration and
        // ringtone are stopped as well as the state being updated.
        if (!isIdle) {
          VibrationService.stop(context)
          RingtoneService.stopAll(context)
        }
        // callState stores the idle flag as reported, and the same value goes to bgApp.
        callState = isIdle
        bgApp.setCallState(isIdle)
      }
    })
    // Posts the delayed stopSelf for the stop commands.
    stopTimeoutHandler = Handler(context.mainLooper)
    setupBgApp()
    logDiagnostic("Service startup done - ${System.currentTimeMillis() - startTime} ms")
  }

  /**
   * Loads the BgApp config, builds the notification builders for its notification system, creates
   * and wires the BgApp, resets the per-start notification state and starts its refresh loop. It
   * then sets stopAfterStart when the stored session needs no running service.
   */
  private suspend fun setupBgApp() {
    logDiagnostic("Setup bg app")
    val config = BgAppFactory.loadConfig(context)
    bgAppName = config.name
    notificationSystem = config.notificationSystem
    val alertEnabled = TimerSettings.create(context).getTimerBringToForegroundOnComplete()
    // The alert id is one past the popup id.
    initNotificationBuilders(notificationSystem, popupNotificationId + 1, alertEnabled)
    if (notificationSystem == 1) {
      notificationBuilder = NotificationBase()
      popupNotificationBuilder = NotificationBase()
    } else if (notificationSystem == 2) {
      notificationBuilder = TimerSystemNotification()
      popupNotificationBuilder = EndedSystemNotification()
    }
    notificationBuilder.configure(context, channelId, contentIntent, false)
    popupNotificationBuilder.configure(context, popupChannelId, contentIntent, true)
    popupNotificationBuilder.setCategory(NotificationCompat.CATEGORY_ALARM)
    logDiagnostic("Starting bg app runner - $bgAppName, notification system: $notificationSystem")
    val createdBgApp = createBgApp()
    // A null result keeps any bgApp from an earlier start.
    if (createdBgApp != null) {
      bgApp = createdBgApp
    }
    bgApp.setForeground(appForeground)
    bgApp.init(context, logHelper.getCrashlytics(), BgServiceCaller(context))
    bgApp.setListener(BgAppEventHandlers(this))
    // These resets make the first update after a restart rebuild its actions and accept the first
    // tap at once.
    popupShown = false
    mainShown = false
    lastActions = ""
    lastPopupActions = ""
    callState = false
    lastActionMillis = 0L
    bgApp.refreshLoop()
    val activeSession = ActiveSessionStore(AsyncStorageAccessor.obtain(context)).loadSession()
    // Any status other than 2 makes ensureStarted shut down right after replaying pending
    // commands, unless the ended timer still has reminders queued: they show as while running.
    if (activeSession.state != 2 && !(activeSession.isCompleted && persistentAlertService.hasQueuedAlerts())) {
      logDiagnostic("No running session/flow found on startup")
      stopAfterStart = true
    }
  }

  /**
   * Override hook that picks the BgApp implementation by configured name.
   */
  open fun createBgApp(): BgApp? = BgAppFactory.create(bgAppName)

  /**
   * Always marks the service as not running, but tears down only a started instance. stopping is
   * set before the tick stops. The counters are flushed before storage is released. The final
   * steps run in NonCancellable, so alerts, overlay, ringtones and notifications are cleared even
   * when the calling coroutine is cancelled.
   */
  suspend fun shutdown() {
    BgService.setRunning(false)
    logDiagnostic("onDestroy called")
    if (!started) {
      logDiagnostic("Not started yet")
      return
    }
    releaseWakeLock()
    callStateMonitor!!.stopListening()
    stopping = true
    started = false
    tickRunnable.stop()
    scope.coroutineContext.cancelChildren()
    // A command loop inside withLock still unlocks the old instance, so the next start begins with
    // an unlocked mutex.
    mutex = Mutex()
    startedForeground = false
    recordTickOverrun()
    recordRearmFailure()
    logDiagnostic("notification fix: $notificationFix")
    AsyncStorageAccessor.obtain(context).release()
    withContext(NonCancellable) {
      try {
        persistentAlertService.stopAlerts()
      } catch (error: CancellationException) {
        // Cancellation is rethrown. Any other failure in stopAlerts is logged and recorded, and
        // cleanup continues.
        throw error
      } catch (error: Exception) {
        logger.error("teardown: stopAlerts failed", error)
        if (this@BackgroundService::logHelper.isInitialized) {
          logHelper.getCrashlytics().recordException(error)
        }
      }
      FloatingTimerOverlay.dismiss()
      RingtonePlayer.getOrCreate(context).stopAll(context)
      teardown()
    }
  }

  private suspend fun stopForTesting() {
    shutdown()
  }

  /**
   * Removes the foreground notification, cancels all of this app's notifications, including the
   * custom one, and cleans up the channels.
   */
  private fun teardown() {
    logDiagnostic("Stopped service")
    delegate.callServiceMethodStopForeground(true)
    NotificationManagerCompat.from(context).cancelAll()
    notificationChannelHelper.cleanup()
    logDiagnostic("Cleanup notification channels")
  }

  /**
   * Needs channels from prepare, and does nothing until they exist. It posts once per start,
   * because shutdown clears startedForeground. Failures are only logged.
   */
  fun startForegroundImmediately() {
    if (startedForeground || !this::channelId.isInitialized) {
      return
    }
    try {
      val builder = createBuilder(context, channelId)
      builder.setContentTitle(initialTitle)
      val notification = builder.build()
      delegate.callServiceMethodStartForeground(channelNotificationId, notification)
      startedForeground = true
    } catch (e: Exception) {
      logger.error("startForegroundImmediately failed", e)
    }
  }

  /**
   * One coroutine drains the channel until it is closed or commandScope is cancelled. Each intent
   * runs under the mutex. Non-cancellation failures are logged and the loop moves on to the next
   * intent.
   */
  fun launchCommandLoop(): Job {
    return commandScope.launch {
      for (intentValue in commandChannel) {
        try {
          mutex.withLock {
            handleStartCommand(intentValue)
          }
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          logger.error("command handling failed", e)
          if (this@BackgroundService::logHelper.isInitialized) {
            logHelper.getCrashlytics().recordException(e)
          }
        }
      }
    }
  }

  /**
   * Returns false when already started. Otherwise it starts, and returns true even when it
   * immediately shuts down again.
   */
  private suspend fun ensureStarted(): Boolean {
    if (started) {
      return false
    }
    // Reset before initialize, because setupBgApp may set stopAfterStart again.
    stopAfterStart = false
    stopping = false
    initialize()
    started = true
    BgService.setRunning(true)
    replayPendingCommands()
    // A replayed command may have started a session.
    if (!stopAfterStart || ActiveSessionStore(AsyncStorageAccessor.obtain(context)).loadSession().state == 2) {
      // The service stays up when startup found a session, or when the stored session now has
      // state 2 after the replay.
      stopAfterStart = false
      return true
    }
    // Nothing is running: shut down again and keep queued commands for later
    stopAfterStart = false
    // shutdown clears started. Intents still queued behind this one are moved to storage, so they
    // replay on the next start instead of hitting a stopped controller.
    shutdown()
    while (true) {
      val result = commandChannel.tryReceive()
      if (!result.isSuccess) {
        break
      }
      val queuedIntent = result.getOrNull()
      if (queuedIntent != null) {
        savePendingCommand(queuedIntent)
      }
    }
    delegate.callServiceMethodStopSelf()
    return true
  }

  private fun recordTickOverrun() {
    // Only the increase since the last successful flush is added, so repeated calls never double
    // count. For example, tickOverrunCount 5 with 2 already persisted adds 3 to the stored total.
    // The baseline advances only after the write, so a failed write is retried with the full delta.
    val delta = tickOverrunCount - lastPersistedTickOverruns
    if (delta <= 0L) {
      return
    }
    try {
      // Both counters share this preferences file. apply writes it asynchronously.
      val prefs = context.getSharedPreferences("bg_service_diagnostics", Context.MODE_PRIVATE)
      val updated = prefs.getLong("tick_overrun_count", 0L) + delta
      prefs.edit().putLong("tick_overrun_count", updated).apply()
      lastPersistedTickOverruns = tickOverrunCount
      if (this::logHelper.isInitialized) {
        logHelper.getCrashlytics().setCustomKey("tickOverrunCount", updated)
      }
    } catch (e: Exception) {
      logger.error("failed to persist tickOverrunCount", e)
    }
  }

  /**
   * Uses the same baseline scheme as recordTickOverrun, with its own key and baseline.
   */
  private fun recordRearmFailure() {
    val delta = rearmFailureCount - lastPersistedRearmFailures
    if (delta <= 0L) {
      return
    }
    try {
      val prefs = context.getSharedPreferences("bg_service_diagnostics", Context.MODE_PRIVATE)
      val updated = prefs.getLong("wakelock_rearm_failure_count", 0L) + delta
      prefs.edit().putLong("wakelock_rearm_failure_count", updated).apply()
      lastPersistedRearmFailures = rearmFailureCount
      if (this::logHelper.isInitialized) {
        logHelper.getCrashlytics().setCustomKey("wakeLockRearmFailureCount", updated)
      }
    } catch (e: Exception) {
      logger.error("failed to persist wakeLockRearmFailureCount", e)
    }
  }

  companion object {
    private const val LOG_TAG = "BgServiceController"
    /**
     * Partial lock tag, used in acquireWakeLock. The full tag is passed to AppHelpers.
     */
    private const val PARTIAL_WAKE_LOCK_TAG = "Focusmeter.WakeLock.1"
    private const val FULL_WAKE_LOCK_TAG = "Focusmeter.WakeLock.2"
    private const val PREF_INSTANCE_ID_KEY = "APP_INSTANCEID"
    /**
     * Default returned when no id is stored. It triggers generation of a new one.
     */
    private const val NO_INSTANCE_ID_VALUE = "NO_INSTANCEID"

    /**
     * Based on elapsedRealtime, which keeps counting during deep sleep, so wake lock age stays
     * correct across sleep.
     */
    fun elapsedRealtimeSeconds(): Long = SystemClock.elapsedRealtime() / 1000L

    fun getFullWakeLockTag(): String = BackgroundService.FULL_WAKE_LOCK_TAG

    fun getLogTagName(): String = BackgroundService.LOG_TAG

    /**
     * Fallback order: drawable ic_notification, then mipmap ic_launcher, then the platform info
     * icon. getIdentifier returns 0 when a name is missing.
     */
    fun getNotificationIconId(context: Context): Int {
      val resources = context.resources
      val packageName = context.packageName
      var iconResId = resources.getIdentifier("ic_notification", "drawable", packageName)
      if (iconResId == 0) {
        iconResId = resources.getIdentifier("ic_launcher", "mipmap", packageName)
      }
      return if (iconResId == 0) android.R.drawable.ic_dialog_info else iconResId
    }

    /**
     * Base builder for the plain notifications: app icon and public lock-screen visibility.
     */
    private fun createBuilder(context: Context, channelId: String): NotificationCompat.Builder {
      val iconResId = getNotificationIconId(context)
      val builder = NotificationCompat.Builder(context, channelId)
      builder.setSmallIcon(iconResId).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      return builder
    }
  }
}
