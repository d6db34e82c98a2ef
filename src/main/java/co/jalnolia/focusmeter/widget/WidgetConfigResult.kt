/*
 * Two outcomes, each carrying a fixed integer code: OK is 1, CANCEL is 2.
 */
package co.jalnolia.focusmeter.widget

enum class WidgetConfigResult(val value: Int) {
    OK(1),
    CANCEL(2),
}
