package co.jalnolia.focusmeter

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/**
 * The service's two notification channels, the ongoing timer and the popup for a finished timer,
 * with the notification ids posted on them.
 */
class NotificationChannelHelper(private val context: Context) {
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val channels = ArrayList<NotificationChannel>()

    fun create() {
        channels.clear()
        channels.add(NotificationChannel(CHANNEL_ID, "Timer", NotificationManager.IMPORTANCE_LOW))
        channels.add(NotificationChannel(POPUP_CHANNEL_ID, "Timer completed", NotificationManager.IMPORTANCE_HIGH))
    }

    /** Registers the channels; registering an existing channel again changes nothing. */
    fun ensure() {
        channels.forEach { manager.createNotificationChannel(it) }
    }

    fun cleanup() {
        channels.forEach { manager.deleteNotificationChannel(it.id) }
    }

    fun getChannelId() = CHANNEL_ID

    fun getPopupChannelId() = POPUP_CHANNEL_ID

    fun getChannelNotificationId() = 1

    // The custom notification is posted at the main id + 1 and the reminders at the popup id + 1.
    fun getPopupNotificationId() = 3

    companion object {
        private const val CHANNEL_ID = "focusmeter_timer"
        private const val POPUP_CHANNEL_ID = "focusmeter_timer_completed"
    }
}
