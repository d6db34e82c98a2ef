/*
 * Records timed blocks of a session in the timeblocks table, numbered per session by a counter
 * starting at 0. startTimeblock inserts a row with the next counter, and closeTimeblock fills in
 * the duration of the row with the highest counter; both find that row through
 * queryLatestTimeblock. A null duration marks a block that is not yet closed.
 */
package app.timer.session

import android.content.ContentValues
import android.database.Cursor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TimeblockDao : BaseDbService() {

    inner class Timeblock {
        var id: Int = 0
        var startTime: Long = 0
        var duration: Int? = null
        var sessionId: Int = 0
        var counter: Int = 0
    }

    /**
     * @return the counter belonging to the timeblock that was closed
     */

    suspend fun closeTimeblock(
        sessionId: Int,
        endTime: Long,
        overwriteDuration: Boolean = false
    ): Int? {
        // get latest timeblock
        val block = this.queryLatestTimeblock(sessionId) ?: return null
        val counter = block.counter;

        // Already closed blocks keep their duration unless overwriteDuration is set; for example,
        // startTime 1000 and endTime 4000 store 3000. The counter is returned whether or not a
        // write happened, and null only when the session has no blocks.
        if (block.duration == null || overwriteDuration) {
            val duration = endTime - block.startTime
            withContext(Dispatchers.IO) {
                val cv = ContentValues()
                cv.put("duration", duration)
                database.update(
                    "timeblocks", cv, "sessionId=? AND counter=?",
                    arrayOf(sessionId.toString(), counter.toString())
                )
            }
        }

        return counter
    }

    /**
     * returns with the counter belonging to the new timeblock
     */
    suspend fun startTimeblock(sessionId: Int, startTime: Long, duration: Int? = null): Int {
        // get latest counter to increment
        val counter = this.getLatestCounter(sessionId);
        // A session with no blocks starts at 0, and a latest counter of 2 gives 3.
        val newCounter = if (counter == null) 0 else counter + 1;

        withContext(Dispatchers.IO) {
            val cv = ContentValues()

            cv.put("startTime", startTime)
            cv.put("duration", duration)
            cv.put("sessionId", sessionId)
            cv.put("counter", newCounter)

            database.insert("timeblocks", null, cv)
        }

        return newCounter;
    }

    suspend fun getLatestCounter(sessionId: Int): Int? {
        val row = this.queryLatestTimeblock(sessionId);

        return row?.counter;
    }

    suspend fun queryLatestTimeblock(sessionId: Int): Timeblock? = withContext(Dispatchers.IO) {
        val query = "SELECT * FROM timeblocks WHERE sessionId=? ORDER BY counter DESC LIMIT 1"

        val cursor = database.rawQuery(query, arrayOf(sessionId.toString()))
        var timeblock: Timeblock? = null

        if (cursor.moveToFirst()) {
            timeblock = readTimeblockRow(cursor);
        }


        cursor.close()

        timeblock
    }

    /**
     * Reads by position, so it relies on SELECT * returning id, startTime, duration, sessionId and
     * counter in that order; a NULL duration stays null rather than becoming 0.
     */
    fun readTimeblockRow(cursor: Cursor): Timeblock {
        var timeblock = Timeblock()
        timeblock.id = cursor.getInt(0)
        timeblock.startTime = cursor.getLong(1)
        timeblock.duration = if (cursor.isNull(2)) null else cursor.getInt(2)
        timeblock.sessionId = cursor.getInt(3)
        timeblock.counter = cursor.getInt(4)
        return timeblock;
    }
}
