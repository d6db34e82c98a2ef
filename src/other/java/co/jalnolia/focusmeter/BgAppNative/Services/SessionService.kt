/*
 * Records focus sessions as rows of the "sessions" table through the inherited mDb handle, running
 * each database call on Dispatchers.IO. A session starts with startNewSession, which inserts the
 * row and returns its id. Later calls pass that id to change the same row: completedSession sets
 * completed to 1, updateCompletedSession sets completed to 2, stopSession sets stopped to 1, and
 * updateDuration changes the planned length. The update methods return true without checking how
 * many rows matched.
 */
package co.jalnolia.focusmeter.BgAppNative.Services

import android.content.ContentValues
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SessionService() : BaseDbService() {

    /**
     * Start storing the provided session in the database
     */
    suspend fun startNewSession(
        startTimeSecs: Long,
        durationSecs: Int,
        sessionType: Int,
    ): Int = withContext(Dispatchers.IO) {
        val cv = ContentValues().apply {
            put("startTime", startTimeSecs)
            put("duration", durationSecs)
            put("type", sessionType)
        }
        mDb.insert("sessions", null, cv)

        // last_insert_rowid() gives the rowid of this connection's latest insert, so it must run
        // on the same mDb right after the insert. Selecting it FROM sessions yields one identical
        // row per table row, and the insert above guarantees at least one row, so moveToFirst has
        // a row to read.
        val cursor = mDb.rawQuery("SELECT last_insert_rowid() AS last_id FROM " + "sessions", null)
        cursor.moveToFirst()
        val sesId = cursor.getInt(0)
        cursor.close()

        debugLog("Started new session $startTimeSecs $durationSecs")

        return@withContext sesId
    }

    /**
     * Update the ending time and status of a session
     */
    suspend fun completedSession(
        sessionId: Int,
        endTimeSecs: Long,
        totalPausedTimeSecs: Long,
    ): Boolean = withContext(Dispatchers.IO) {
        val cv = ContentValues().apply {
            put("completed", 1)
            put("endTime", endTimeSecs)
            put("totalPausedTime", totalPausedTimeSecs)
        }
        // Finding no row with this id is not an error, and the method still returns true.
        mDb.update("sessions", cv, "id=?", arrayOf(sessionId.toString()))

        debugLog("Session completed, id: $sessionId $totalPausedTimeSecs $endTimeSecs")

        return@withContext true
    }

    suspend fun updateCompletedSession(sessionId: Int, endTimeSecs: Long): Boolean = withContext(Dispatchers.IO) {
        val cv = ContentValues().apply {
            // Uses completed = 2 rather than the 1 set by completedSession, and leaves
            // totalPausedTime unchanged.
            put("completed", 2)
            put("endTime", endTimeSecs)
        }
        mDb.update("sessions", cv, "id=?", arrayOf(sessionId.toString()))

        debugLog("updated session end, id: $sessionId $endTimeSecs")

        return@withContext true
    }

    suspend fun updateDuration(sessionId: Int, newDurationSecs: Int): Boolean = withContext(Dispatchers.IO) {
        val cv = ContentValues().apply {
            put("duration", newDurationSecs)
        }
        mDb.update("sessions", cv, "id=?", arrayOf(sessionId.toString()))

        debugLog("updated session duration, id: $sessionId $newDurationSecs")

        return@withContext true
    }

    /**
     * Update the ending time and status of a session
     */
    suspend fun stopSession(
        sessionId: Int,
        stopTimeSecs: Long,
        totalPausedTimeSecs: Long,
    ): Boolean = withContext(Dispatchers.IO) {
        val cv = ContentValues().apply {
            put("stopped", 1)
            put("endTime", stopTimeSecs)
            put("totalPausedTime", totalPausedTimeSecs)
        }
        mDb.update("sessions", cv, "id=?", arrayOf(sessionId.toString()))

        return@withContext true
    }

    /**
     * Matching is exact and case-sensitive: "work" gives 1, "rest" gives 2, and anything else,
     * such as "Work" or "", gives 0.
     */
    fun getTypeId(type: String): Int {
        return if (type == "work") {
            1
        } else if (type == "rest") {
            2
        } else {
            0
        }
    }
}
