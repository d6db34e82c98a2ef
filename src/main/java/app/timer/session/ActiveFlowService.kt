package app.timer.session

import app.session.ActiveFlowData
import app.session.AsyncStorage as FlowStorage
import app.session.JsonUtils
import co.jalnolia.focusmeter.LoggerFactory
import org.slf4j.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.min

class ActiveFlowService (private var storage: FlowStorage) {
    private val logger: Logger = LoggerFactory.createLogger("ActiveFlowService")

    companion object {
        /**
         * Loads or starts the classic flow and reports its current timer and whether another timer follows.
         */
        suspend fun fetchFlowState(storage: FlowStorage, repo: FlowRepository): ActiveFlowData {
            val service = try {
                ActiveFlowService(storage).also { it.initializeFlow(repo) }
            } catch (e: Exception) {
                // Any failure while loading or starting the flow is reported as no active flow.
                return ActiveFlowData(null, false, false)
            }

            return try {
                val currentTimer = service.completedTimers
                    ?.getJSONObject(service.position)

                val hasNext = when (service.currentTimer
                    ?.optString("endType", "end")) {
                    "end" -> (service.position + 1) <= (service.completedTimers?.length()!! - 1)
                    "loop" -> true
                    else -> false
                }

                ActiveFlowData(
                    currentTimer = currentTimer,
                    hasNextTimer = hasNext,
                    hasDefaultFlows = true
                )
            } catch (e: Exception) {
                ActiveFlowData(null, false, false)
            }
        }
    }

    var activeFlowId: Int = 0
        private set
    var position: Int = 0
        private set
    var completedTimers: JSONArray? = null
        private set

    // Configuration object of the active flow; holds its endType
    var currentTimer: JSONObject? = null
        private set

    /**
     * Evaluates whether a timer index is the last one in the flow's timers.
     *
     * @param position Index to evaluate.
     * @return True when the index is greater than or equal to the last timer position.
     */
    private fun isLastTimer(position: Int): Boolean {
        // Uses >= so any index past the end also counts as last.
        return position >= completedTimers!!.length() - 1
    }

    /**
     * Retrieves the endType of the current flow configuration.
     * Defaults to "end" when absent.
     */
    fun getEndType(): String {
        return if (currentTimer!!.has("endType")) {
            currentTimer!!.getString("endType")
        } else {
            "end"
        }
    }

    /**
     * Reads the last selected custom timer duration, in minutes, from storage.
     * Defaults to 30 minutes when absent.
     */
    private suspend fun getLastTimerSelected(): Int {
        return readStorageValue("LastTimeSelected")?.toInt() ?: 30
    }

    /**
     * Computes the next timer index according to the flow's endType.
     */
    fun computeNextIndex(flowEndType: String, timers: JSONArray?, position: Int): Int {
        return when (flowEndType) {
            "end" -> min(timers!!.length() - 1, position + 1)
            "loop" -> {
                val nextPos = position + 1
                // Loop back to the start when we hit the end
                if (nextPos >= timers!!.length()) 0 else nextPos
            }
            else -> 0
        }
    }

    /**
     * Computes the next timer index according to the flow's endType.
     * Returns null when an "end" flow has no further timer.
     */
    fun computeNextIndexOrNull(flowEndType: String, timers: JSONArray, position: Int): Int? {
        return when (flowEndType) {
            "end" -> if ((position + 1) < timers.length()) position + 1 else null
            "loop" -> {
                val nextPos = position + 1
                if (nextPos >= timers.length()) 0 else nextPos
            }
            else -> 0
        }
    }

    private suspend fun readStorageValue(key: String): String? = storage.getItem(key)

    suspend fun readNextTimerDuration(): Int? {
        val value = readStorageValue("activeFlow.nextTimerDurationSecs") ?: return null
        return try {
            // A stored value that is not a whole number gives null, not an exception.
            value.toInt()
        } catch (error: NumberFormatException) {
            error.printStackTrace()
            null
        }
    }

    private suspend fun getFlowState(): JSONObject {
        val stateStr = readStorageValue("activeFlow.state")
        // Missing or unparsable state becomes an empty object, which parseFlowState reads as
        // having no active flow.
        return stateStr?.let { JsonUtils.parseJsonOrNull(it) } ?: JSONObject()
    }

    suspend fun saveStateJson(stateJson: JSONObject) {
        val currentState = getFlowState()

        val keys = stateJson.keys()

        while (keys.hasNext()) {
            val key = keys.next()
            try {
                // Merges into the stored state, so keys absent from stateJson keep their values
                // and keys present overwrite them. Each call is a full read-then-write of
                // "activeFlow.state".
                currentState.put(key, stateJson[key])
            } catch (error: JSONException) {
                error.printStackTrace()
            }
        }

        saveStorageValue("activeFlow.state", currentState.toString())
    }

