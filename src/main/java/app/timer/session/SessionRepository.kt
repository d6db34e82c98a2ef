package app.timer.session

import android.content.ContentValues

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Session Related Database Operations
 * All Database Operations related with sessions should be written here
 */
class SessionRepository : BaseDbService() {

  /**
   * Marks a session as completed in database
   * @param sessionID:Int unique id for session
   * @param endTime:Long timestamp
   * @param pausedTime:Long duration
   * @param duration:Long total duration of session
   */
  suspend fun completeSession(sessionID: Int, endTime: Long, pausedTime: Long,
      duration: Long?): Boolean = withContext(Dispatchers.IO) {
    val cursor = database.query("sessions", arrayOf("completed"), "id=?",
        arrayOf(sessionID.toString()), null, null, null)

    var completed = 1
    if (cursor.moveToFirst()) {
      val completedIdx = cursor.getColumnIndexOrThrow("completed")
      val previous = cursor.getInt(completedIdx)
      // Completion code 4 marks a session that was extended (code 3) before completing; any other
      // prior state, including no matching row, gives 1.
      if (previous == 3) {
        completed = 4
      }
    }
    cursor.close()

    val values = ContentValues()
    values.put("completed", completed)
    values.put("endTime", endTime)
    values.put("totalPausedTime", pausedTime)
    // A null duration leaves the stored duration unchanged.
    if (duration != null) {
      values.put("duration", duration)
    }
    // Returns true even if no row matched the id.
    database.update("sessions", values, "id=?", arrayOf(sessionID.toString()))
    logMessage("Session completed, id: $sessionID $pausedTime $endTime");
    true
  }

  /**
   * Update a session's details if it's extended
   * @param sessionID:Int
   * @param duration:Long total duration including extension
   */
  suspend fun extendSession(sessionID: Int, duration: Long): Boolean {
    val values = ContentValues()
    values.put("duration", duration)
    // Code 3 flags the extension, and endTime is cleared so that completeSession later writes code
    // 4.
    values.put("completed", 3)
    values.putNull("endTime")
    return withContext(Dispatchers.IO) {
      database.update("sessions", values, "id=?", arrayOf(sessionID.toString()))
      logMessage("extended session, id: $sessionID total time: $duration")
      true
    }
  }

  /**
   * Maps the given type to integer constant
   * @param type:String
   * @return type:Int
   */
  fun typeToCode(type: String): Int {
    // Unknown types map to 0 here, whereas SessionTypes.parseType maps them to 1.
    if (type == "work") {
      return 1
    }
    return if (type == "rest") {
      2
    } else 0
  }

  /**
   * Inserts a new session
   * @param startTime:Long timestamp
   * @param duration:Int
   * @param type:Int
   * @return id of the new session
   */
  suspend fun startSession(startTime: Long, duration: Int, type: Int): Int {
    val values = ContentValues()
    values.put("startTime", startTime)
    values.put("duration", duration)
    values.put("type", type)
    return withContext(Dispatchers.IO) {
      // SQLiteDatabase.insert returns -1 on failure, and that value is returned as the id.
      val id = database.insert("sessions", null, values).toInt()
      logMessage("Started new session $startTime $duration");
      id
    }
  }

  /**
   * Stops the given session
   * @param sessionID:Int
   * @param endTime:Long timestamp
   * @param totalPausedTime:Long duration
   * @return true
   */
  suspend fun stopSession(sessionID: Int, endTime: Long, totalPausedTime: Long): Boolean {
    val values = ContentValues()
    // Stopping sets the separate stopped flag and leaves completed untouched.
    values.put("stopped", 1)
    values.put("endTime", endTime)
    values.put("totalPausedTime", totalPausedTime)
    return withContext(Dispatchers.IO) {
      database.update("sessions", values, "id=?", arrayOf(sessionID.toString()))

      true
    }
  }

  /**
   * Sets the end time for the given session
   * @param sessionID:Int
   * @param endTime:Long end time as timestamp
   * @return true
   */
  suspend fun setSessionEnd(sessionID: Int, endTime: Long): Boolean {
    val values = ContentValues()
    // Code 2 records an end time without the completion codes 1 or 4 that completeSession sets.
    values.put("completed", 2)
    values.put("endTime", endTime)
    return withContext(Dispatchers.IO) {
      database.update("sessions", values, "id=?", arrayOf(sessionID.toString()))
      logMessage("updated session end, id: $sessionID $endTime");
      true
    }
  }

  /**
   * Sets the session duration of a specific session
   * @param sessionID:Int
   * @param dur:Int total duration on second
   * @return true
   */
  suspend fun setSessionDuration(sessionID: Int, dur: Int): Boolean {
    val values = ContentValues()
    values.put("duration", dur)
    return withContext(Dispatchers.IO) {
      database.update("sessions", values, "id=?", arrayOf(sessionID.toString()))
      logMessage("updated session duration, id: $sessionID $dur");
      true
    }
  }

}
