/*
 * Lenient JSON readers: a missing key or a value of the wrong type gives an empty array or the
 * caller's default instead of throwing, and unparsable text gives null after the stack trace is
 * printed.
 */
package app.session

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object JsonUtils {
    fun optJsonArray(json: JSONObject, key: String?): JSONArray {
        if (!json.has(key)) {
            return JSONArray()
        }
        return try {
            json.getJSONArray(key)
        } catch (ignored: JSONException) {
            JSONArray()
        }
    }

    fun optIntOrDefault(json: JSONObject, key: String?, defaultValue: Int): Int {
        if (!json.has(key)) {
            return defaultValue
        }
        return try {
            json.getInt(key)
        } catch (ignored: JSONException) {
            defaultValue
        }
    }

    /**
     * Only JSONException is caught here.
     */
    fun parseJsonOrNull(text: String?): JSONObject? =
        try {
            JSONObject(text)
        } catch (ex: JSONException) {
            ex.printStackTrace()
            null
        }
}
