package co.jalnolia.focusmeter

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import co.jalnolia.focusmeter.BgAppNative.NotificationHelpers
import co.jalnolia.focusmeter.BgAppNative.RingtoneManagerService
import co.jalnolia.focusmeter.BgAppNative.VibrationManagerService

class PersistentAlertWorker(
  context: Context,
  workerParams: WorkerParameters
) : Worker(context, workerParams) {

  override fun doWork(): Result {
    val appContext = applicationContext
    val sessionType = inputData.getInt("sessionType", 1)
    inputData.getInt("instanceId", -1)
    val shouldPlayAlert = inputData.getBoolean("requestPlayAlert", false)

    // Sound and vibration are optional; the notification below is posted either way.
    if (shouldPlayAlert) {
      val ringtoneManagerService = RingtoneManagerService(appContext)
      val vibrationManagerService = VibrationManagerService(appContext)

      TimepointActions.playRingtoneForCondition(appContext, ringtoneManagerService, sessionType, 1, 0.0, 0.0, true)
      TimepointActions.startVibrationForCondition(appContext, vibrationManagerService, sessionType, 1, 0.0, 0.0, true)
    }

    // A missing "notificationChannel" entry throws here, so no notification is shown, though
    // ringtone and vibration may already have started.
    val notificationChannel = inputData.getString("notificationChannel")!!
    val notificationId = inputData.getInt("popupNotificationId", 0)
    val readableSessionType = NotificationHelpers.displaySessionType(sessionType)

    val notificationTransformer = NotificationTransformer()
    val notificationTitle = notificationTransformer.parseTitle("Reminder: $readableSessionType timer completed")
    val notificationMessage = notificationTransformer.parseMessage("This will keep alerting until an action is taken.")

    PersistentAlertService.displayNotification(
      appContext,
      sessionType,
      notificationChannel,
      notificationId,
      notificationTitle,
      notificationMessage,
      notificationTransformer,
      shouldPlayAlert
    )

    // Success is returned whether or not an alert played, so WorkManager does not retry this run.
    return Result.success()
  }

  fun debugLog(message: String) {
    Log.i("PersistentAlertWorker", message)
  }
}
