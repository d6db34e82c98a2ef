/*
 * WorkManager job that turns its input Data into a Bundle through PersistentAlertInitializer and
 * passes it to BgServiceCaller as a persistent alert.
 */
package co.jalnolia.focusmeter

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.timer.session.BgServiceCaller
import co.jalnolia.focusmeter.BgAppNative.PersistentAlerts.PersistentAlertInitializer

class PersistentAlertWorker(
  context: Context,
  workerParams: WorkerParameters
) : Worker(context, workerParams) {

  /**
   * Hands the reminder to the running service, which shows it once per instanceId
   * (PersistentAlertHandler).
   */
  override fun doWork(): Result {
    BgServiceCaller(applicationContext).sendPersistentAlert(PersistentAlertInitializer.convertToBundle(inputData))
    // Success is returned as soon as the hand-off call returns, so WorkManager does not retry or
    // reschedule this work.
    return Result.success()
  }

  fun debugLog(message: String) {
    Log.i("PersistentAlertWorker", message)
  }
}
