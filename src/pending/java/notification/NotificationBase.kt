package notification

import F.m_2
import android.app.Notification
import android.app.PendingIntent
import android.content.Context

/**
 * Forwards NotificationBuilder calls to innerBuilder. configure must run before any other method,
 * or the lateinit access throws.
 */
open class NotificationBase : NotificationBuilder {

    lateinit var innerBuilder: m_2.d_2

    /**
     * Replaces any earlier builder. Subclasses override this with their own full setup.
     */
    override fun configure(context: Context, channelId: String, intent: PendingIntent?, chime: Boolean) {
        innerBuilder = m_2.d_2(context, channelId)
        val icon = NotificationUtils.getNotificationIcon(context)
        innerBuilder.v(icon).y(1).u(chime).s(true)

        if (intent != null) {
            innerBuilder.i(intent)
        }
    }

    override fun setContentIntent(intent: PendingIntent) {
        innerBuilder.p(intent, true)
    }

    override fun setFullScreenIntent(intent: PendingIntent) {
        innerBuilder.n(intent)
    }

    override fun setSmallIcon(i: Int) {
        innerBuilder.h(i)
    }

    override fun setTitle(title: String?) {
        innerBuilder.k(title)
    }

    override fun setContentText(text: String?) {
        innerBuilder.j(text)
    }

    override fun setWhen(`when`: Long) {
        innerBuilder.z(`when`)
    }

    override fun setOngoing(ongoing: Boolean) {
        innerBuilder.r(ongoing)
    }

    override fun setCategory(categoryType: String) {
        innerBuilder.f(categoryType)
    }

    override fun addAction(icon: Int, actionTitle: String, actionIntent: PendingIntent) {
        innerBuilder.a(icon, actionTitle, actionIntent)
    }

    override fun build(): Notification {
        return innerBuilder.b()
    }

}
