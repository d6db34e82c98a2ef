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
import co.jalnolia.focusmeter.DrawableIds
import co.jalnolia.focusmeter.LayoutIds
import co.jalnolia.focusmeter.LoggerFactory
import co.jalnolia.focusmeter.MainActivity
import co.jalnolia.focusmeter.ViewIds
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
     * Must be set through setData before buildViews runs, because applyTheme reads it and an unset
     * lateinit property throws.
     */
    private lateinit var widgetConfig: WidgetConfig

    /**
     * When non-null, this theme name overrides the theme in widgetConfig.
     */
    private var themeName: String? = null

    override fun buildViews(widgetId: Int): RemoteViews {
        val views = RemoteViews(context.packageName, LayoutIds.WIDGET)
        // The theme is applied before the session check, so the default state is themed too.
        applyTheme(views)

        val session = widgetData?.session
        if (session == null) {
            logger.warn("Session is null in render method, showing default state")
            return renderDefault(views, widgetId)
        }

        val tags = mutableListOf<String>()
        // A malformed tag entry ends parsing at that entry. Tags added before it are kept, and the
        // render goes on with that partial list.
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

        // This flag also decides later whether the main button runs a timer action or just opens
        // the app.
        val hasDefaultFlows = widgetData?.hasDefaultFlows ?: false

        val resolved = TimerStateMapper.buildState(
            session = session,
            notificationData = widgetData?.userSettings,
            hasNext = widgetData?.hasNextTimer ?: false,
            restoreSaved = hasDefaultFlows,
            json = widgetData?.currentTimer,
            tags = tags
        )

        views.setTextViewText(ViewIds.WIDGET_COUNTDOWN, resolved.countdownText)
        views.setTextColor(ViewIds.WIDGET_COUNTDOWN, resolved.countdownColor)

        views.setTextViewText(ViewIds.WIDGET_SESSION_TYPE, resolved.sessionTypeText)
        views.setTextViewText(ViewIds.WIDGET_UPPER_TEXT, resolved.upperText)

        views.setImageViewResource(ViewIds.WIDGET_MAIN_BUTTON, resolved.mainButtonDrawable)

        // INVISIBLE keeps the next button's space so the row does not shift. The extension and tag
        // views use GONE and collapse instead.
        views.setViewVisibility(
            ViewIds.WIDGET_NEXT_BUTTON,
            if (resolved.nextButtonVisible) android.view.View.VISIBLE else android.view.View.INVISIBLE
        )
        views.setImageViewResource(
            ViewIds.WIDGET_NEXT_BUTTON,
            resolved.nextButtonDrawable
        )
        views.setOnClickPendingIntent(
            ViewIds.WIDGET_NEXT_BUTTON,
            createActionIntent(widgetId, resolved.nextButtonAction)
        )

        views.setViewVisibility(
            ViewIds.WIDGET_STOP_BUTTON,
            if (resolved.stopButtonVisible) android.view.View.VISIBLE else android.view.View.INVISIBLE
        )

        views.setViewVisibility(
            ViewIds.WIDGET_EXTENSION_BUTTON,
            if (resolved.extensionButtonVisible) android.view.View.VISIBLE else android.view.View.GONE
        )

        // A null tag gets empty text and a GONE view, so no stale tag from an earlier render stays
        // visible.
        views.setTextViewText(ViewIds.WIDGET_TAG_TEXT, resolved.tagText ?: "")
        views.setViewVisibility(
            ViewIds.WIDGET_TAG_TEXT,
            if (resolved.tagText != null) android.view.View.VISIBLE else android.view.View.GONE
        )
        views.setViewVisibility(
            ViewIds.WIDGET_TAG_EXTRA_INFO,
            if (resolved.tagExtraVisible) android.view.View.VISIBLE else android.view.View.GONE
        )

        views.setOnClickPendingIntent(
            ViewIds.WIDGET_STOP_BUTTON,
            createActionIntent(widgetId, "ACTION_STOP")
        )

        views.setOnClickPendingIntent(
            ViewIds.WIDGET_EXTENSION_BUTTON,
            createActionIntent(widgetId, "ACTION_START_EXTENSION_TIMER")
        )

        val countdownIntent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK lets the activity start from outside an Activity. CLEAR_TOP reuses an
            // existing MainActivity instead of stacking another one.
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
            ViewIds.WIDGET_COUNTDOWN,
            countdownPendingIntent
        )

        // Without default flows, the main button opens the app, the same as tapping the countdown.
        val buttonPendingIntent = if (hasDefaultFlows) {
            createActionIntent(widgetId, resolved.mainButtonAction)
        } else {
            countdownPendingIntent
        }

        views.setOnClickPendingIntent(
            ViewIds.WIDGET_MAIN_BUTTON,
            buttonPendingIntent
        )

        return views
    }

    /**
     * Call this before buildViews, since buildViews and applyTheme read both fields.
     */
    override fun setData(data: WidgetData, config: WidgetConfig) {

        widgetData = data

        widgetConfig = config
    }

    private fun applyTheme(views: RemoteViews) {
        val name = themeName
        val theme = if (name != null) WidgetThemeStyles.parseTheme(name) else widgetConfig.theme
        val colors = WidgetThemeStyles.getThemeColors(theme)

        views.setTextColor(
            ViewIds.WIDGET_UPPER_TEXT,
            colors.textColor
        )
        views.setTextColor(
            ViewIds.WIDGET_SESSION_TYPE,
            colors.textColor
        )
        views.setTextColor(
            ViewIds.WIDGET_TAG_TEXT,
            colors.textColor
        )
        views.setTextColor(
            ViewIds.WIDGET_TAG_EXTRA_INFO,
            colors.textColor
        )
        views.setTextColor(
            ViewIds.WIDGET_SEPARATOR,
            colors.textColor
        )

        val backgroundRes = WidgetThemeStyles.getBackgroundDrawable(
            theme,
            widgetConfig.backgroundTransparent
        )
        views.setInt(
            ViewIds.WIDGET_CONTAINER,
            "setBackgroundResource",
            backgroundRes
        )
    }

    /**
     * The request code is widgetId * 10000 plus the action code. For example, widget 3 with action
     * code 2 gives 30002. It stays unique per widget and action only while action codes remain
     * between 0 and 9999.
     */
    private fun createActionIntent(
        widgetId: Int,
        actionType: String
    ): PendingIntent {
        val intent = Intent(context, BgService::class.java).apply {
            // Widget clicks are tagged the same way as notification actions, and ACTION_TYPE names
            // the action for BgService.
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
     * Fallback for when there is no session. It hides every control except the main button and
     * shows fixed start text. Both the countdown and the main button only open the app.
     */
    private fun renderDefault(views: RemoteViews, widgetId: Int): RemoteViews {
        views.setViewVisibility(
            ViewIds.WIDGET_STOP_BUTTON,
            View.INVISIBLE
        )
        views.setViewVisibility(
            ViewIds.WIDGET_NEXT_BUTTON,
            View.INVISIBLE
        )
        views.setViewVisibility(
            ViewIds.WIDGET_EXTENSION_BUTTON,
            View.GONE
        )
        views.setViewVisibility(
            ViewIds.WIDGET_TAG_TEXT,
            View.GONE
        )
        views.setViewVisibility(
            ViewIds.WIDGET_TAG_EXTRA_INFO,
            View.GONE
        )

        views.setTextViewText(
            ViewIds.WIDGET_SESSION_TYPE,
            "FOCUS"
        )

        views.setTextViewText(
            ViewIds.WIDGET_COUNTDOWN,
            "25:00"
        )
        views.setTextColor(
            ViewIds.WIDGET_COUNTDOWN,
            TimerStateMapper.colorForType(1)
        )

        views.setTextViewText(
            ViewIds.WIDGET_UPPER_TEXT,
            ""
        )

        views.setImageViewResource(
            ViewIds.WIDGET_MAIN_BUTTON,
            DrawableIds.BUTTON_START
        )

        val countdownIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        val countdownPendingIntent = PendingIntent.getActivity(
            context,
            widgetId,
            countdownIntent,
            AppHelpers.withImmutableFlag(PendingIntent.FLAG_CANCEL_CURRENT)
        )

        views.setOnClickPendingIntent(
            ViewIds.WIDGET_COUNTDOWN,
            countdownPendingIntent
        )
        views.setOnClickPendingIntent(
            ViewIds.WIDGET_MAIN_BUTTON,
            countdownPendingIntent
        )

        return views
    }

    companion object {
    }
}
