/*
 * Builds one notification step by step. configure starts it with a channel, an optional tap intent
 * and a chime flag. The setters and addAction then fill it in, and build returns the finished
 * Notification.
 */
package notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

/**
 * Builds one of the app's notifications; configure starts a new one.
 */
interface NotificationBuilder {
    fun configure(context: Context, channelId: String, intent: PendingIntent?, chime: Boolean)
    fun setContentIntent(intent: PendingIntent)
    fun setFullScreenIntent(intent: PendingIntent)
    fun setColor(color: Int)
    fun setTitle(title: String?)
    fun setContentText(text: String?)
    /**
     * The name is in backticks because when is a Kotlin keyword.
     */
    fun setWhen(`when`: Long)
    fun setOngoing(ongoing: Boolean)
    fun setCategory(categoryType: String)
    fun addAction(icon: Int, actionTitle: String, actionIntent: PendingIntent)
    fun build(): Notification
}
