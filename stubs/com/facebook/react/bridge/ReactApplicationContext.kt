// Stand-in for React Native's bridge (com.facebook.react:react-android): the real classes need React
// Native's native JS runtime, which this project does not have. The context is a ContextWrapper that holds
// the current activity, the activity listeners, and the listener that receives the events sent to JS.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import com.facebook.react.modules.core.DeviceEventManagerModule

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    var currentActivity: Activity? = null
    /** Receives each event that native code emits to JS; set by the host. */
    var jsEventListener: ((String, Any?) -> Unit)? = null
    private val activityEventListeners = ArrayList<ActivityEventListener>()

    fun addActivityEventListener(listener: ActivityEventListener) {
        activityEventListeners.add(listener)
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        activityEventListeners.toList().forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getJSModule(type: Class<T>): T {
        require(type == DeviceEventManagerModule.RCTDeviceEventEmitter::class.java) { "no JS module $type" }
        return DeviceEventManagerModule.RCTDeviceEventEmitter { event, data -> jsEventListener?.invoke(event, data) } as T
    }
}

interface ActivityEventListener {
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
    fun onNewIntent(intent: Intent)
}

abstract class BaseActivityEventListener : ActivityEventListener {
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}
    override fun onNewIntent(intent: Intent) {}
}

interface NativeModule {
    fun getName(): String
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
    val currentActivity: Activity?
        get() = reactApplicationContext.currentActivity
}

/** Marks the methods that JS may call. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?)
    fun reject(code: String, throwable: Throwable?)
    fun reject(code: String, message: String?, throwable: Throwable?)
}
