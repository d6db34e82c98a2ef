package app.timer.session

import android.content.ContentValues
import co.jalnolia.focusmeter.LoggerFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class EventRepository : BaseDbService() {
    
    private val logger = LoggerFactory.createLogger("EventService")

    /**
     * Insert event
     *
     * @param eventType Type of event
     * @param time Timestamp
     * @param meta Optional metadata for the event
     * @return Event ID
     */
    suspend fun insertEvent(eventType: String, time: Long, meta: JSONObject? = null): Int {
        // Mutates the caller's JSONObject by adding source=2. A null meta is stored as an empty
        // string, not SQL NULL.
        val metaJson = if (meta != null) {
            meta.put("source", 2)
            meta.toString()
        } else {
            ""
        }

        val values = ContentValues().apply {
            put("eventType", eventType)
            put("timestamp", time)
            put("extra", metaJson)
        }

        return withContext(Dispatchers.IO) {
            // insert returns -1 on failure, and that value comes back as the id.
            val id = database.insert("events", null, values).toInt()
            logger.info("Added event: $eventType $time $metaJson")
            id
        }
    }

    suspend fun deleteEventsBySession(sessionId: Long, sessionType: String) {
        return withContext(Dispatchers.IO) {
            // Matches the compact text that JSONObject.toString writes, e.g. sessionId 42 gives
            // the patterns %"sessionId":42,% and %"sessionId":42}%, so 420 does not match. Text
            // with a space after the colon would not match.
            database.delete(
                "events",
                "eventType = ? AND (extra LIKE ? OR extra LIKE ?)",
                arrayOf(sessionType, "%\"sessionId\":$sessionId,%", "%\"sessionId\":$sessionId}%")
            )
        }
    }
}
