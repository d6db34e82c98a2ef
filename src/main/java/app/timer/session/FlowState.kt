package app.timer.session

import org.json.JSONArray

/**
 * A flow loaded for running: its row, the current position, the timers recorded so far and its
 * status.
 */
class FlowState {
    var record: FlowRepository.FlowRecord? = null
    var position = 0
    var completedTimers: JSONArray? = null
    var status = 0
}
