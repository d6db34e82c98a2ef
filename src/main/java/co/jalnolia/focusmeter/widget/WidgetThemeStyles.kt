/*
 * Maps a light or dark widget theme to its text and background colors and to a background drawable
 * resource. Callers turn a stored theme string into a Theme with parseTheme, then pass it to the
 * two lookups.
 */
package co.jalnolia.focusmeter.widget

import android.graphics.Color
import co.jalnolia.focusmeter.R

/**
 * Manages color styles for widget theming
 */
object WidgetThemeStyles {

    /**
     * Both fields hold packed ARGB color ints, as returned by Color.parseColor.
     */
    data class ThemeColors(
        val textColor: Int,
        val backgroundColor: Int
    )

    enum class Theme {
        LIGHT, DARK
    }

    /**
     * Light and dark both use a transparent background color, so only the text color differs
     * between them.
     */
    private val lightTheme = ThemeColors(
        textColor = Color.parseColor("#333333"),
        backgroundColor = Color.TRANSPARENT
    )

    private val darkTheme = ThemeColors(
        textColor = Color.parseColor("#eeeeee"),
        backgroundColor = Color.TRANSPARENT
    )

    /**
     * Get color scheme for the given theme
     */
    fun getThemeColors(theme: Theme): ThemeColors {
        return when (theme) {
            Theme.LIGHT -> lightTheme
            Theme.DARK -> darkTheme
        }
    }

    /**
     * Get background drawable resource for the theme
     */
    fun getBackgroundDrawable(theme: Theme, transparentBackground: Boolean): Int {
        // The transparent flag wins over the theme, so both themes get the same transparent
        // drawable.
        return if (transparentBackground) {
            R.drawable.main_background_transparent
        } else {
            when (theme) {
                Theme.LIGHT -> R.drawable.main_background
                Theme.DARK -> R.drawable.main_background_dark
            }
        }
    }

    /**
     * Parse theme string to Theme enum
     */
    fun parseTheme(themeString: String): Theme {
        // The match is exact and case-sensitive, so any other string, including an empty one,
        // falls back to LIGHT.
        return when (themeString) {
            "Theme.Dark" -> Theme.DARK
            "Theme.Normal" -> Theme.LIGHT
            else -> Theme.LIGHT // default
        }
    }
}
