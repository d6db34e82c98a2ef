/*
 * Specializes MainWidgetProvider for this one provider class: debug text goes to its own logger,
 * each widget ID gets its own WidgetRenderer, and the IDs it serves are only those the
 * AppWidgetManager has bound to this exact component.
 */
package co.jalnolia.focusmeter.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import co.jalnolia.focusmeter.LoggerFactory
import widget.BaseWidget
import widget.WidgetRenderer

class MainWidgetProviderTimer : MainWidgetProvider() {
    private val logger = LoggerFactory.createLogger("MainWidgetProviderTimer")

    override fun debugLog(value: String?) {
        logger.debug(value!!)
    }

    override fun getRenderer(context: Context, widgetId: Int): BaseWidget {
        return WidgetRenderer(context, widgetId)
    }

    override fun getWidgetIds(context: Context?, appWidgetManager: AppWidgetManager): IntArray {
        val componentName = ComponentName(context!!, MainWidgetProviderTimer::class.java)
        return appWidgetManager.getAppWidgetIds(componentName)
    }
}
