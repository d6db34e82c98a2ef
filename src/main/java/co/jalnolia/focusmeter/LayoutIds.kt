package co.jalnolia.focusmeter

/**
 * The layouts of the widget and of the floating timer.
 */
object LayoutIds {
    val WIDGET = R.layout.widget_timer
    val floatingTimer = R.layout.floating_timer
}