    private suspend fun saveStorageValue(key: String, value: String) = storage.setItem(key, value)

    suspend fun savePosition(newPosition: Int): Int {
        val stateJson = JSONObject()

        stateJson.put("activeFlow.position", newPosition)

        saveStateJson(stateJson)

        position = newPosition
        return newPosition
    }

    private suspend fun saveActiveFlowSnapshot(flow: FlowRepository.FlowRecord): Boolean {
        val stateJson = JSONObject()

        stateJson.put("activeFlow.id", flow.id)
        stateJson.put("activeFlow.timersSnapshot", flow.timers)

        saveStateJson(stateJson)

        return true
    }

    /**
     * Marks the current active flow as completed.
     */
    suspend fun markFlowCompleted() {
        val stateJson = JSONObject()

        stateJson.put("activeFlow.status", 2)

        saveStateJson(stateJson)
    }

    /**
     * Records a completed timer in the active flow.
     *
     * @param position Index of the completed timer.
     * @param elapsedTime Elapsed time in milliseconds.
     */
    suspend fun recordTimerCompletionAt(position: Int, elapsedTime: Long) {
        recordCompletedTimer(position, elapsedTime, false)
    }

    /**
     * Records the current timer completion.
     *
     * @param elapsedTime Elapsed time in milliseconds.
     */
    suspend fun recordTimerCompletion(elapsedTime: Long) {
        recordTimerCompletionAt(position, elapsedTime)
    }

    /**
     * Records a completed timer entry into the active flow's completed timers array.
     *
     * @param position Index of the completed timer.
     * @param elapsedTime Elapsed time in milliseconds.
     * @param forceNonIdeal Stored as the entry's "completed" flag.
     */
    suspend fun recordCompletedTimer(position: Int, elapsedTime: Long, forceNonIdeal: Boolean) {

        val stateJson = getFlowState()

        val stateUpdates = JSONObject()
        try {
            // If the state has no "activeFlow.completedTimers" array, getJSONArray throws,
            // stateUpdates stays empty and the state is rewritten unchanged.
            val timers = stateJson.getJSONArray("activeFlow.completedTimers")
            // The recorded timer is copied from completedTimers, which initializeFlow sets to the
            // flow's tags, at the given index.
            val timer = completedTimers!!.getJSONObject(position)
            val entry = JSONObject()
            entry.put("position", position)
            entry.put("elapsedTime", elapsedTime)
            entry.put("timer", timer)
            entry.put("completed", forceNonIdeal)

            timers.put(entry)

            stateUpdates.put("activeFlow.completedTimers", timers)
        } catch (error: JSONException) {
            error.printStackTrace()
        }

        saveStateJson(stateUpdates)
    }

    /**
     * Advances state to the next timer according to classic flow endType rules.
     *
     * @return Updated position index.
     */
    suspend fun advanceToNextTimer(): Int {
        val endType = getEndType()
        val next = computeNextIndex(endType, completedTimers, position)

        // Clear timer history when looping back to the beginning
        if (endType == "loop" && next == 0) {
            val stateJson = JSONObject()
            stateJson.put("activeFlow.completedTimers", JSONArray())
            saveStateJson(stateJson)
        }

        return savePosition(next)
    }

    /**
     * Records the current timer as completed and, for "end" flows, finishes the flow
     * when the current timer is the last one.
     *
     * @param timerDuration Duration in seconds.
     * @return True when flow finished, otherwise false.
     */
    suspend fun tickTimerAndCheckEnd(timerDuration: Long): Boolean {
        val currentPosition = position
        // Converts seconds to milliseconds, e.g. 90 becomes 90000.
        recordCompletedTimer(currentPosition, timerDuration * 1000, true)

        // A config without "endType" counts as "end", as in getEndType.
        val endType = getEndType()

        return when (endType) {
            "end" -> {
                val isLast = isLastTimer(currentPosition)

                if (isLast) {
                    val stateJson = JSONObject()
                    // Status 3 is written only here, and only when an "end" flow completes its
                    // last timer.
                    stateJson.put("activeFlow.status", 3)
                    saveStateJson(stateJson)
                }

                isLast
            }
            "loop" -> false
            else -> false
        }
    }

    suspend fun loadCurrentFlowInfo(): ActiveFlowRecord? {
        val flow = loadFlowFromState()

        val flowId = flow.activeFlowId ?: return null

        // Relies on parseFlowState having set position whenever it set an id.
        position = flow.position!!
        activeFlowId = flowId

        return flow
    }

