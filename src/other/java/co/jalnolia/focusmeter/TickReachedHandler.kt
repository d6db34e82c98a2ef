/*
 * On each tick, refreshes the background app's state and blocks until that finishes, then records
 * the current time as an ISO string crash log key.
 */
package co.jalnolia.focusmeter

import co.jalnolia.focusmeter.BgAppNative.Helpers
import kotlinx.coroutines.runBlocking
import java.util.Date

/**
 * Handles tick events, refreshing state and updating crash log keys.
 */
internal class TickReachedHandler(private val controller: BgServiceController) : TickEventHandler {

    override fun onTickReached() {
        runBlocking {
            controller.bgApp.refreshState()
        }
        controller.setCrashLogKey("lastTickTime", Helpers.dateToISOString(Date()))
    }
}
