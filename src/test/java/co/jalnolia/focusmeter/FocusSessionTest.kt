package co.jalnolia.focusmeter

import app.timer.session.DatabaseManager
import host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FocusSessionTest {
    @Test
    fun sessionStartedFromJsTicksAndEnds() {
        TestSupport.freshApp()
        val output = ArrayList<String>()
        val host = AppHost { output.add(it) }
        host.runScript(
            listOf(
                "schema",
                "sql INSERT INTO flows (name, type, timers, options) VALUES ('Short', 1, " +
                    "'[{\"duration\":3,\"type\":\"work\"},{\"duration\":4,\"type\":\"rest\"}]', '{\"endType\":\"end\"}')",
                "storage activeFlow.state {\"activeFlow.id\":2,\"activeFlow.position\":0,\"activeFlow.status\":1,\"activeFlow.completedTimers\":[]}",
                "call BgServiceWrapper requestTimerAction [\"ACTION_START_TIMER\"]",
                "wait 1.5",
            )
        )
        assertTrue(output.toString(), output.any { it.matches(Regex("notification 1: 0:0[12] \\| Focus .*")) })
        host.run("wait 3")
        assertTrue(output.toString(), output.any { it.startsWith("notification 2: Focus | Ended") && it.contains("Next: Rest") })

        val db = DatabaseManager.getDatabase(host.app)
        db.rawQuery("SELECT type, duration, completed FROM sessions", null).use {
            assertTrue(it.moveToFirst())
            assertEquals(listOf(1, 3, 1), listOf(it.getInt(0), it.getInt(1), it.getInt(2)))
        }
        db.rawQuery("SELECT eventType FROM events ORDER BY id", null).use {
            val events = generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList()
            assertEquals(listOf("session-start", "session-ended"), events)
        }
        db.rawQuery("SELECT COUNT(*) FROM timeblocks", null).use { assertTrue(it.moveToFirst() && it.getInt(0) > 0) }
    }
}
