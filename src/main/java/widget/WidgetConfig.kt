/*
 * Holds a widget's chosen theme and whether its background is transparent.
 */
package widget

import co.jalnolia.focusmeter.widget.WidgetThemeStyles

data class WidgetConfig(
    val theme: WidgetThemeStyles.Theme,
    val backgroundTransparent: Boolean
)
