/*
 * Exposes overlay-permission checks and requests to React Native JavaScript as promise-returning
 * methods. checkPermission answers at once with a map holding a boolean granted. requestPermission
 * opens the system overlay settings screen for this package and parks its promise in
 * mPermissionPromise until the activity-result listener, registered in init, sees the matching
 * request code. Callers learn the real outcome only by calling checkPermission again after the
 * request promise settles.
 */
package co.jalnolia.focusmeter.overlay

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import co.jalnolia.focusmeter.LoggerFactory
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import org.slf4j.Logger

class FloatingTimerModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        /**
         * Request code that ties the settings screen's result back to requestPermission; results
         * with any other code are ignored by the listener.
         */
        private const val REQUEST_OVERLAY_PERMISSION = 10004
    }

    private var mPermissionPromise: Promise? = null
    lateinit var logger: Logger

    private val mActivityResultListener: BaseActivityEventListener =
        object : BaseActivityEventListener() {
            override fun onActivityResult(
                activity: Activity,
                requestCode: Int,
                resultCode: Int,
                data: Intent?,
            ) {
                // Resolves with null whatever resultCode says, because the settings screen reports
                // no grant. Clearing the field afterward means a later result with the same code
                // does nothing.
                if (requestCode == REQUEST_OVERLAY_PERMISSION && mPermissionPromise != null) {
                    val promise = mPermissionPromise!!
                    promise.resolve(null)
                    mPermissionPromise = null
                }
            }
        }

    init {
        reactContext.addActivityEventListener(mActivityResultListener)
        this.logger = LoggerFactory.createLogger("FloatingTimerModule")
    }

    override fun getName(): String = "FloatingTimerModule"

    @ReactMethod
    fun checkPermission(promise: Promise) {
        val granted = Settings.canDrawOverlays(reactApplicationContext)
        val result = Arguments.createMap()
        result.putBoolean("granted", granted)
        promise.resolve(result)
    }

    @ReactMethod
    fun requestPermission(promise: Promise) {
        mPermissionPromise = promise
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:${reactApplicationContext.packageName}"),
        )
        // With no activity attached, the request is rejected and no longer pending.
        currentActivity?.startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION) ?: run {
            mPermissionPromise = null
            promise.reject("NO_ACTIVITY", "No activity to ask for the overlay permission")
        }
    }

    @ReactMethod
    fun addListener(eventName: String) {
    }

    @ReactMethod
    fun removeListeners(count: Int?) {
    }
}
