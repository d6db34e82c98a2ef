/*
 * Shows the notification for a finished timer session, using a custom layout whose stop, extend,
 * next and restart buttons each send a service action. configure builds the shared builder and
 * layout. updateEnded then parses the session JSON from a Payload, rebuilds the layout, and fills
 * in the tinted ended icon, the end time, the tags and the next-timer text. Whether next or
 * restart shows depends on the session's next-timer info, and whether extend shows depends on the
 * extension settings.
 */
package notification

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.graphics.drawable.toBitmap
import app.session.NextTimerState
import app.session.TimepointState
import app.session.TimerNotifications
import app.session.TimerSession
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import co.jalnolia.focusmeter.R

class EndedSystemNotification : NotificationBase() {

    val notificationType = "CustomCompletedSystemNotification"
    lateinit var mainLayout: RemoteViews

    override fun configure(context: Context, channelId: String, contentIntent: PendingIntent?,
            chime: Boolean)
    {
        innerBuilder = NotificationCompat.Builder(context, channelId)
        val icon = NotificationUtils.getNotificationIcon(context)
        // setOnlyAlertOnce(true) makes reposts under the same notification id update silently
        // after the first alert.
        innerBuilder.setSmallIcon(icon).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setShowWhen(chime).setOnlyAlertOnce(true)
        if (contentIntent != null) {
            innerBuilder.setContentIntent(contentIntent)
        }
        innerBuilder.setStyle(NotificationCompat.DecoratedCustomViewStyle())

        initLayout(context)
    }

    /**
     * A new RemoteViews replaces the content view on every call, so nothing from a previous update
     * carries over and bindActions must reattach all four click intents.
     */
    private fun initLayout(context: Context) {
        mainLayout = RemoteViews(context.packageName, R.layout.notification_ended)
        innerBuilder.setCustomContentView(mainLayout)
        bindActions(context)
    }

    private fun bindActions(context: Context) {
        mainLayout.setOnClickPendingIntent(R.id.stopBtnId, NotificationUtils.createActionIntent(context, "ACTION_STOP_APP"))
        mainLayout.setOnClickPendingIntent(R.id.extendBtnId, NotificationUtils.createActionIntent(context, "ACTION_START_EXTENSION_TIMER"))
        mainLayout.setOnClickPendingIntent(R.id.nextBtnId, NotificationUtils.createActionIntent(context, "ACTION_NEXT"))
        mainLayout.setOnClickPendingIntent(R.id.restartBtnId, NotificationUtils.createActionIntent(context, "ACTION_RESTART_FLOW"))
    }

    fun updateEnded(payload: Payload, context: Context) {
        initLayout(context)

        // If fromJson yields null, the method returns here and leaves a freshly bound layout with
        // none of its text or visibility set.
        val session = TimerSession.fromJson(payload.sessionJson) ?: return
        val settings = payload.settings
        val sessionType = session.sessionType
        val title = TimerNotifications.stateLabel(sessionType)
        val colorKey = TimerNotifications.colorKeyForState(sessionType)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            innerBuilder.setColor(TimerNotifications.colorForKey(colorKey))
        }

        val icon = AppCompatResources.getDrawable(context, R.drawable.ic_notification_ended)
        val tintedIcon = DrawableCompat.wrap(icon!!)
        DrawableCompat.setTint(tintedIcon, TimerNotifications.resolveColor(context, colorKey))
        val iconBitmap = tintedIcon.toBitmap()
        mainLayout.setImageViewBitmap(R.id.endedIconId, iconBitmap)
        val clockTimepoint = TimepointState.fromSession(session)
        // The end time is the timepoint's expiresAt, formatted with the user's time format and
        // placed into the Ended label.
        val clockValues = arrayOf(TimerNotifications.formatClock(clockTimepoint.expiresAt, settings.timeFormat))
        val endedText = "Ended %s".format(*clockValues)
        val tagsText = TimerNotifications.formatTagsWithPrefix(settings, session.activeSessionTags, "")

        mainLayout.setTextViewText(R.id.endedTitleId, title)
        mainLayout.setTextViewText(R.id.timeId, endedText)
        // When the formatted tags are empty, the tags row is hidden rather than left blank.
        if (tagsText.isNotEmpty()) {
            mainLayout.setTextViewText(R.id.tagsId, tagsText)
            mainLayout.setViewVisibility(R.id.tagsId, View.VISIBLE)
        } else {
            mainLayout.setViewVisibility(R.id.tagsId, View.GONE)
        }

        val nextTimerState = NextTimerState.fromJson(session.nextSessionInfo)
        // With a next timer queued, its description and the next button show and restart hides;
        // with none, only the restart button shows.
        if (nextTimerState.hasNextTimer) {
            mainLayout.setTextViewText(R.id.nextId, TimerNotifications.describeNext(nextTimerState.nextTimer))
            mainLayout.setViewVisibility(R.id.nextId, View.VISIBLE)
            mainLayout.setViewVisibility(R.id.nextBtnId, View.VISIBLE)
            mainLayout.setViewVisibility(R.id.restartBtnId, View.GONE)
        } else {
            mainLayout.setViewVisibility(R.id.nextId, View.GONE)
            mainLayout.setViewVisibility(R.id.nextBtnId, View.GONE)
            mainLayout.setViewVisibility(R.id.restartBtnId, View.VISIBLE)
        }

        // Extend shows only while extensions are enabled and fewer have been used than the
        // maximum: with timerMaxExtension 2, a count of 1 shows it and a count of 2 hides it.
        if (settings.canExtendTimer && session.timerExtensionCount < settings.timerMaxExtension) {
            mainLayout.setViewVisibility(R.id.extendBtnId, View.VISIBLE)
        } else {
            mainLayout.setViewVisibility(R.id.extendBtnId, View.GONE)
        }
    }
}