    /**
     * Loads ActiveFlowRecord from the serialized state object.
     *
     * @return ActiveFlowRecord data object.
     */
    private suspend fun loadFlowFromState(): ActiveFlowRecord {
        return parseFlowState(getFlowState())
    }

    /**
     * Parses the state JSONObject into an ActiveFlowRecord.
     */
    private fun parseFlowState(state: JSONObject): ActiveFlowRecord {
        val record = ActiveFlowRecord()
        // Having no "activeFlow.id" means no active flow. Position defaults to 0 and status to 1
        // when absent.
        if (!state.has("activeFlow.id")) {
            record.activeFlowId = null
            return record
        }
        return try {
            // ID *not* being null is the indicator of an active flow
            record.activeFlowId = state.getInt("activeFlow.id")
            record.position = JsonUtils.optIntOrDefault(state, "activeFlow.position", 0)
            record.status = JsonUtils.optIntOrDefault(state, "activeFlow.status", 1)
            record.timers = JsonUtils.optJsonArray(state, "activeFlow.completedTimers")

            record
        } catch (error: JSONException) {
            error.printStackTrace()
            record
        }
    }

    /**
     * Starts a fresh flow run from timer 0 of the snapshotted flow.
     *
     * @return Always true.
     */
    suspend fun startFlow(): Boolean {
        val stateJson = JSONObject()

        // Resets history, position and status in a single merged write. The flow id and timers
        // snapshot stay as they were.
        stateJson.put("activeFlow.completedTimers", JSONArray())
        stateJson.put("activeFlow.position", 0)
        stateJson.put("activeFlow.status", 1)

        saveStateJson(stateJson)

        position = 0
        return true
    }

    /**
     * Fetches the classic flow from repository and starts the run from index 0.
     *
     * @param repository Active flow repository.
     * @return FlowState of the started flow.
     */
    suspend fun fetchAndStartFlow(repository: FlowRepository): FlowState {
        val classicFlow = repository.getClassicFlow()

        // The snapshot must be written before startFlow so the new id and timers sit alongside the
        // reset position.
        saveActiveFlowSnapshot(classicFlow)

        startFlow()

        return FlowState().apply {
            this.record = classicFlow
            this.position = 0
            this.completedTimers = JSONArray()
            this.status = 1
        }
    }

    /**
     * Entry point for starting/resuming the classic flow.
     *
     * @param repository Active flow repository.
     * @return FlowState with the selected/snapshotted flow.
     */
    suspend fun initializeFlow(repository: FlowRepository): FlowState {

        val idCheck = loadCurrentFlowInfo()

        var flowState = if (idCheck == null) {
           fetchAndStartFlow(repository)

        } else {
            val flowById = repository.getFlowById(idCheck.activeFlowId!!)

            // Start a fresh classic flow when the stored flow no longer exists
            if (flowById == null) {
                // A stored id whose flow is no longer found falls back to a fresh classic flow at
                // position 0.
                fetchAndStartFlow(repository)
            } else {
                FlowState().apply {
                    this.record = flowById
                    this.position = idCheck.position!!
                    this.completedTimers = idCheck.timers
                    this.status = idCheck.status!!
                }
            }
        }

        // Runs after both the start and resume paths, so a resumed flow also gets timer 0's
        // duration refreshed.
        flowState = adjustFlexibleDuration(flowState)

        with (flowState.record!!) {
            activeFlowId = id
            // completedTimers, which holds the flow's timers, is the same array that
            // adjustFlexibleDuration edited in place, so the edited duration is visible here.
            completedTimers = timers
            currentTimer = config
        }

        position = flowState.position

        return flowState
    }

    /**
     * Adjusts the first flexible timer duration from the last selected default.
     *
     * @param flowState Initial classic flow state.
     * @return The same FlowState, updated in place.
     */
    private suspend fun adjustFlexibleDuration(flowState: FlowState): FlowState {
        val timers = flowState.record!!.timers!!
        // The flow must have at least one timer, or getJSONObject(0) throws a JSONException.
        val timer = timers.getJSONObject(0)

        val isFlexible = timer.has("flexible") && timer.getBoolean("flexible")

        if (!isFlexible) {
            return flowState
        }

        val duration = getLastTimerSelected()
        // Stored in seconds, e.g. the 30 minute default becomes 1800.
        timer.put("duration", duration * 60)

        return flowState
    }

    /**
     * Saves the value for the next timer duration.
     */
    suspend fun saveNextTimerDuration(durationSecs: Long) {
        saveStorageValue("activeFlow.nextTimerDurationSecs", durationSecs.toString())
    }
}
