/*
 * Runs a repeating reminder sequence along two paths at once: an in-process runner polled by a
 * one-second tick on the main looper, and a set of WorkManager jobs tagged "persistent-alerts" for
 * when the app is not running. startAlerts resets the stored runner progress, starts the runner
 * and tick, enqueues the jobs and takes a timed partial wake lock covering the sequence. Runner
 * callbacks fire the trigger action built at construction, and the final interval pauses the tick
 * and releases the wake lock. stopAlerts tears down both paths, stops vibration and ringtones,
 * applies the DND policy from TimerSettings, cancels the popup notification and logs analytics.
 */
package co.jalnolia.focusmeter

import android.content.Context
import android.os.Handler
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.alerts.PersistentAlertNotification
import app.alerts.PersistentAlertTrigger
import app.session.AsyncStorageAccessor
import app.timer.session.AnalyticsLogger
import app.timer.session.BgServiceCaller
import app.timer.session.TimerSettings
import kotlinx.coroutines.runBlocking
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

open class PersistentAlertService(
  private val context: Context,
  private val popupNotificationChannel: String,
  private val notificationChannel: String,
  private val popupNotificationId: Int,
  private var notificationVersion: Int,
  private var bringForeground: Boolean
) {

  private val log = LoggerFactory.createLogger("PersistentAlertService")

  /**
   * Null until startAlerts calls startRunner; onAlertDue dereferences it with !!, so a tick before
   * then throws.
   */
  private var runner: PersistentAlertRunner? = null

  private var wakeLock: PowerManager.WakeLock? = null

  private lateinit var triggerAction: PersistentAlertTrigger

  private var reminderTimes = 10

  private val workTag = "persistent-alerts"

  /**
   * Set by startAlerts and read later by stopAlerts and runTriggerAction, so both act on the last
   * started session type.
   */
  private var sessionType = 1

  private val pollIntervalMillis = 1000L

  /**
   * Serves both as the runner's timeout and, in scheduleAlerts, the first job's delay: 5 * 1000 +
   * 3000 = 8000 ms.
   */
  private val timeoutSecs = 5

  /**
   * Fires every pollIntervalMillis on a Handler bound to the main looper; stopTimer pauses it.
   */
  private val tickTimer = TickRunnable(
    pollIntervalMillis,
    object : TickEventHandler {
      override fun onTick() {
        onAlertDue()
      }
    },
    Handler(context.getMainLooper())
  )

  private val wakeLockTag = "Focusmeter:WakeLock.2"

  open fun debugLog(message: String) {
    log.info(message)
  }

  open suspend fun stopAlerts() {
    debugLog("Stopping alerts")
    // The tick is paused before jobs are cancelled so no further in-process alert fires while
    // teardown runs.
    stopTimer()
    try {
      WorkManager.getInstance(context).cancelAllWorkByTag(workTag)
    } catch (e: IllegalStateException) {
      debugLog("Work manager not started.")
    }
    stopFeedback()
    showPopup(sessionType)
    NotificationManagerCompat.from(context).cancel(popupNotificationId)
    AnalyticsLogger(context).logPersistentAlertStop()
  }

  suspend fun showPopup(sessionType: Int) {
    val timerSettings = TimerSettings.create(context)
    DoNotDisturbHelper(context).applyDndPolicy(timerSettings, sessionType)
  }

  fun stopFeedback() {
    VibrationService.stop(context)
    RingtoneService.stopAll(context)
  }

  fun onAlertDue() {
    // Blocks the calling thread, here the main-looper tick, until the runner has handled the
    // current time.
    runBlocking {
      runner!!.processIntervals(TimeUtils.nowSeconds())
    }
  }

  private fun scheduleAlerts(sessionType: Int, alertInterval: Int, reminders: Int) {
    debugLog("Setting up alerts, interval: $alertInterval, times: $reminders")

    val workManager = WorkManager.getInstance(this.context)

    val baseData = Data.Builder()
      .putInt("sessionType", sessionType)
      .putInt("popupNotificationId", popupNotificationId)
      .putString("notificationChannel", popupNotificationChannel)
      .putBoolean("requestPlayAlert", false)
      .putInt("instanceId", 0)

    // initial request runs after the timeout without playing an alert
    val initialDelayMillis = timeoutSecs.toLong() * 1000 + 3000L
    val invisibleRequest = OneTimeWorkRequest.Builder(PersistentAlertWorker::class.java)
      .setInitialDelay(initialDelayMillis, TimeUnit.MILLISECONDS)
      .addTag(workTag)
      .setInputData(baseData.build())
      .build()
    workManager.enqueue(invisibleRequest)

    // One builder is reused, so every reminder job keeps requestPlayAlert true and the initial job
    // is unaffected since it was already built.
    baseData.putBoolean("requestPlayAlert", true)
    for (i in 0..<reminderTimes) {
      baseData.putInt("instanceId", i + 1)
      // Set only on the final pass, so only the last job carries isLastItem.
      if (i == reminderTimes - 1) {
        baseData.putBoolean("isLastItem", true)
      }
      // Delay is (i + 1) * alertInterval + 3000 ms; with alertInterval 60000 and three reminders
      // the jobs run at 63000, 123000 and 183000 ms. The loop count comes from the field set by
      // startAlerts.
      val request = OneTimeWorkRequest.Builder(PersistentAlertWorker::class.java)
        .setInitialDelay(
          alertInterval.toLong() + i * alertInterval + 3000L,
          TimeUnit.MILLISECONDS
        )
        .addTag(workTag)
        .setInputData(baseData.build())
        .build()
      workManager.enqueue(request)
    }
  }

  private fun releaseWakeLock() {
    // Checking isHeld matters because the lock is acquired with a timeout and may already have
    // expired; releasing an unheld lock throws.
    if (wakeLock != null && wakeLock!!.isHeld) {
      wakeLock!!.release()
    }
  }

  private fun acquireWakeLock(time: Long) {
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    wakeLock = powerManager.newWakeLock(
      PowerManager.PARTIAL_WAKE_LOCK or PowerManager.ON_AFTER_RELEASE,
      wakeLockTag
    )
    // The timeout releases the lock on its own if stopTimer is never called.
    wakeLock?.acquire(time)
    debugLog("Acquired wakelock")
  }

  private fun initTriggerAction() {
    val app = BgServiceCaller(context)
    val notification = PersistentAlertNotification(context, popupNotificationChannel, popupNotificationId, notificationVersion, bringForeground)
    triggerAction = PersistentAlertTrigger(app, notification)
  }

  /** Reminders still queued in WorkManager: neither shown yet nor cancelled by stopAlerts. */
  fun hasQueuedAlerts(): Boolean =
    WorkManager.getInstance(context).getWorkInfosByTag(workTag).get().any { it.state == WorkInfo.State.ENQUEUED }

  fun silenceAlerts() {
    stopFeedback()
    AnalyticsLogger(context).logPersistentAlertSilence()
  }

  open fun startAlerts(sessionType: Int, persistentAlertInterval: Int, reminderTimes: Int) {
    this.reminderTimes = reminderTimes
    this.sessionType = sessionType
    val persistentAlertStore = PersistentAlertStore(AsyncStorageAccessor.obtain(this.context))

    // ensure store values are set correctly
    runBlocking {
      // Reset before startRunner so the runner begins from index 0 with no pre-interval recorded.
      persistentAlertStore.writeCurrentIndex(0)
      persistentAlertStore.writePreIntervalTriggered(0)
    }

    // Interval arrives in milliseconds; 60000 becomes 60 seconds.
    val alertIntervalSecs = (persistentAlertInterval / 1000.0).roundToInt()

    // timer for the app when it's running in the foreground
    startRunner(persistentAlertStore, timeoutSecs, alertIntervalSecs, this.reminderTimes)

    // workmanager timer for alerts when the app is closed
    scheduleAlerts(sessionType, persistentAlertInterval, reminders = reminderTimes)

    // With 60 seconds and 10 reminders this holds the lock for 600000 ms.
    val wakeLockTime = alertIntervalSecs * this.reminderTimes * 1000L
    acquireWakeLock(wakeLockTime)
  }

  private fun startRunner(persistentAlertStore: PersistentAlertStore, timeoutNeeded: Int, alertIntervalSecs: Int, reminderTimes: Int) {
    runner = PersistentAlertRunner(persistentAlertStore, object : PersistentAlertRunner.IntervalNotifier {
      override suspend fun onPreInterval(preInterval: Int) {
        runTriggerAction(0, preInterval, false)
      }

      override suspend fun onInterval(index: Int, preIntervalIndex: Int) {
        runTriggerAction(index, preIntervalIndex, true)
      }

      override fun onFinalInterval(intervals: Int) {
        stopTimer()
      }
    })
    runBlocking {
      runner!!.startRunner(TimeUtils.nowSeconds(), timeoutNeeded, alertIntervalSecs, reminderTimes)
    }
    tickTimer.start()
  }

  fun stopTimer() {
    tickTimer.pause()
    releaseWakeLock()
  }

  private suspend fun runTriggerAction(index: Int, preIntervalIndex: Int, isInterval: Boolean) {
    // For pre-intervals index is 0, so isFinal is true only when preInterval is 0.
    val isFinal = index == preIntervalIndex
    triggerAction.trigger(context, sessionType, isFinal, isInterval)
  }

  /**
   * Declared last, so context and the notification settings are assigned before triggerAction is
   * built.
   */
  init {
    initTriggerAction()
  }
}
