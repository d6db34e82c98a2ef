/*
 * Builds an ongoing alarm-category notification whose body is a custom RemoteViews layout with two
 * buttons. Each button sends a service action through NotificationUtils. configure must run first:
 * it creates the builder from NotificationBase, sets the small icon, the delete intent and the
 * decorated custom-view style, then calls initLayout. updateContent later rebuilds the layout from
 * scratch and fills in the title, message, button visibility and a tinted status icon, so the
 * notification is complete only after both calls.
 */
package notification

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.graphics.drawable.toBitmap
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

    override fun configure(context: Context, channelId: String, contentIntent: PendingIntent?,
            chime: Boolean)
    {
        innerBuilder = NotificationCompat.Builder(context, channelId)
        val icon = NotificationUtils.getNotificationIcon(context)

        // Dismissing the notification silences the reminder.
        val silenceIntent = TimerNotifications.createActionIntent(
            context,
            "ACTION_SILENCE_REMINDER_CANCEL"
        )
        // The notification stays ongoing and uses the alarm category. Unlike the other
        // notifications here it does not set onlyAlertOnce, so each repost of the builder can
        // alert again.
        innerBuilder.setSmallIcon(icon).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setShowWhen(chime).setOngoing(true).setCategory(NotificationCompat.CATEGORY_ALARM).setDeleteIntent(silenceIntent)
        if (contentIntent != null) {
            innerBuilder.setContentIntent(contentIntent)
        }

        innerBuilder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
        initLayout(context)

    }

    /**
     * Creates a fresh RemoteViews and installs it as the custom content view. The new object
     * carries no earlier actions, so bindActions must run again each time or the buttons would
     * have no click intents.
     */
    fun initLayout(context: Context) {
        mainLayout = RemoteViews(context.packageName, R.layout.notification)
        innerBuilder.setCustomContentView(mainLayout)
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

    fun updateContent(context: Context, sessionType: Int, title: String, message: String,
                      allowCancel: Boolean, allowSnooze: Boolean) {
        initLayout(context)

        val colorKey = TimerNotifications.colorKeyForState(sessionType)
        // Below API 26 the accent color is left unset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            innerBuilder.setColor(TimerNotifications.colorForKey(colorKey))
        }

        // The silence button shows only when cancelling is allowed, and the stop button only when
        // snoozing is.
        val silenceVisibility = if (allowCancel) View.VISIBLE else View.GONE
        mainLayout.setViewVisibility(R.id.defaultCallBtnId, silenceVisibility)
        val stopVisibility = if (allowSnooze) View.VISIBLE else View.GONE
        mainLayout.setViewVisibility(R.id.stopCallBtnId, stopVisibility)
        mainLayout.setTextViewText(R.id.titleId, title)
        mainLayout.setTextViewText(R.id.contentId, message)

        // The item icon is tinted with the color resolved for the session type's key and sent to
        // the layout as a bitmap; if getDrawable returns null, the !! throws.
        val icon = AppCompatResources.getDrawable(context, R.drawable.ic_notification_item)
        val tintedIcon = DrawableCompat.wrap(icon!!)
        DrawableCompat.setTint(tintedIcon, TimerNotifications.resolveColor(context, colorKey))
        val iconBitmap = tintedIcon.toBitmap()
        mainLayout.setImageViewBitmap(R.id.iconIndicatorId, iconBitmap)
    }

}
