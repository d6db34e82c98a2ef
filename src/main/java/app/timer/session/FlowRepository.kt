package app.timer.session

import android.database.Cursor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class FlowRepository : BaseDbService() {

  /**
   * Database representation of a flow
   */
  class FlowRecord {
    var id = 0
    var name: String? = null
    var type = 0
    var timers: JSONArray? = null
    var config: JSONObject? = null
  }

  /**
   * Fetch the classic pomodoro flow from the database
   * @return FlowRecord
   */
  open suspend fun getClassicFlow(): FlowRecord = withContext(Dispatchers.IO) {
    // Matches by name, so only the first row with this name is read.
    val cursor: Cursor = database.rawQuery("SELECT * FROM flows WHERE name=?",
        arrayOf("Pomodoro classic"))
    var flow: FlowRecord? = null
    if (cursor.moveToFirst()) {
      flow = readFlow(cursor)
    }
    cursor.close()
    // Throws NullPointerException when no flow has that name; the cursor is already closed by
    // then.
    flow!!
  }

  /**
   * Fetch a flow by its id from the database
   * @return FlowRecord or null if there is no such flow
   */
  open suspend fun getFlowById(id: Int): FlowRecord? = withContext(Dispatchers.IO) {
    val cursor: Cursor = database.rawQuery("SELECT * FROM flows WHERE id=?",
        arrayOf(id.toString()))
    var flow: FlowRecord? = null
    if (cursor.moveToFirst()) {
      flow = readFlow(cursor)
    }
    cursor.close()
    flow
  }

  /**
   * Returns mapped flow object from cursor
   * @param cursor:Cursor
   * @return FlowRecord
   */
  fun readFlow(cursor: Cursor): FlowRecord {
    val flow: FlowRecord = FlowRecord()

    // Columns are read by position, so this relies on the flows table order: id, name, type,
    // timers, options.
    flow.id = cursor.getInt(0)
    flow.name = cursor.getString(1)
    flow.type = cursor.getInt(2)
    var str: String? = cursor.getString(3)
    if (str != null) {
      try {
        flow.timers = JSONArray(str)
      } catch (e: JSONException) {
        e.printStackTrace()
        // Unparseable timers leave timers null, while unparseable config below becomes an empty
        // object.
        flow.timers = null
      }
    }
    // A flow without options reads as one with empty options.
    str = cursor.getString(4) ?: "{}"
    if (str != null) {
      try {
        flow.config = JSONObject(str)
      } catch (e: JSONException) {
        e.printStackTrace()
        flow.config = JSONObject()
      }
    }
    if (flow.config!!.has("endType")) {
      try {
        if (flow.config!!.getString("endType") == null) {
          flow.config!!.put("endType", "end")
        }
      } catch (e: JSONException) {
        e.printStackTrace()
      }
    }
    return flow
  }

}
