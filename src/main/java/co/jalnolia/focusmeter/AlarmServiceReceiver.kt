package co.jalnolia.focusmeter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the alarm clocks that AlarmScheduler sets and hands each one (AlarmService.Id,
 * AlarmService.EndTime, AlarmService.Payload) to JS through the "AlarmUpdate" headless task.
 */
class AlarmServiceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        AlarmLog.log("alarm received ${intent.getIntExtra("AlarmService.Id", -1)}")
        context.startService(Intent(context, JsAlarmHandler::class.java).putExtras(intent))
    }
}
