/*
 * Renders the running-timer notification in a compact custom layout whose buttons send stop,
 * pause, resume, skip and restart actions to the service. configure creates the builder and the
 * layout. updateTimer then rebuilds the layout, parses the session from a Payload, and either
 * draws the transition screen directly or computes a ViewUpdates set with buildTimerUpdates and
 * applies it. buildTimerUpdates needs no Context, and it passes an optional nowMillis on to
 * TimepointState. The title and text setters write into the layout rather than the builder, so
 * they need configure to have run first.
 */
package notification

import androidx.core.app.NotificationCompat
import app.session.NextTimerState
import app.session.TimepointState
import app.session.TimerNotifications
import app.session.TimerSession
import app.session.TimerSettings
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import co.jalnolia.focusmeter.R

class TimerSystemNotification : NotificationBase() {

    val notificationType = "CustomTimerSystemNotification"
    lateinit var mainLayout: RemoteViews

    override fun configure(context: Context, channelId: String, contentIntent: PendingIntent?,
            chime: Boolean)
    {
        innerBuilder = NotificationCompat.Builder(context, channelId)
        val icon = NotificationUtils.getNotificationIcon(context)
        innerBuilder.setSmallIcon(icon).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setShowWhen(chime).setOnlyAlertOnce(true)
        if (contentIntent != null) {
            innerBuilder.setContentIntent(contentIntent)
        }
        innerBuilder.setStyle(NotificationCompat.DecoratedCustomViewStyle())

        initLayout(context)
    }

    override fun setColor(color: Int) {
        innerBuilder.setColor(color)
    }

    /**
     * Writes into the custom layout rather than the builder's content title. updateTimer replaces
     * mainLayout, so any value set here before it runs is dropped.
     */
    override fun setTitle(title: String?) {
        mainLayout.setTextViewText(R.id.title, title)
    }

    override fun setContentText(text: String?) {
        mainLayout.setTextViewText(R.id.text, text)
    }

    override fun setCategory(categoryType: String) {
        innerBuilder.setCategory(categoryType)
    }

    /**
     * Left empty: buttons come only from the custom layout, so actions added through the interface
     * are ignored.
     */
    override fun addAction(icon: Int, actionTitle: String, actionIntent: PendingIntent) {}

    /**
     * Each call swaps in a new RemoteViews that holds no earlier actions, so every update starts
     * from the layout's defaults and must rebind all five click intents.
     */
    private fun initLayout(context: Context) {
        mainLayout = RemoteViews(context.packageName, R.layout.small_notification)
        innerBuilder.setCustomContentView(mainLayout)
        bindActions(context)
    }

    private fun bindActions(context: Context) {
        mainLayout.setOnClickPendingIntent(R.id.timerStopBtnId, NotificationUtils.createActionIntent(context, "ACTION_STOP"))
        mainLayout.setOnClickPendingIntent(R.id.pauseBtnId, NotificationUtils.createActionIntent(context, "ACTION_PAUSE"))
        mainLayout.setOnClickPendingIntent(R.id.resumeBtnId, NotificationUtils.createActionIntent(context, "ACTION_RESUME"))
        mainLayout.setOnClickPendingIntent(R.id.skipBtnId, NotificationUtils.createActionIntent(context, "ACTION_SKIP_THIS_TIMER"))
        mainLayout.setOnClickPendingIntent(R.id.forceRestartBtnId, NotificationUtils.createActionIntent(context, "ACTION_FORCE_RESTART_FLOW"))
    }

    /**
     * Applies the groups in a fixed order: visibilities, texts, text colors resolved through the
     * context, click intents, and then the accent color if one was set. HashMap order within a
     * group is arbitrary, but each view id appears only once per map.
     */
    fun applyViewUpdates(updates: ViewUpdates, context: Context) {
        for ((viewId, visibility) in updates.visibilities) {
            mainLayout.setViewVisibility(viewId, visibility)
        }
        for ((viewId, text) in updates.texts) {
            mainLayout.setTextViewText(viewId, text)
        }
        for ((viewId, colorKey) in updates.textColors) {
            mainLayout.setTextColor(viewId, TimerNotifications.resolveColor(context, colorKey))
        }
        for ((viewId, action) in updates.clickActions) {
            mainLayout.setOnClickPendingIntent(viewId, NotificationUtils.createActionIntent(context, action))
        }
        updates.color?.let { innerBuilder.setColor(it) }
    }

    fun updateTimer(payload: Payload, context: Context) {
        initLayout(context)

        // A null parse result ends the update with only the click bindings in place.
        val session = TimerSession.fromJson(payload.sessionJson) ?: return
        val settings = payload.settings
        // During a transition the layout is written directly and the ViewUpdates path is skipped.
        if (session.inTransition) {
            updateTransition(session, settings, context)
            return
        }

        val updates = buildTimerUpdates(session, settings)
        applyViewUpdates(updates, context)
    }

    fun buildTimerUpdates(activeSession: TimerSession, settings: TimerSettings,
        nowMillis: Long? = null): ViewUpdates
    {
        val updates = ViewUpdates()
        // nowMillis is handed to TimepointState unchanged; buildTimerUpdates itself never reads
        // it.
        val timepointState = TimepointState.fromSession(activeSession, nowMillis)
        val sessionType = activeSession.sessionType
        val status = activeSession.state
        // timerDirection must be non-null here, or the !! throws.
        val part = activeSession.timerDirection!!
        val title = TimerNotifications.stateLabel(sessionType)
        var colorKey = TimerNotifications.colorKeyForState(sessionType)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            updates.color = TimerNotifications.colorForKey(colorKey)
        }

        val expiresAt = timepointState.expiresAt
        val remainingSecs = timepointState.remainingSecs
        val elapsedSecs = timepointState.elapsedSecs

