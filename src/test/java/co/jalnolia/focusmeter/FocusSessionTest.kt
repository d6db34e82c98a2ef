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
        assertTrue(app.output.toString(), app.output.any { it.startsWith("notification 3: Focus | Ended") && it.contains("Next: Rest") })
        app.run("call BgServiceWrapper showCustomNotification []")
        app.waitFor { app.output.contains("notification 2: Focusmeter []") }
        val shown = app.host.app.getSystemService(NotificationManager::class.java).activeNotifications.map { it.id }
        assertTrue("the custom notification shows beside the completed one: $shown", shown.containsAll(listOf(2, 3)))
        assertFalse("ticking stops once the session has ended", app.controller().tickRunnable.isRunning())

        assertEquals(listOf("1,3,1"), app.query("SELECT type, duration, completed FROM sessions"))
        assertEquals(listOf("session-start", "session-ended"), app.query("SELECT eventType FROM events ORDER BY id"))
        assertTrue(app.query("SELECT COUNT(*) FROM timeblocks").single().toInt() > 0)
    }
}
