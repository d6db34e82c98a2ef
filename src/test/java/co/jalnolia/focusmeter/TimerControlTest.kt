/*
 * Drives a running session through timer actions from JS calls, notification buttons and time
 * patches. It checks the stored activeSession JSON, the events and sessions tables, and the
 * notifications. It also covers turning ticking off and on, notification texts set from JS, the
 * ways the service stops, event delivery without the module, wake locks and call state.
 */
package co.jalnolia.focusmeter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.telephony.TelephonyManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class TimerControlTest {
    private val app = StartedApp()

    /**
     * Reads one key of the stored activeSession JSON as text, so numbers compare as strings such
     * as "120".
     */
    private fun stored(key: String) = app.stored("activeSession")!!.let { org.json.JSONObject(it).get(key).toString() }

    @Test
    fun timerActionsFromJsAndFromNotificationButtons() {
        app.startSession()
        app.run("call BgServiceWrapper requestTimerAction [\"ACTION_PAUSE\"]", "wait 0.5")
        // After the pause the stored state reads 3 and notification 1 offers Resume.
        assertEquals("3", stored("active.state"))
        assertTrue(app.output.last { it.startsWith("notification 1") }.contains("| Paused | Resume"))

        // The service ignores an action that comes within 300 ms of the last one, as a double tap.
        app.run("wait 0.5", "tap 1 Resume", "wait 0.5")
        assertEquals("2", stored("active.state"))
        assertEquals(listOf("session-start", "session-pause", "session-resume"), app.query("SELECT eventType FROM events ORDER BY id"))

        // Another session's start event stays when this session's start is rewritten.
        app.run("sql INSERT INTO events (eventType, timestamp, extra) VALUES ('session-start', 0, '{\"sessionId\":12,\"durationSecs\":60}')")
        app.run("wait 0.5", "call BgServiceWrapper requestTimerAction [\"ACTION_ADD_TIME_MINUTE\"]", "wait 1")
        // One added minute takes the 60-second default focus to 120.
        assertEquals("120", stored("active.durationSecs"))
        // There are two start events: the other session's survives, and this session's is
        // rewritten, not added twice.
        assertEquals(2, app.query("SELECT id FROM events WHERE eventType = 'session-start'").size)

        app.run("wait 0.5", "tap 1 Skip", "wait 1")
        assertEquals("2", stored("active.activeSessionType"))
        // Skip closes the focus row as stopped and opens a rest row (type 2) that is not stopped.
        assertEquals(listOf("1,1", "2,0"), app.query("SELECT type, stopped FROM sessions ORDER BY id"))

        app.run("wait 0.5", "tap 1 Stop", "wait 1.5")
        assertEquals(listOf("1,1", "2,1"), app.query("SELECT type, stopped FROM sessions ORDER BY id"))
        assertTrue(app.output.contains("service stopped: BgService"))
    }

    @Test
    fun tickingStopsAndComesBackAndJsTextsShow() {
        app.startSession()
        app.run("call BgServiceWrapper disableTick []", "wait 1.5")
        val mark = app.output.size
        app.run("wait 1.5")
        assertTrue(app.since(mark).none { it.startsWith("notification 1") })
        app.run("call BgServiceWrapper enableTick []", "wait 1.5")
        // since(mark) also spans the quiet stretch, which held no notification 1 line, so a match
        // here comes after enableTick.
        assertTrue(app.since(mark).any { it.matches(Regex("notification 1: \\d:\\d\\d \\| Focus .*")) })

        app.run("call BgServiceWrapper sendUpdates [\"Custom title\", \"Custom body\", 1, \"mainGreen\", \"[]\"]", "wait 0.5")
        // The texts from JS replace the timer's title and body on notification 1.
        assertTrue(app.output.any { it.startsWith("notification 1: Custom title | Custom body") })
        app.run("call BgServiceWrapper hideNotification []", "wait 0.5")
        assertTrue(app.output.contains("notification 1 cancelled"))
    }

    @Test
    fun timePatchAnswersWithItsToken() {
        app.startSession()
        // Tokens t1 and t2 tag the two requests, and each answer carries its token back: ok for
        // actionType 0, error for actionType 9.
        app.run(
            "call BgServiceWrapper requestTimePatchAction [\"{\\\"actionType\\\":0,\\\"startTimeMs\\\":0,\\\"durationMins\\\":2}\", \"t1\"]",
            "call BgServiceWrapper requestTimePatchAction [\"{\\\"actionType\\\":9,\\\"startTimeMs\\\":0,\\\"durationMins\\\":2}\", \"t2\"]",
        )
        app.waitFor { app.output.any { it.contains("\"requestToken\":\"t2\"") } }
        assertEquals("120", stored("active.durationSecs"))
        assertTrue(app.output.contains("event to JS: REQUEST_TOKEN_RESULT {\"requestStatus\":\"ok\",\"requestToken\":\"t1\"}"))
        assertTrue(app.output.contains("event to JS: REQUEST_TOKEN_RESULT {\"requestStatus\":\"error\",\"requestToken\":\"t2\"}"))
    }

    @Test
    fun timePatchThatStartsTheNextTimerClosesTheRunningSession() {
        app.startSession()
        // The patch is escaped twice, once for the JSON string argument in the script line and
        // once for Kotlin.
        val patch = "{\\\"actionType\\\":1,\\\"startTimeMs\\\":${System.currentTimeMillis()},\\\"durationMins\\\":5," +
            "\\\"nextTimerInfo\\\":{\\\"duration\\\":300,\\\"type\\\":\\\"rest\\\"}}"
        app.run("call BgServiceWrapper requestTimePatchAction [\"$patch\", \"t3\"]")
        app.waitFor { app.output.any { it.contains("\"requestToken\":\"t3\"") } }
        assertTrue(app.output.contains("event to JS: REQUEST_TOKEN_RESULT {\"requestStatus\":\"ok\",\"requestToken\":\"t3\"}"))
        // The patch closes the running focus row with an end time and opens a rest row from
        // nextTimerInfo, which has no end time yet.
        assertEquals(listOf("1,1", "2,0"), app.query("SELECT type, endTime IS NOT NULL FROM sessions ORDER BY id"))
    }

    @Test
    fun eventsReachJsThroughTheModuleOrTheHeadlessTask() {
        app.run("call BgServiceWrapper requestUIUpdate []", "call BgServiceWrapper emitUiUpdate []")
        assertEquals(2, app.output.count { it == "event to JS: UI_UPDATE {}" })

        // Clearing the static instance leaves no module to emit through, so the broadcast reaches
        // JS as a headless JsEventEmitter task.
        BgServiceWrapper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        app.run("broadcast BgEventEmitter EVENT=UI_UPDATE")
        assertTrue(app.output.any { it.startsWith("headless JS task: JsEventEmitter") && it.contains("UI_UPDATE") })
    }

    @Test
    fun stoppingThroughTheStatusQueryAndByForce() {
        app.startSession()
        app.run("call BgServiceWrapper cleanUpBgService []", "wait 0.5")
        // Clean-up shows its own text on notification 1 before the service stops.
        assertTrue(app.output.contains("notification 1: Focusmeter is cleaning up []"))
        assertTrue(app.output.contains("service stopped: BgService"))
        assertFalse(BgService.isRunning)

        app.run("call BgServiceWrapper startBgServiceAndTick []", "wait 1", "call BgServiceWrapper forceStopBgService []")
        assertEquals(2, app.output.count { it == "service stopped: BgService" })
    }

    @Test
    fun stoppingTheServiceWhileATickReadsStorage() {
        app.startSession()
        // A tick takes the service's mutex and waits for storage; meanwhile Android stops the service.
        app.controller().tickRunnable.run()
        app.host.service(BgService::class.java)!!.onDestroy()
        app.run("wait 0.5")
        assertFalse(BgService.isRunning)
    }

    @Test
    fun wakeLocksAndCallState() {
        app.startSession()
        app.run("call BgServiceWrapper releaseWakeLock []", "wait 0.5")
        // getLatestWakeLock is the last wake lock Robolectric saw created, and releasing from JS
        // leaves it not held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        app.run("call BgServiceWrapper requestWakeLock []", "wait 0.5")
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)

        val controller = app.controller()
        app.run("call BgServiceWrapper setCallState [0]", "wait 0.5")
        // Call state 0 turns notifying off and 1 turns it back on.
        assertFalse(controller.bgApp.shouldNotify())
        app.run("call BgServiceWrapper setCallState [1]", "wait 0.5")
        assertTrue(controller.bgApp.shouldNotify())

        // Below Android 12 the phone reports a call with the caller's number, which may be unknown.
        val monitor = BackgroundService::class.java.getDeclaredField("callStateMonitor").apply { isAccessible = true }.get(controller) as PhoneCallMonitor
        // SDK_INT is set to R only while startListening runs, so the listener is registered as on
        // Android 11.
        TestSupport.belowAndroid12 { monitor.startListening() }
        // RINGING with a null number must still turn notifying off.
        shadowOf(app.host.app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_RINGING, null)
        assertFalse(controller.bgApp.shouldNotify())
    }
}
