/*
 * Holds whether a next timer exists and its JSON, converting to and from a JSONObject.
 */
package app.session

import org.json.JSONException
import org.json.JSONObject

class NextTimerState {
    var hasNextTimer: Boolean = false
    var nextTimer: JSONObject? = null

    fun toJson(): JSONObject {
        val json = JSONObject()
        try {
            json.put("hasNextTimer", hasNextTimer)
            json.put("nextTimer", nextTimer)
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }
        return json
    }

    companion object {
        fun fromJson(json: JSONObject?): NextTimerState {
            val state = NextTimerState()
            try {
                // A missing or non-object nextTimer value yields an empty object, while
                // hasNextTimer is decided separately below.
                state.nextTimer = json!!.getJSONObject("nextTimer")
            } catch (ignored: JSONException) {
                state.nextTimer = JSONObject()
            }
            // Example: {"nextTimer": null} gives hasNextTimer false with an empty nextTimer.
            state.hasNextTimer = json!!.has("nextTimer") && !json.isNull("nextTimer")
            return state
        }
    }
}
