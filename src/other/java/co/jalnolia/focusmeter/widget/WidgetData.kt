/*
 * Bundles an optional session, optional user settings and current timer, two availability flags
 * and a non-null tag array into one value.
 */
package co.jalnolia.focusmeter.widget

import co.jalnolia.focusmeter.BgAppNative.ActiveSession
import co.jalnolia.focusmeter.BgAppNative.UserSettingsValues
import org.json.JSONArray
import org.json.JSONObject

data class WidgetData(
    val session: ActiveSession?,
    val userSettings: UserSettingsValues?,
    val currentTimer: JSONObject?,
    val hasNextTimer: Boolean,
    val hasDefaultFlows: Boolean,
    val tags: JSONArray
)
