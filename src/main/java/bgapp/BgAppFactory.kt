package bgapp

import android.content.Context
import app.focus.session.BgApp
import app.focus.session.FocusSessionManager
import app.timer.session.TimerSettings

/**
 * Picks the timer runner and the notification system (1 standard, 2 custom layouts) that the
 * background service uses.
 */
object BgAppFactory {
    class Config(val name: String, val notificationSystem: Int)

    suspend fun loadConfig(context: Context) =
        Config("NativeRunner", TimerSettings.create(context).getAppNotificationDisplayVersion())

    fun create(name: String): BgApp? = if (name == "NativeRunner") FocusSessionManager() else null
}
