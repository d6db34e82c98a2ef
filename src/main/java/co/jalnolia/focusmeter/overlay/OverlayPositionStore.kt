/*
 * Persists the overlay's window position in private SharedPreferences so it survives restarts.
 */
package co.jalnolia.focusmeter.overlay

import android.content.Context

object OverlayPositionStore {

    fun getPositionX(context: Context): Int {
        val prefs = context.getSharedPreferences("floating_timer_prefs", Context.MODE_PRIVATE)
        // Defaults to 100 by 200 until a drag has been saved.
        return prefs.getInt("position_x", 100)
    }

    fun getPositionY(context: Context): Int {
        val prefs = context.getSharedPreferences("floating_timer_prefs", Context.MODE_PRIVATE)
        return prefs.getInt("position_y", 200)
    }

    fun savePosition(context: Context, x: Int, y: Int) {
        val prefs = context.getSharedPreferences("floating_timer_prefs", Context.MODE_PRIVATE)
        // Both coordinates go in one edit, and apply writes them to disk asynchronously.
        prefs.edit().putInt("position_x", x).putInt("position_y", y).apply()
    }
}
