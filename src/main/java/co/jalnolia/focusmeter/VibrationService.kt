package co.jalnolia.focusmeter

import android.content.Context
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/**
 * React Native module for vibration; the native parts stop any vibration through its companion.
 */
class VibrationService(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName() = "VibrationService"

    companion object {
        fun stop(context: Context) = VibrationHelper.cancel(context)
    }
}
