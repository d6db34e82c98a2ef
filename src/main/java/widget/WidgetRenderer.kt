/*
 * Turns one widget's stored WidgetData and WidgetConfig into the RemoteViews for a timer widget.
 * setData must run before buildViews, because every render reads the lateinit widgetConfig in
 * applyTheme and checks widgetData for a session. Without a session, renderDefault draws a fixed
 * idle state. Otherwise tag values are read from the JSON array, TimerStateMapper.buildState
 * resolves texts, colors, drawables and actions, and each button gets a PendingIntent that either
 * sends an action to BgService or opens MainActivity.
 */
package widget

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import app.session.AppHelpers
import app.session.TimerNotifications
import co.jalnolia.focusmeter.BgService
import co.jalnolia.focusmeter.LoggerFactory
import co.jalnolia.focusmeter.MainActivity
import co.jalnolia.focusmeter.R
import co.jalnolia.focusmeter.widget.WidgetThemeStyles
import org.json.JSONException
import timer.TimerStateMapper

/**
 * Builds the widget's RemoteViews from the current widget data and config.
 */
class WidgetRenderer(
    private val context: Context,
    private val widgetId: Int
) : BaseWidget() {

    private val logger = LoggerFactory.createLogger("WidgetRenderer")
    private var widgetData: WidgetData? = null
    /**
     * Assigned only in setData, so calling buildViews first throws
     * UninitializedPropertyAccessException from applyTheme.
     */
    private lateinit var widgetConfig: WidgetConfig

    /**
     * When non-null, its parsed theme replaces widgetConfig.theme in applyTheme.
     */
    private var themeName: String? = null

    /**
     * The widgetId parameter shadows the constructor property, and every PendingIntent built here
     * uses the parameter. The theme is applied before the session check, so the default state is
     * themed too.
     */
    override fun buildViews(widgetId: Int): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_timer)
        applyTheme(views)

        val session = widgetData?.session
        if (session == null) {
            logger.warn("Session is null in render method, showing default state")
            return renderDefault(views, widgetId)
        }

        val tags = mutableListOf<String>()
        // A JSONException ends parsing at the failing entry but keeps the tags already collected.
        // For example, if the third entry lacks "tagValue", the first two values are still passed
        // on.
        try {
            widgetData?.tags?.let { tagsJson ->
                for (i in 0 until tagsJson.length()) {
                    val tagObj = tagsJson.getJSONObject(i)
                    val tagValue = tagObj.getString("tagValue")
                    tags.add(tagValue)
                }
            }
        } catch (e: JSONException) {
            logger.error("JSONException while parsing tag data for builder", e)
        }

        // Missing data counts as having no default flows. This also decides below whether the main
        // button sends an action or opens the app.
        val hasDefaultFlows = widgetData?.hasDefaultFlows ?: false

        val resolved = TimerStateMapper.buildState(
            session = session,
            notificationData = widgetData?.userSettings,
            hasNext = widgetData?.hasNextTimer ?: false,
            hasDefaultFlows = hasDefaultFlows,
            currentTimer = widgetData?.currentTimer,
            tags = tags
        )

        views.setTextViewText(R.id.widget_countdown, resolved.countdownText)
        views.setTextColor(R.id.widget_countdown, resolved.countdownColor)

        views.setTextViewText(R.id.widget_session_type, resolved.sessionTypeText)
        views.setTextViewText(R.id.widget_upper_text, resolved.upperText)

        views.setImageViewResource(R.id.widget_main_button, resolved.mainButtonDrawable)

        // INVISIBLE keeps the button's space in the layout, unlike the GONE used for the extension
        // and tag views, which collapse.
        views.setViewVisibility(
            R.id.widget_next_button,
            if (resolved.nextButtonVisible) View.VISIBLE else View.INVISIBLE
        )
        views.setImageViewResource(
            R.id.widget_next_button,
            resolved.nextButtonDrawable
        )
        // The click intent is attached even when the button is hidden, using whatever action
        // buildState resolved.
        views.setOnClickPendingIntent(
            R.id.widget_next_button,
            createActionIntent(widgetId, resolved.nextButtonAction)
        )

        views.setViewVisibility(
            R.id.widget_stop_button,
            if (resolved.stopButtonVisible) View.VISIBLE else View.INVISIBLE
        )

        views.setViewVisibility(
            R.id.widget_extension_button,
            if (resolved.extensionButtonVisible) View.VISIBLE else View.GONE
        )

        // When there is no tag, the text is cleared as well as hidden, so no stale tag remains in
        // the views.
        views.setTextViewText(R.id.widget_tag_text, resolved.tagText ?: "")
        views.setViewVisibility(
            R.id.widget_tag_text,
            if (resolved.tagText != null) View.VISIBLE else View.GONE
        )
        views.setViewVisibility(
            R.id.widget_tag_extra_info,
            if (resolved.tagExtraVisible) View.VISIBLE else View.GONE
        )

        // The stop and extension buttons always get fixed action names, whatever their visibility.
        views.setOnClickPendingIntent(
            R.id.widget_stop_button,
            createActionIntent(widgetId, "ACTION_STOP")
        )

        views.setOnClickPendingIntent(
            R.id.widget_extension_button,
            createActionIntent(widgetId, "ACTION_START_EXTENSION_TIMER")
        )

        // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP reuses an
        // existing MainActivity and drops the activities above it.
        val countdownIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        // The widget's id as request code with FLAG_CANCEL_CURRENT means each render replaces this
        // widget's previous app-opening PendingIntent rather than reusing it.
        val countdownPendingIntent = PendingIntent.getActivity(
            context,
            widgetId,
            countdownIntent,
            AppHelpers.withImmutableFlag(PendingIntent.FLAG_CANCEL_CURRENT)
        )

        views.setOnClickPendingIntent(
            R.id.widget_countdown,
            countdownPendingIntent
        )

        // With default flows, the main button sends the resolved action to BgService. Without
        // them, it shares the countdown's intent and only opens the app.
        val buttonPendingIntent = if (hasDefaultFlows) {
            createActionIntent(widgetId, resolved.mainButtonAction)
        } else {
            countdownPendingIntent
        }

        views.setOnClickPendingIntent(
            R.id.widget_main_button,
            buttonPendingIntent
        )

        return views
    }

    /**
     * Stores references only and builds no views. buildViews must be called afterwards to render
     * them.
     */
    override fun setData(data: WidgetData, config: WidgetConfig) {

        widgetData = data

        widgetConfig = config
    }

    private fun applyTheme(views: RemoteViews) {
        val name = themeName
        // The override theme comes from themeName when it is set. Otherwise the configured theme
        // is used.
        val theme = if (name != null) WidgetThemeStyles.parseTheme(name) else widgetConfig.theme
        val colors = WidgetThemeStyles.getThemeColors(theme)

        views.setTextColor(
            R.id.widget_upper_text,
            colors.textColor
        )
        views.setTextColor(
            R.id.widget_session_type,
            colors.textColor
        )
        views.setTextColor(
            R.id.widget_tag_text,
            colors.textColor
        )
        views.setTextColor(
            R.id.widget_tag_extra_info,
            colors.textColor
        )
        views.setTextColor(
            R.id.widget_separator,
            colors.textColor
        )

        // The background drawable depends on both the theme and the transparency flag. It is
        // applied through the container's setBackgroundResource method, because RemoteViews can
        // only call view methods by name.
        val backgroundRes = WidgetThemeStyles.getBackgroundDrawable(
            theme,
            widgetConfig.backgroundTransparent
        )
        views.setInt(
            R.id.widget_container,
            "setBackgroundResource",
            backgroundRes
        )
    }

    /**
     * Builds the intent BgService receives for a widget button, with a "notification-action" type
     * and the action name as extras. The request code is widgetId * 10000 plus the action's code,
     * so widget 7 with action code 3 gets 70003. FLAG_CANCEL_CURRENT means each render replaces
     * the previous intent for that pair.
     */
    private fun createActionIntent(
        widgetId: Int,
        actionType: String
    ): PendingIntent {
        val intent = Intent(context, BgService::class.java).apply {
            putExtra("TYPE", "notification-action")
            putExtra("ACTION_TYPE", actionType)
        }

        // Distinct request code per widget and action
        val requestCode =
            widgetId * 10000 + TimerNotifications.actionCode(actionType)

        // From O on, the click starts BgService as a foreground service, since a background app may
        // not start a plain service. Earlier versions use a plain service start.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PendingIntent.getForegroundService(
                context,
                requestCode,
                intent,
                AppHelpers.withImmutableFlag(PendingIntent.FLAG_CANCEL_CURRENT)
            )
        } else {
            PendingIntent.getService(
                context,
                requestCode,
                intent,
                AppHelpers.withImmutableFlag(PendingIntent.FLAG_CANCEL_CURRENT)
            )
        }
    }

    /**
     * Draws an idle focus state: "25:00" in the color for type 1, a play icon, and all optional
     * controls hidden. No BgService intents are attached here. Both the countdown and the main
     * button only open the app.
     */
    private fun renderDefault(views: RemoteViews, widgetId: Int): RemoteViews {
        views.setViewVisibility(
            R.id.widget_stop_button,
            View.INVISIBLE
        )
        views.setViewVisibility(
            R.id.widget_next_button,
            View.INVISIBLE
        )
        views.setViewVisibility(
            R.id.widget_extension_button,
            View.GONE
        )
        views.setViewVisibility(
            R.id.widget_tag_text,
            View.GONE
        )
        views.setViewVisibility(
            R.id.widget_tag_extra_info,
            View.GONE
        )

        views.setTextViewText(
            R.id.widget_session_type,
            "FOCUS"
        )

        views.setTextViewText(
            R.id.widget_countdown,
            "25:00"
        )
        views.setTextColor(
            R.id.widget_countdown,
            TimerStateMapper.colorForType(1)
        )

        views.setTextViewText(
            R.id.widget_upper_text,
            ""
        )

        views.setImageViewResource(
            R.id.widget_main_button,
            R.drawable.icon_play
        )

        val countdownIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        // This uses the same request code (widgetId) as the countdown intent in buildViews, so the
        // two renders replace each other's app-opening intent.
        val countdownPendingIntent = PendingIntent.getActivity(
            context,
            widgetId,
            countdownIntent,
            AppHelpers.withImmutableFlag(PendingIntent.FLAG_CANCEL_CURRENT)
        )

        views.setOnClickPendingIntent(
            R.id.widget_countdown,
            countdownPendingIntent
        )
        views.setOnClickPendingIntent(
            R.id.widget_main_button,
            countdownPendingIntent
        )

        return views
    }
}
