/*
 * Reads one timepoint JSON object for a TimerCondition: the string under storageKey is fetched
 * through AsyncStorageAccessor, parsed into an object and indexed by a key derived from the
 * condition.
 */
package app.session

import android.content.Context
import org.json.JSONException
import org.json.JSONObject

abstract class TimepointRepository(var context: Context) {
    var storageKey: String = ""
    var rawTimepoints: String = ""

    fun timepointKey(condition: TimerCondition): String {
        // Example: a persistent condition with id 7 gives timepoint-<formatted
        // value>-persistent:7.
        val slot = NumberFormatter.formatNumber(condition.value) + if (condition.isPersistent) "-persistent" else ""
        return "timepoint-$slot:${condition.id}"
    }

    suspend fun loadTimepoint(condition: TimerCondition): JSONObject? {
        val payload = AsyncStorageAccessor.obtain(context).getItem(storageKey)
        // A malformed payload has no entries.
        val timepoints = parseJson(payload) ?: return null
        val key = timepointKey(condition)
        if (!timepoints.has(key)) return null
        return try {
            asItem(timepoints.getJSONObject(key))
        } catch (ex: JSONException) {
            ex.printStackTrace()
            null
        }
    }

    suspend fun loadTimepointWithFallback(
        primary: TimerCondition,
        fallback: TimerCondition?,
    ): JSONObject? {
        // The fallback is read only when the primary lookup gives null.
        return loadTimepoint(primary) ?: fallback?.let { loadTimepoint(it) }
    }

    fun parseJson(json: String?): JSONObject? = try {
        // A null payload becomes an empty object, so loadTimepoint then returns null for every
        // key.
        if (json != null) JSONObject(json) else JSONObject()
    } catch (ex: JSONException) {
        ex.printStackTrace()
        null
    }

    fun asItem(item: JSONObject): JSONObject = item
}
