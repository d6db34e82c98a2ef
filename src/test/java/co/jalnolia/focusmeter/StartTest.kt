package co.jalnolia.focusmeter

import host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun appStartsWithItsScreenAndTheModulesOfFocusMeterPackage() {
        TestSupport.freshApp()
        val output = ArrayList<String>()
        val host = AppHost { output.add(it) }
        val react = host.app.reactNativeHost.reactInstanceManager
        assertTrue(react.currentReactContext.currentActivity is MainActivity)
        assertEquals(
            setOf("BgServiceWrapper", "RingtoneService", "VibrationService", "BatteryInfoService", "NativeThemeService",
                "ImportFileService", "DatabasePathModule", "WidgetConfigModule", "LocalBackupModule",
                "FloatingTimerModule", "FullScreenIntentModule"),
            react.nativeModules.keys
        )
        host.run("call BatteryInfoService getSDKVersion []")
        assertTrue(output.last(), output.last().endsWith("resolved: {\"sdk_int\":35}"))
    }
}
