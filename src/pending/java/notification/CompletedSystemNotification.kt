package notification

import F.m_2
import app.session.TimerNotifications
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import co.jalnolia.focusmeter.R

public class CompletedSystemNotification : NotificationBase() {

    lateinit var mainLayout: RemoteViews
    val notificationType = "CustomCompletedSystemNotification"

    /**
     * Each call replaces innerBuilder with a new one, so nothing set on an earlier builder carries
     * over.
     */
    override fun configure(context: Context, channelId: String, contentIntent: PendingIntent?,
            chime: Boolean)
    {
        innerBuilder = m_2.d_2(context, channelId)
        val icon = NotificationUtils.getNotificationIcon(context)

        // Dismissing the notification silences the reminder.
        val silenceIntent = TimerNotifications.createActionIntent(
            context,
            "ACTION_SILENCE_REMINDER_CANCEL"
        )
        // The silence intent is passed to n(); the comment above ties dismissing this notification
        // to silencing the reminder.
        innerBuilder.v(icon).y(1).u(chime).r(true).f("alarm").n(silenceIntent)
        if (contentIntent != null) {
            innerBuilder.i(contentIntent)
        }

        innerBuilder.w(m_2.e_2())
        // Must come after innerBuilder is assigned, because initLayout hands the layout to the
        // builder.
        initLayout(context)

    }

    /**
     * A fresh RemoteViews on every call means earlier text and visibility changes are dropped, not
     * stacked.
     */
    fun initLayout(context: Context) {
        mainLayout = RemoteViews(context.packageName, R.layout.notification)
        innerBuilder.m(mainLayout)
        bindActions(context)
    }

    fun bindActions(context: Context) {
        mainLayout.setOnClickPendingIntent(
            R.id.stopCallBtnId,
            NotificationUtils.createActionIntent(context, "ACTION_STOP_REMINDER")
        )

        mainLayout.setOnClickPendingIntent(
            R.id.defaultCallBtnId,
            NotificationUtils.createActionIntent(context, "ACTION_SILENCE_REMINDER")
        )
    }

    fun updateContent(context: Context, state: Int, title: String, message: String,
                      chime: Boolean, vibrate: Boolean) {
        initLayout(context)

        val colorKey = TimerNotifications.colorKeyForState(state)
        // The accent colour is only applied on API 26 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            innerBuilder.h(TimerNotifications.colorForKey(colorKey))
        }

        // The silence button shows only when chime is on, and the stop button only when vibrate is
        // on.
        val silenceVisibility = if (chime) View.VISIBLE else View.GONE
        mainLayout.setViewVisibility(R.id.defaultCallBtnId, silenceVisibility)
        val stopVisibility = if (vibrate) View.VISIBLE else View.GONE
        mainLayout.setViewVisibility(R.id.stopCallBtnId, stopVisibility)
        mainLayout.setTextViewText(R.id.titleId, title)
        mainLayout.setTextViewText(R.id.contentId, message)

        val quItem = h.a_2.b(context, R.drawable.ic_notification_item)
        // A null drawable throws here.
        val quItemWrapper = K.a_2.r(quItem!!)
        K.a_2.n(quItemWrapper, TimerNotifications.resolveColor(context, colorKey))
        val quIcon = K.b_2.b(quItemWrapper!!, 0, 0, null, 7, null)
        mainLayout.setImageViewBitmap(R.id.iconIndicatorId, quIcon)
    }

}