        val expireTime = TimerNotifications.formatClock(expiresAt, settings.timeFormat)
        // The large number counts down from the remaining seconds or up from the elapsed seconds;
        // any other direction shows 0.
        val reqTime = when (part) {
            TimerSession.SessionPart.CountDown -> remainingSecs
            TimerSession.SessionPart.CountUp -> elapsedSecs
            else -> 0L
        }

        // The boolean is true only when the display format setting is exactly hours-minutes.
        val timeText = TimerNotifications.formatTime(
            reqTime,
            settings.timerDisplayFormat == "hours-minutes"
        )

        val tagsText = TimerNotifications.formatTagsWithPrefix(settings, activeSession.activeSessionTags, "")
        val nextTimerState = NextTimerState.fromJson(activeSession.nextSessionInfo)

        // Status 2: running, status 3: paused.
        when (status) {
            2 -> {
                updates.putText(R.id.text, title)
                updates.putVisibility(R.id.resumeBtnId, View.GONE)
                updates.putVisibility(R.id.pauseBtnId, View.VISIBLE)
                updates.putText(R.id.description, "Ends $expireTime")
                updates.putVisibility(R.id.description, View.VISIBLE)
            }
            3 -> {
                updates.putText(R.id.text, title)
                updates.putVisibility(R.id.resumeBtnId, View.VISIBLE)
                updates.putVisibility(R.id.pauseBtnId, View.GONE)
                updates.putText(R.id.description, "Paused")
                updates.putVisibility(R.id.description, View.VISIBLE)
                // A pause changes only the title text color. updates.color was already set from
                // the session-type key above, so the accent keeps the session color.
                colorKey = "mainBlue"
            }
            else -> {}
        }

        // For any status other than 2 or 3, the text, the description and the pause and resume
        // buttons get no update and keep the layout's defaults. The time, tags, title color and
        // the skip-or-restart choice are set for every status.
        updates.putText(R.id.title, timeText)
        if (tagsText.isNotEmpty()) {
            updates.putText(R.id.subdescription, tagsText)
            updates.putVisibility(R.id.subdescription, View.VISIBLE)
        } else {
            updates.putVisibility(R.id.subdescription, View.GONE)
        }
        updates.putTextColor(R.id.title, colorKey)

        // A queued next timer offers skip; without one, force restart takes its place.
        if (nextTimerState.hasNextTimer) {
            updates.putVisibility(R.id.skipBtnId, View.VISIBLE)
            updates.putVisibility(R.id.forceRestartBtnId, View.GONE)
        } else {
            updates.putVisibility(R.id.skipBtnId, View.GONE)
            updates.putVisibility(R.id.forceRestartBtnId, View.VISIBLE)
        }

        // Binding stop explicitly means that applying these updates to a layout where a transition
        // bound it to ACTION_STOP_APP restores ACTION_STOP.
        updates.putClickAction(R.id.timerStopBtnId, "ACTION_STOP")
        return updates
    }


    /**
     * Draws the pause between sessions: the title, colors and label come from the upcoming session
     * type, not the current one.
     */
    fun updateTransition(session: TimerSession, settings: TimerSettings, context: Context) {
        val nextSessionType = session.transitionNextTimerType
        val title = TimerNotifications.stateLabel(nextSessionType)
        val colorKey = TimerNotifications.colorKeyForState(nextSessionType)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            innerBuilder.setColor(TimerNotifications.colorForKey(colorKey))
        }
        // The title color here comes straight from colorForKey, not from resolveColor with the
        // context as in the timer path.
        mainLayout.setTextColor(R.id.title, TimerNotifications.colorForKey(colorKey))

        val timepointState = TimepointState.fromSessionSimple(session)
        val remainingSecs = timepointState.remainingSecs
        val tagsText = TimerNotifications.formatTagsWithPrefix(settings, session.activeSessionTags, "")
        if (tagsText.isNotEmpty()) {
            mainLayout.setTextViewText(R.id.description, tagsText)
            mainLayout.setViewVisibility(R.id.description, View.VISIBLE)
        } else {
            mainLayout.setViewVisibility(R.id.description, View.GONE)
        }

        // Integer division truncates: 90 seconds gives 1 and the singular min, 300 gives 5 mins,
        // and anything under 60 gives 0 mins.
        val minutes = session.transitionDurationSecs / 60
        val unit = if (minutes == 1) "min" else "mins"

        mainLayout.setTextViewText(R.id.title, TimerNotifications.formatTime(remainingSecs))
        mainLayout.setTextViewText(R.id.text, "Transition \u00b7 Next: %s %s %s".format(title, minutes, unit))

        // Only skip and stop remain visible during a transition. Both are rebound below, skip to
        // ACTION_NEXT and stop to ACTION_STOP_APP, replacing the bindings from bindActions.
        mainLayout.setViewVisibility(R.id.resumeBtnId, View.GONE)
        mainLayout.setViewVisibility(R.id.pauseBtnId, View.GONE)
        mainLayout.setViewVisibility(R.id.forceRestartBtnId, View.GONE)
        mainLayout.setViewVisibility(R.id.skipBtnId, View.VISIBLE)
        mainLayout.setViewVisibility(R.id.timerStopBtnId, View.VISIBLE)
        mainLayout.setViewVisibility(R.id.subdescription, View.GONE)

        mainLayout.setOnClickPendingIntent(R.id.skipBtnId, NotificationUtils.createActionIntent(context, "ACTION_NEXT"))
        mainLayout.setOnClickPendingIntent(R.id.timerStopBtnId, NotificationUtils.createActionIntent(context, "ACTION_STOP_APP"))
    }

}
