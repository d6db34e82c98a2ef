/*
 * Sets up the application process. It gives React Native FocusMeterPackage as its only package,
 * supplies WorkManager's configuration, and starts Flipper with the React instance manager in
 * onCreate.
 */
package co.jalnolia.focusmeter

import android.app.Application
import androidx.work.Configuration
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

/**
 * The app: React Native's host with the app's native modules (FocusMeterPackage), and WorkManager's
 * configuration.
 */
class MainApplication : Application(), ReactApplication, Configuration.Provider {
    override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(FocusMeterPackage())
    }

    /**
     * Each read builds a new configuration with every setting left at its default.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        ReactNativeFlipper.initializeFlipper(this, reactNativeHost.reactInstanceManager)
    }
}
