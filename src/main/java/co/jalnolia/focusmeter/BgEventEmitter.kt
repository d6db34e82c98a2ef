package co.jalnolia.focusmeter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Hands the events that native parts broadcast (EVENT, params, REQUEST_TOKEN, REQUEST_STATUS) to JS:
 * through the live BgServiceWrapper module, or through the JsEventEmitter headless task when no
 * module is alive.
 */
class BgEventEmitter : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val module = BgServiceWrapper.getInstance()
        if (module != null) {
            module.emitEventDirect(
                intent.getStringExtra("EVENT")!!,
                intent.getStringExtra("params"),
                intent.getStringExtra("REQUEST_TOKEN"),
                intent.getStringExtra("REQUEST_STATUS")
            )
        } else {
            context.startService(Intent(context, JsEventEmitter::class.java).putExtras(intent))
        }
    }
}
