package co.jalnolia.focusmeter.BgAppNative

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import co.jalnolia.focusmeter.RingtonePlayer

/**
 * Hands a stop request (TYPE stop-ringtone or stop-all, INSTANCE_KEY) to the ringtone player when
 * it carries ShouldStopRingtonePlayerService.
 */
class RingtoneServiceStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.getBooleanExtra("ShouldStopRingtonePlayerService", false)) {
            RingtonePlayer.dispatch(context, intent)
        }
    }
}
