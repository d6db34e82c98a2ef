/*
 * Schedules a delayed one-shot WatchdogWorker through WorkManager, tagged by alarm id, so
 * rescheduling or cancelling an id first removes earlier work under that tag. Constructing an
 * instance tries to initialize WorkManager with debug-level logging; if WorkManager is already
 * initialized, the resulting exception is logged and ignored.
 */
package co.jalnolia.focusmeter

import android.content.Context
import android.util.Log
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.util.Date
import java.util.concurrent.TimeUnit

class WorkManagerAlarmScheduler(private val context: Context) {

    companion object {
        const val TAG = "WorkManagerAlarmService"

        fun getTag(): String {
            return TAG
        }

        /**
         * Builds the tag that links work to an alarm id; id 3 gives WorkManagerAlarmService_3.
         */
        fun getWorkName(id: Int): String {
            return "${this.getTag()}_${id}"
        }
    }

    init {
        try {
            // initialize WorkManager with a custom configuration
            val configurator = Configuration.Builder()
                    .setMinimumLoggingLevel(Log.DEBUG)
                    .build()
            WorkManager.initialize(context, configurator)
        } catch (e: IllegalStateException) {
            AlarmLog.log( "WorkManager is already initialized")
            // WorkManager is already initialized
        }
    }

    fun scheduleAlarm(id: Int, alarmAtTime: Double, payload: String?) {
        val now = Date().time
        // alarmAtTime is epoch milliseconds; an alarm at now plus 60000 ms gets a 62000 ms delay,
        // two seconds past the alarm time.
        val diff = alarmAtTime.toLong() - now + 2000 // extra 2 seconds

        val tag = getWorkName(id)

        val uploadWorkRequest =
            OneTimeWorkRequestBuilder<WatchdogWorker>()
                .setInitialDelay(diff, TimeUnit.MILLISECONDS)
                .addTag(tag)
                .build()

        val workManager = WorkManager.getInstance(context)
        // Cancelling by tag before enqueueing keeps at most one pending job per id from this
        // method.
        workManager.cancelAllWorkByTag(tag)
        workManager.enqueue(uploadWorkRequest)

        AlarmLog.log("adding work manager alarm $id $alarmAtTime")
    }

    fun cancelAlarm(id: Int) {
        val tag = getWorkName(id)
        val workManager = WorkManager.getInstance(context)
        workManager.cancelAllWorkByTag(tag)

        AlarmLog.log("cancel work manager alarm $id")
    }
}
