package co.jalnolia.focusmeter

import com.facebook.react.ReactActivity

/**
 * The app's screen: React Native shows the JS app in it. It receives the focusmeter:// links
 * (timer screen, widget configuration) and can show itself over the lock screen.
 */
class MainActivity : ReactActivity() {
    override fun getMainComponentName() = "focusmeter"

    fun enableDisplayOnLockScreen() {
        setShowWhenLocked(true)
        setTurnScreenOn(true)
    }

    fun disableDisplayOnLockScreen() {
        setShowWhenLocked(false)
        setTurnScreenOn(false)
    }
}
