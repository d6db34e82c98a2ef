/*
 * Tests the active-session store and the sessions and flows tables under Robolectric, using a
 * fresh app from TestSupport. They check that pause and resume refuse a session in the wrong
 * state, how pause time adds up, the defaults when nothing is stored, and the values a session row
 * ends with after extend and complete.
 */
package app.timer.session

import app.session.AsyncStorageAccessor
import app.session.NextTimerState
import app.session.TimerSession
import co.jalnolia.focusmeter.TestSupport
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val app = TestSupport.freshApp()

    @Test
    fun sessionStoredThroughTheStoreIsReadBackWithItsPauses() = runBlocking {
        val store = ActiveSessionStore(AsyncStorageAccessor.obtain(app))
        store.startSession(7, 1_000L, 1500, 1, TimerSession.SessionPart.CountUp, 1.0, NextTimerState())
        // The session has just started and is not paused, so resume returns false and changes
        // nothing.
        assertFalse("resume needs a paused session", store.resumeSession(2_000L))
        assertTrue(store.pauseSession(2_000L))
        assertTrue(store.resumeSession(5_000L))
        assertTrue(store.pauseSession(6_000L))

        val session = store.loadSession()
        assertEquals(7, session.sessionId)
        // After a pause the state reads 3; a session with nothing stored reads 1.
        assertEquals(3, session.state)
        assertEquals(1500L, session.durationSecs)
        assertEquals(TimerSession.SessionPart.CountUp, session.timerDirection)
        // Only the closed pause counts: 5000 − 2000 = 3000. The pause opened at 6000 is still
        // running, so it appears only in pauseStartTimeMs.
        assertEquals(3_000L, session.totalPauseTimeMs)
        assertEquals(6_000L, session.pauseStartTimeMs)
    }

    @Test
    fun sessionWithNothingStoredGetsDefaultsAndNewIds() = runBlocking {
        val store = ActiveSessionStore(AsyncStorageAccessor.obtain(app))
        val first = store.loadSession()
        assertEquals(1, first.state)
        // Each load with nothing stored makes a new id.
        assertTrue(first.id != store.loadSession().id)
        assertEquals(null, TimerSession.fromJson(first.id))
    }

    @Test
    fun sessionRowIsWrittenExtendedAndCompletedOnTheShippedSchema() = runBlocking {
        val db = TestSupport.database(app)
        val sessions = SessionRepository().apply { attachDatabase(db) }
        // typeToCode("work") gives 1, which the type column confirms below.
        val id = sessions.startSession(100L, 1500, sessions.typeToCode("work"))
        sessions.extendSession(id, 1800L)
        // Completion records an endTime of 2000 and paused time of 30. The completed flag is more
        // than 0 or 1: a completion after an extension stores 4.
        sessions.completeSession(id, 2000L, 30L, null)

        // Columns are named, so this query does not depend on the table's column order.
        db.rawQuery("SELECT type, duration, completed, endTime, totalPausedTime FROM sessions WHERE id=?",
            arrayOf(id.toString())).use {
            assertTrue(it.moveToFirst())
            assertEquals(1, it.getInt(0))
            assertEquals(1800, it.getInt(1))
            assertEquals("completed after an extension", 4, it.getInt(2))
            assertEquals(2000L, it.getLong(3))
            assertEquals(30L, it.getLong(4))
        }
        val flow = FlowRepository().apply { attachDatabase(db) }.getClassicFlow()
        assertEquals("Pomodoro classic", flow.name)
        assertEquals("work", flow.timers!!.getJSONObject(0).getString("type"))
    }
}
