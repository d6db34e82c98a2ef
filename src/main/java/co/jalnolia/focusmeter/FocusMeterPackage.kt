/*
 * Registers the app's native modules with React Native. createNativeModules builds a list of
 * eleven modules, each constructed with the same ReactApplicationContext. createViewManagers
 * contributes no view managers.
 */
package co.jalnolia.focusmeter

import co.jalnolia.focusmeter.localbackup.LocalBackupModule
import co.jalnolia.focusmeter.overlay.FloatingTimerModule
import co.jalnolia.focusmeter.widget.WidgetConfigModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class FocusMeterPackage : ReactPackage {
    /**
     * Each call builds new module instances, so two calls share no module objects through this
     * package.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        val modules: MutableList<NativeModule> = ArrayList()
        modules.add(BgServiceWrapper(reactContext))
        modules.add(RingtoneService(reactContext))
        modules.add(VibrationService(reactContext))
        modules.add(BatteryInfoService(reactContext))
        modules.add(NativeThemeService(reactContext))
        modules.add(ImportFileService(reactContext))
        modules.add(DatabasePathModule(reactContext))
        modules.add(WidgetConfigModule(reactContext))
        modules.add(LocalBackupModule(reactContext))
        modules.add(FloatingTimerModule(reactContext))
        modules.add(FullScreenIntentModule(reactContext))
        return modules
    }

    override fun createViewManagers(
        reactContext: ReactApplicationContext,
    ): List<ViewManager<*, *>> {
        // An empty list means this package exposes no native UI components, only modules.
        return emptyList()
    }
}
