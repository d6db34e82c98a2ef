/*
 * Carries an optional current timer JSON object plus two flags about following timers and default
 * flows.
 */
package app.session

import org.json.JSONObject

data class ActiveFlowData(
    val currentTimer: JSONObject?,
    val hasNextTimer: Boolean,
    val hasDefaultFlows: Boolean,
)
