/*
 * Schedules and cancels alarm-clock broadcasts to AlarmServiceReceiver, keyed by a numeric id.
 * Both methods build a PendingIntent with the same receiver, action and request code derived from
 * the id, so cancelAlarm matches what scheduleAlarm registered.
 */
package co.jalnolia.focusmeter

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import app.session.AppHelpers
import java.text.SimpleDateFormat
import java.util.Date

open class AlarmScheduler(private val mContext: Context) {
    private val tag = "AlarmService"
    private val logger = LoggerFactory.createLogger(tag)

    private fun log(message: String) {
        logger.info(message)
    }

    /**
     * Both methods rely on this to reach the same PendingIntent; id 5 gives request code 10005.
     */
    private fun requestCodeFor(id: Int): Int {
        return 10_000 + id
    }

    open fun scheduleAlarm(id: Int, endTime: Double, payload: String?) {
        val requestCode = requestCodeFor(id)
        // The fraction is dropped, so 5000.9 becomes 5000; AlarmClockInfo reads this as wall-clock
        // milliseconds.
        val triggerAt = endTime.toLong()

        val alarmIntent = Intent(mContext, AlarmServiceReceiver::class.java).apply {
            action = "co.jalnolia.focusmeter.ACTION_ALARM"
            putExtra("AlarmService.EndTime", triggerAt)
            putExtra("AlarmService.Id", id)
            putExtra("AlarmService.Payload", payload)
        }

        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with this request
        // code, so rescheduling an id overwrites its end time and payload.
        val pendingIntent = PendingIntent.getBroadcast(
            mContext,
            requestCode,
            alarmIntent,
            AppHelpers.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)
        )

        val alarmManager = mContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val clockInfo = AlarmManager.AlarmClockInfo(triggerAt, null)
        
        // A SecurityException from setAlarmClock is only logged, so the caller cannot tell whether
        // the alarm was set.
        try {
            alarmManager.setAlarmClock(clockInfo, pendingIntent)
            val currentTime = SimpleDateFormat("HH:mm:ss.SSS").format(Date())
            val alarmTime = SimpleDateFormat("HH:mm:ss.SSS").format(Date(triggerAt))
            log("Adding alarm - $alarmTime id: $id time: $currentTime")
        } catch (e: SecurityException) {
            log("Failed to set alarm - ${e.message}")
        }
    }

    open fun cancelAlarm(id: Int) {
        val requestCode = requestCodeFor(id)
        
        // No extras are needed here, because PendingIntent matching ignores extras and compares
        // only the action, the component and the request code.
        val alarmIntent = Intent(mContext, AlarmServiceReceiver::class.java).apply {
            action = "co.jalnolia.focusmeter.ACTION_ALARM"
        }

        val pendingIntent = PendingIntent.getBroadcast(
            mContext,
            requestCode,
            alarmIntent,
            AppHelpers.withImmutableFlag(0)
        )

        val alarmManager = mContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent)
        
        log("Cancelled alarm - id: $id")
    }
}
