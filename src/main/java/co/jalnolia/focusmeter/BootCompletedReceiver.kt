/*
 * Restarts the background timer service whenever a broadcast arrives. It sends the service a
 * request-update intent, marked with this receiver as its source, so the service can re-arm
 * alarms; the broadcast's action is logged but not checked.
 */
package co.jalnolia.focusmeter

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.session.AppHelpers

class BootCompletedReceiver : BroadcastReceiver() {
    val logger = LoggerFactory.createLogger("BootCompletedReceiver")

    companion object {

    }
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    override fun onReceive(context: Context, intent: Intent) {

        logger.info("Received ${intent.action}, requesting bg service refresh to re-arm alarms.")

        val serviceIntent = Intent(context, BgService::class.java)
        serviceIntent.putExtra("TYPE", "request-update")
        serviceIntent.putExtra("SOURCE", "BootCompletedReceiver")

        val applicationContext = context.applicationContext

        AppHelpers.startTimerService(applicationContext, serviceIntent)
    }
}
