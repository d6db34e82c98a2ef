/*
 * Immutable pairing of a widget theme with a transparent-background flag, compared by value.
 */
package co.jalnolia.focusmeter.widget

data class WidgetConfig(
    val theme: WidgetThemeStyles.Theme,
    val backgroundTransparent: Boolean,
)
