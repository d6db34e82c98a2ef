package widget

/**
 * Per-widget appearance. The loader falls back to LIGHT with an opaque background.
 */
data class WidgetConfig(
    val theme: BgAppRunner.ThemeSpec,
    val backgroundTransparent: Boolean
)
