/*
 * Bundles the timer session, settings, current timer JSON, flow flags and tag list that a widget
 * renders.
 */
package widget

import app.session.TimerSession
import app.session.TimerSettings
import org.json.JSONArray
import org.json.JSONObject

data class WidgetData(
    val session: TimerSession?,
    val userSettings: TimerSettings?,
    val currentTimer: JSONObject?,
    val hasNextTimer: Boolean,
    val hasDefaultFlows: Boolean,
    val tags: JSONArray
)
