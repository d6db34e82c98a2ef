package co.jalnolia.focusmeter.BgAppNative

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.timer.session.BgServiceCaller
import co.jalnolia.focusmeter.BgService
import org.json.JSONObject

/**
 * Hands a stop or a notification action to the background service, only while it runs.
 * QueryAction is "StopBgService" ({"serviceType"}) or "RequestNotificationAction"
 * ({"notificationAction"}), with its QueryPayload.
 */
class BgServiceStatusQuery : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!BgService.isRunning) return
        val payload = JSONObject(intent.getStringExtra("QueryPayload") ?: "{}")
        val caller = BgServiceCaller(context)
        when (intent.getStringExtra("QueryAction")) {
            "StopBgService" -> caller.startStopService(payload.getString("serviceType"))
            "RequestNotificationAction" -> caller.sendNotificationAction(payload.getString("notificationAction"))
        }
    }
}
