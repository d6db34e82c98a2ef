package co.jalnolia.focusmeter

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Service form of the ringtone player: each start command (TYPE play-ringtone, stop-ringtone,
 * stop-all) goes to RingtonePlayer.
 */
class RingtonePlayerService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        RingtonePlayer.dispatch(this, intent)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
