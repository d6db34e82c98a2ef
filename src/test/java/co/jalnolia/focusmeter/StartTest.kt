/*
 * Checks that a fresh start brings up MainActivity as the React activity and registers exactly the
 * eleven native modules listed. It then makes one module call.
 */
package co.jalnolia.focusmeter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun appStartsWithItsScreenAndTheModulesOfFocusMeterPackage() {
        val started = StartedApp()
        val react = started.host.app.reactNativeHost.reactInstanceManager
        assertTrue(react.currentReactContext.currentActivity is MainActivity)
        // This is set equality, so a module added or dropped fails the test.
        assertEquals(
            setOf("BgServiceWrapper", "RingtoneService", "VibrationService", "BatteryInfoService", "NativeThemeService",
                "ImportFileService", "DatabasePathModule", "WidgetConfigModule", "LocalBackupModule",
                "FloatingTimerModule", "FullScreenIntentModule"),
            react.nativeModules.keys
        )
        started.run("call BatteryInfoService getSDKVersion []")
        // The SDK level comes from the test environment, which this test expects at 35.
        assertTrue(started.output.last(), started.output.last().endsWith("resolved: {\"sdk_int\":35}"))
    }
}
