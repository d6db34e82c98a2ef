/*
 * Drives a started app through StartedApp text commands: "call Module method [args]", "wait
 * seconds", "result OK" and "schema". It then checks resolved promises, output lines and system
 * state read through Robolectric shadows. The areas covered are battery, exact alarms, Do Not
 * Disturb, the lock screen, shortcuts, the update check, database paths and the debug archive.
 */
package co.jalnolia.focusmeter

import android.app.NotificationManager
import android.content.pm.ShortcutManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class DeviceUtilitiesTest {
    private val app = StartedApp()

    /**
     * Returns the resolved JSON of the last promise. When "resolved: " is missing, substringAfter
     * returns the whole line, so a failing assertion shows the line as it was.
     */
    private fun lastResult(): String = app.lastPromise().substringAfter("resolved: ")

    @Test
    fun batteryAndDeviceStatus() {
        app.run("call BatteryInfoService getBatteryStatus []")
        // Passing the result as the message prints the full JSON when the check fails.
        assertTrue(lastResult(), lastResult().contains("\"isCharging\":0") && lastResult().contains("\"percentage\":0.8"))
        app.run("call BatteryInfoService isNightModeActivated []")
        assertEquals("{\"result\":false}", lastResult())
    }

    @Test
    fun batteryOptimisationScreens() {
        app.run("call BatteryInfoService doesAppIgnoreBatteryOptimizations []")
        assertEquals("{\"result\":false,\"supported\":true}", lastResult())
        app.run("call BatteryInfoService grantIgnoreBatteryOptimization []")
        // The grant call opens the system request screen for this package, so the test checks the
        // last output line rather than a promise.
        assertEquals("activity started: android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS package:co.jalnolia.focusmeter", app.output.last())
    }

    @Test
    fun exactAlarmPermissionSettlesOnTheScreensResult() {
        app.run("call BatteryInfoService requestScheduleExactAlarmPermission []")
        // No promise settles while the permission screen is open. The "result OK" command returns
        // the screen's result, which then resolves it.
        assertTrue(app.output.none { it.startsWith("promise ") })
        app.run("result OK")
        assertTrue(lastResult().contains("alarmManagerCanScheduleExactAlarms"))

        // Below Android 12 there is no such screen: the promise settles at once.
        val mark = app.output.size
        // Only output after mark is searched, so the earlier promise line cannot satisfy the
        // check.
        TestSupport.belowAndroid12 { app.run("call BatteryInfoService requestScheduleExactAlarmPermission []") }
        assertTrue(app.since(mark).any { it.startsWith("promise BatteryInfoService.requestScheduleExactAlarmPermission resolved") })
    }

    @Test
    fun doNotDisturbFollowsTheRequests() {
        val notifications = app.host.app.getSystemService(NotificationManager::class.java)
        app.run("call BgServiceWrapper checkIsNotificationPolicyAccessGranted []")
        assertEquals("{\"notificationPolicyAccessGranted\":false,\"supported\":true}", lastResult())
        // Access is granted only after the first check, so that check reads false and the later
        // requests can change the interruption filter.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true)
        app.startSession()
        // The wait gives the service time to apply the request before the filter is read.
        app.run("call BgServiceWrapper enableDnDMode []", "wait 0.5")
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.currentInterruptionFilter)
        app.run("call BgServiceWrapper disableDnDModeManaged [1]", "wait 0.5")
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.currentInterruptionFilter)
    }

    @Test
    fun showingOverTheLockScreen() {
        app.run("call BgServiceWrapper enableDisplayOnLockScreen []")
        assertTrue(shadowOf(app.host.activity).showWhenLocked)
        app.run("call BgServiceWrapper disableDisplayOnLockScreen []")
        assertTrue(!shadowOf(app.host.activity).showWhenLocked)
    }

    @Test
    fun shortcutsOpenTheTimerOfTheirFlow() {
        val shortcuts = app.host.app.getSystemService(ShortcutManager::class.java)
        app.run("call BgServiceWrapper addShortcut [\"Focus\", \"Start focus\", 2, \"focus-2\"]")
        // The flowId in the link comes from the third argument, 2; "focus-2" is the shortcut's id.
        assertEquals("focusmeter://android_app?request=request_start_timer&flowId=2", shortcuts.dynamicShortcuts.single().intent!!.dataString)
        app.run("call BgServiceWrapper requestAddPinnedShortcut [\"Focus\", \"Start focus\", null, \"focus\"]")
        assertEquals("true", lastResult())
        app.run("call BgServiceWrapper clearAllDynamicShortcuts []")
        assertTrue(shortcuts.dynamicShortcuts.isEmpty())
    }

    @Test
    fun appUpdateCheckAsksThePlayLibraryWhichFindsNoStore() {
        val errors = ByteArrayOutputStream()
        val console = System.err
        // Redirects stderr to capture the update library's error. The finally block restores the
        // console even if the call throws, so later tests print normally.
        System.setErr(PrintStream(errors, true))
        try {
            app.run("call BgServiceWrapper checkAppUpdateAvailable []", "wait 0.5")
        } finally {
            System.setErr(console)
        }
        assertEquals("{\"result\":false}", lastResult())
        assertTrue(errors.toString(), errors.toString().contains("ERROR_PLAY_STORE_NOT_FOUND"))
    }

    @Test
    fun databasePathsAndTheDebugArchive() {
        // "schema" runs first so that test.db exists before its path is asked for.
        app.run("schema", "call DatabasePathModule getDatabasePath [\"test.db\"]")
        assertTrue(lastResult().endsWith("/databases/test.db"))
        // The extra JSON is escaped twice: once for the Kotlin string and once inside the JSON
        // argument array. The archive stores it as extra.json.
        app.run("call BgServiceWrapper generateDebugArchive [\"debug.zip\", \"{\\\"note\\\":1}\"]")
        val archive = File(org.json.JSONObject(lastResult()).getString("path"))
        ZipFile(archive).use { zip ->
            assertTrue(zip.getEntry("debug.db").size > 0)
            assertEquals("{\"note\":1}", zip.getInputStream(zip.getEntry("extra.json")).reader().readText())
            // single requires exactly one log file matching logs/kt_*.log, and it must hold the
            // line written by this same archive call.
            val log = zip.entries().toList().single { it.name.matches(Regex("logs/kt_.*\\.log")) }
            assertTrue(zip.getInputStream(log).reader().readText().contains("BgServiceWrapper - generating debug archive"))
        }
    }
}
