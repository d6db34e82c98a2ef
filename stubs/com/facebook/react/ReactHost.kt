// Stand-in for React Native's host classes (com.facebook.react:react-android): the real ones load and run
// the JS bundle in React Native's native runtime, which this project does not have. The instance manager
// builds the native modules of the app's packages and hands each headless JS task to a listener that the
// host sets, as the JS side would receive it.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.uimanager.ViewManager

interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
    fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>>
}

interface ReactApplication {
    val reactNativeHost: ReactNativeHost
}

abstract class ReactNativeHost(val application: Application) {
    protected abstract fun getPackages(): List<ReactPackage>

    val reactInstanceManager: ReactInstanceManager by lazy { ReactInstanceManager(application, getPackages()) }
}

class ReactInstanceManager(application: Application, private val packages: List<ReactPackage>) {
    val currentReactContext = ReactApplicationContext(application)
    /** Native modules by the name JS calls them. */
    val nativeModules: Map<String, NativeModule> by lazy {
        packages.flatMap { it.createNativeModules(currentReactContext) }.associateBy { it.getName() }
    }
    /** Receives each headless JS task started; set by the host. */
    var headlessTaskListener: ((HeadlessJsTaskConfig) -> Unit)? = null
}

/** A plain Activity: the JS screen itself is not part of this project. */
abstract class ReactActivity : Activity() {
    protected abstract fun getMainComponentName(): String?

    private val reactContext
        get() = (application as ReactApplication).reactNativeHost.reactInstanceManager.currentReactContext

    override fun onResume() {
        super.onResume()
        reactContext.currentActivity = this
    }

    override fun onDestroy() {
        if (reactContext.currentActivity === this) reactContext.currentActivity = null
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        reactContext.onActivityResult(this, requestCode, resultCode, data)
    }
}

abstract class HeadlessJsTaskService : Service() {
    protected abstract fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig?

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        getTaskConfig(intent)?.let { task ->
            (application as ReactApplication).reactNativeHost.reactInstanceManager.headlessTaskListener?.invoke(task)
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
