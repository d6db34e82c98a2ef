package co.jalnolia.focusmeter

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/**
 * React Native module that FocusMeterPackage lists; no native method of it is called.
 */
class FullScreenIntentModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName() = "FullScreenIntentModule"
}
