package co.jalnolia.focusmeter.BgAppNative

import org.json.JSONObject

  /**
 * Represents the data for the active flow.
 * @property currentTimer The JSON object representing the current timer data.
 * @property hasNextTimer True if there is a next timer after the current one.
 * @property hasDefaultFlows True if there are default flows available.
 */
  data class ActiveFlowData(
    val currentTimer: JSONObject?,
    val hasNextTimer: Boolean,
    val hasDefaultFlows: Boolean
  )
