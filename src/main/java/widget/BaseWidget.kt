package widget

import android.widget.RemoteViews

/**
 * Renders one home-screen widget: setData gives it the session and its configuration, then
 * buildViews draws it.
 */
abstract class BaseWidget {
    abstract fun setData(data: WidgetData, config: WidgetConfig)

    abstract fun buildViews(widgetId: Int): RemoteViews
}
