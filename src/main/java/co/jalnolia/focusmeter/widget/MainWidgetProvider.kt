/*
 * Redraws home-screen widgets through renderers that subclasses supply. A launcher update passes
 * nulls, which leaves the loader to supply all data. The update broadcast instead has its extras
 * parsed into a session, settings and flow. Either way, render walks the widget ids in turn: it
 * gets a renderer, gives it data and that widget's config, then pushes its views to
 * AppWidgetManager.
 */
package co.jalnolia.focusmeter.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import app.session.ActiveFlowData
import app.session.TimerSession
import app.session.TimerSettings
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import widget.BaseWidget
import widget.WidgetDataLoader

/**
 * Draws the app's widgets: on the launcher's updates from what is stored, and on the
 * "co.jalnolia.focusmeter.update_widget" broadcast from the session, settings and flow it carries.
 */
abstract class MainWidgetProvider : AppWidgetProvider() {
    abstract fun debugLog(value: String?)

    abstract fun getRenderer(context: Context, widgetId: Int): BaseWidget

    abstract fun getWidgetIds(context: Context?, appWidgetManager: AppWidgetManager): IntArray

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action, including the launcher's own widget update, goes to AppWidgetProvider,
        // which dispatches it to onUpdate.
        if (intent.action != UPDATE_ACTION) {
            super.onReceive(context, intent)
            return
        }
        val session = intent.getStringExtra("activeSession")?.let { TimerSession.fromJson(it) }
        val settings = intent.getStringExtra("userSettings")?.let { TimerSettings.fromJson(it) }
        // A flow is built only when the hasNextTimer extra is present. Within it, a missing
        // currentTimer gives a null timer, and a missing hasDefaultFlows gives false.
        val flow = if (intent.hasExtra("hasNextTimer")) {
            ActiveFlowData(
                intent.getStringExtra("currentTimer")?.let { JSONObject(it) },
                intent.getBooleanExtra("hasNextTimer", false),
                intent.getBooleanExtra("hasDefaultFlows", false)
            )
        } else null
        val manager = AppWidgetManager.getInstance(context)
        // Draws every id the subclass reports, since the broadcast carries no widget ids.
        render(context, manager, getWidgetIds(context, manager), session, settings, flow)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        render(context, appWidgetManager, appWidgetIds, null, null, null)
    }

    /**
     * runBlocking holds the calling thread until every widget is drawn, so the loader's work
     * finishes before onReceive or onUpdate returns.
     */
    private fun render(
        context: Context,
        manager: AppWidgetManager,
        widgetIds: IntArray,
        session: TimerSession?,
        settings: TimerSettings?,
        flow: ActiveFlowData?,
    ) = runBlocking {
        val loader = WidgetDataLoader(context)
        for (widgetId in widgetIds) {
            debugLog("render widget $widgetId")
            val renderer = getRenderer(context, widgetId)
            // The data comes from the shared inputs and the config from this widget id. setData
            // must come before buildViews.
            renderer.setData(loader.loadWidgetData(session, settings, flow), loader.loadWidgetConfig(widgetId))
            manager.updateAppWidget(widgetId, renderer.buildViews(widgetId))
        }
    }

    companion object {
        const val UPDATE_ACTION = "co.jalnolia.focusmeter.update_widget"
    }
}
