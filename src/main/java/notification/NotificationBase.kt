/*
 * Wraps a NotificationCompat.Builder behind the NotificationBuilder interface so the subclasses
 * and their callers share one builder. configure must be called before any other member, because
 * innerBuilder is lateinit and reading it earlier throws. The setters then forward to that
 * builder, and build produces the Notification.
 */
package notification

import androidx.core.app.NotificationCompat
import android.app.Notification
import android.app.PendingIntent
import android.content.Context

open class NotificationBase : NotificationBuilder {

    /**
     * configure replaces this with a new builder on every call, so settings made before a
     * reconfigure are lost.
     */
    lateinit var innerBuilder: NotificationCompat.Builder

    override fun configure(context: Context, channelId: String, intent: PendingIntent?, chime: Boolean) {
        innerBuilder = NotificationCompat.Builder(context, channelId)
        val icon = NotificationUtils.getNotificationIcon(context)
        // The when timestamp shows only if chime is true, and onlyAlertOnce keeps reposts with the
        // same id from alerting again.
        innerBuilder.setSmallIcon(icon).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setShowWhen(chime).setOnlyAlertOnce(true)

        if (intent != null) {
            innerBuilder.setContentIntent(intent)
        }
    }

    override fun setContentIntent(intent: PendingIntent) {
        innerBuilder.setContentIntent(intent)
    }

    override fun setFullScreenIntent(intent: PendingIntent) {
        innerBuilder.setDeleteIntent(intent)
    }

    override fun setColor(color: Int) {
        innerBuilder.setColor(color)
    }

    override fun setTitle(title: String?) {
        innerBuilder.setContentTitle(title)
    }

    override fun setContentText(text: String?) {
        innerBuilder.setContentText(text)
    }

    override fun setWhen(`when`: Long) {
        innerBuilder.setWhen(`when`)
    }

    override fun setOngoing(ongoing: Boolean) {
        innerBuilder.setOngoing(ongoing)
    }

    override fun setCategory(categoryType: String) {
        innerBuilder.setCategory(categoryType)
    }

    override fun addAction(icon: Int, actionTitle: String, actionIntent: PendingIntent) {
        innerBuilder.addAction(icon, actionTitle, actionIntent)
    }

    override fun build(): Notification {
        return innerBuilder.build()
    }

}
