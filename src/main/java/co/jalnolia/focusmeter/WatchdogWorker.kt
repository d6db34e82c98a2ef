package co.jalnolia.focusmeter

import android.content.Context
import android.content.Intent
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.session.AppHelpers

/**
 * Runs shortly after an alarm is due, in case the alarm did not wake the app: makes sure the
 * background service runs and refreshes its state.
 */
class WatchdogWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        AlarmLog.log("watchdog: request update")
        val intent = Intent(applicationContext, BgService::class.java).putExtra("TYPE", "request-update")
        AppHelpers.startTimerService(applicationContext, intent)
        return Result.success()
    }
}
