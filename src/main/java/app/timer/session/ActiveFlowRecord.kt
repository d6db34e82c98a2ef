package app.timer.session

import org.json.JSONArray

/**
 * The active flow as stored under "activeFlow.state"; a null id means no flow is active.
 */
class ActiveFlowRecord {
    var activeFlowId: Int? = null
    var position: Int? = null
    var status: Int? = null
    var timers: JSONArray? = null
}
