/*
 * Stores the overlay's top-left window position in a private SharedPreferences file, read by
 * show() and written after each drag.
 */
package co.jalnolia.focusmeter.overlay

import android.content.Context

object FloatingTimerPrefs {
    private const val PREFS_NAME = "floating_timer_prefs"
    private const val KEY_X = "position_x"
    private const val KEY_Y = "position_y"

    /**
     * Defaults of 100 and 200 pixels apply until a first drag saves a position.
     */
    fun getPositionX(context: Context): Int =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_X, 100)

    fun getPositionY(context: Context): Int =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_Y, 200)

    fun savePosition(context: Context, x: Int, y: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_X, x)
            .putInt(KEY_Y, y)
            .apply()
    }
}
