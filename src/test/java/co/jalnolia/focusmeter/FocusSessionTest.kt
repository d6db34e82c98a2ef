/*
 * Runs focus sessions through the host script, making the calls the JS side makes. It checks the
 * result in the reported output lines, in the sessions, events and timeblocks tables, and in the
 * stored active-flow state. Each test makes its own StartedApp, which resets the per-process state
 * first.
 */
package co.jalnolia.focusmeter

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FocusSessionTest {
    @Test
    fun sessionStartedFromJsTicksAndEnds() {
        val app = StartedApp()
        app.startSession(focusSecs = 3, restSecs = 4, endType = "end")
        assertTrue(app.output.toString(), app.output.any { it.matches(Regex("notification 1: 0:0\\d \\| Focus .*")) })
        app.run("wait 4")
        // Four seconds covers the three-second focus. Notification 3 marks its end and names the
        // rest as next, which does not start by itself.
        assertTrue(app.output.toString(), app.output.any { it.startsWith("notification 3: Focus | Ended") && it.contains("Next: Rest") })
        app.run("call BgServiceWrapper showCustomNotification []")
        // waitFor is needed because the custom notification can arrive after the call returns.
        app.waitFor { app.output.contains("notification 2: Focusmeter []") }
        val shown = app.host.app.getSystemService(NotificationManager::class.java).activeNotifications.map { it.id }
        assertTrue("the custom notification shows beside the completed one: $shown", shown.containsAll(listOf(2, 3)))
        assertFalse("ticking stops once the session has ended", app.controller().tickRunnable.isRunning())

        // Exactly one row: the 3-second focus (type 1), completed; the rest timer has no row.
        assertEquals(listOf("1,3,1"), app.query("SELECT type, duration, completed FROM sessions"))
        assertEquals(listOf("session-start", "session-ended"), app.query("SELECT eventType FROM events ORDER BY id"))
        assertTrue(app.query("SELECT COUNT(*) FROM timeblocks").single().toInt() > 0)
    }

    @Test
    fun aFlowWithoutOptionsRunsToItsEnd() {
        val app = StartedApp()
        // NULL options means the flow stores no endType, yet its single two-second work timer must
        // still end the flow.
        app.run(
            "schema",
            "sql INSERT INTO flows (name, type, timers, options) VALUES ('Bare', 1, '[{\"duration\":2,\"type\":\"work\"}]', NULL)",
            "storage activeFlow.state {\"activeFlow.id\":2,\"activeFlow.position\":0,\"activeFlow.status\":1,\"activeFlow.completedTimers\":[]}",
            "call BgServiceWrapper requestTimerAction [\"ACTION_START_TIMER\"]",
            "wait 4",
        )
        assertTrue(app.output.toString(), app.output.any { it.startsWith("notification 3: Focus | Ended") })
        // The stored status moves from the 1 written above to 3.
        assertEquals("3", org.json.JSONObject(app.stored("activeFlow.state")!!).get("activeFlow.status").toString())
    }

    @Test
    fun autoNextShowsTheTransitionCountdown() {
        val app = StartedApp()
        app.run("storage Settings.AutoNextTimer true")
        app.startSession(focusSecs = 2)
        app.run("wait 3")
        assertTrue(app.output.toString(), app.output.any { it.matches(Regex("notification 1: 0:0\\d \\| Transition .*")) })
    }
}
