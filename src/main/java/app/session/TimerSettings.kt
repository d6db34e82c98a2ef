/*
 * Holds display and extension settings for a timer with defaults. toString turns them into a JSON
 * string and fromJson reads that string back.
 */
package app.session

import org.json.JSONObject

class TimerSettings {
    var timeFormat: String = "24hr"
    var showTagsInSystemCountdown: Boolean = true
    var timerDisplayFormat: String = "minutes"
    var canExtendTimer: Boolean = false
    var timerMaxExtension: Int = 5
    var bringToForegroundOnComplete: Boolean = false

    override fun toString() = JSONObject().apply {
        put("timeFormat", timeFormat)
        put("showTagsInSystemCountdown", showTagsInSystemCountdown)
        put("timerDisplayFormat", timerDisplayFormat)
        put("canExtendTimer", canExtendTimer)
        put("timerMaxExtension", timerMaxExtension)
        // The key differs from the property name, and fromJson reads this same key.
        put("timerBringToForegroundOnComplete", bringToForegroundOnComplete)
    }.toString()

    companion object {
        fun fromJson(jsonString: String): TimerSettings {
            val settings = JSONObject(jsonString)
            return TimerSettings().apply {
                // The first three keys are required, and getString or getBoolean throws
                // JSONException when one is missing. The other keys fall back to the same defaults
                // as the fields.
                timeFormat = settings.getString("timeFormat")
                timerDisplayFormat = settings.getString("timerDisplayFormat")
                showTagsInSystemCountdown = settings.getBoolean("showTagsInSystemCountdown")
                canExtendTimer = settings.optBoolean("canExtendTimer", false)
                timerMaxExtension = settings.optInt("timerMaxExtension", 5)
                bringToForegroundOnComplete = settings.optBoolean("timerBringToForegroundOnComplete", false)
            }
        }
    }
}
