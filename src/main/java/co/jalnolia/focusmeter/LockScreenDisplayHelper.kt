/*
 * Runs each lock-screen display toggle on the activity's UI thread by calling the matching
 * MainActivity method, then logs it.
 */
package co.jalnolia.focusmeter

import android.app.Activity

class LockScreenDisplayHelper(private val activity: Activity) {
    private val logger = LoggerFactory.createLogger("DisplayLockScreenHelper")
    private fun log(text: String) {
        logger.info(text)
    }

    fun disableDisplayOnLockScreen() {
        // The cast assumes the activity is a MainActivity; any other Activity throws inside the
        // posted runnable.
        activity.runOnUiThread(Runnable {
            (activity as MainActivity).disableDisplayOnLockScreen()
            log("disable display on lockscreen")
        })
    }

    fun enableDisplayOnLockScreen() {
        activity.runOnUiThread(Runnable {
            (activity as MainActivity).enableDisplayOnLockScreen()
            log("enable display on lockscreen")
        })
    }
}
