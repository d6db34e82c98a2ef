/*
 * Tracks which flow of timers is active and how far the user has got through it, keeping that
 * progress as one JSON object stored under the "activeFlow.state" key. Every stored change goes
 * through updateFlowState, which reads the whole object, merges the given keys over it and writes
 * it back. loadSelectedIfNotDefault fills the in-memory flowId, timers, options and position.
 * moveToNextTimer, completedCurrentTimer, getEndType and recordElapsedTimeForCurrentTimer read
 * those fields with !!, so they need it to have run first. restart, startedRunning and
 * completedCurrentTimer write the status values 1, 2 and 3 respectively.
 */
package co.jalnolia.focusmeter.BgAppNative.Services

import android.util.Log
import co.jalnolia.focusmeter.BgAppNative.IRNAsyncStorage
import co.jalnolia.focusmeter.BgAppNative.JSONHelpers
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ActiveFlowService(storage: IRNAsyncStorage) {
    private val mAsyncStorage: IRNAsyncStorage
    /**
     * flowId, timers and options are set only by loadSelectedIfNotDefault; position is also
     * written by restart, loadSelected and setPosition, and is the timer index used when recording
     * and completing timers.
     */
    var flowId = 0
    var position = 0
    var timers: JSONArray? = null
    var options: JSONObject? = null

    init {
        mAsyncStorage = storage
    }

    private fun debugLog(message: String) {
        Log.i("ActiveFlowService", message)
    }

    /**
     * Resets stored progress to the first timer with an empty completed list and status 1, leaving
     * the stored flow id and timer snapshot as they are.
     */
    suspend fun restart(): Boolean {
        val update = JSONObject()
        update.put("activeFlow.completedTimers", JSONArray())
        update.put("activeFlow.position", 0)
        update.put("activeFlow.status", 1)
        updateFlowState(update)
        position = 0
        return true
    }

    /**
     * Always returns a mutable object: an empty one when the key is absent or Parse yields null,
     * so the next updateFlowState then rewrites the state from just its own keys.
     */
    private suspend fun getState(): JSONObject {
        var res = JSONObject()
        val state: String? = getItem("activeFlow.state")
        if (state != null) {
            val parsed = JSONHelpers.Parse(state)
            if (parsed != null) res = parsed
        }
        return res
    }

    /**
     * Returns null when no flow id is stored; otherwise it copies the stored position and id into
     * the fields as a side effect.
     */
    private suspend fun loadSelected(): ActiveFlowObject? {
        val selected = getSelectedKt()
        return if (selected.flowId == null) null else {
            this.position = selected.position!!
            this.flowId = selected.flowId!!
            selected
        }
    }

    suspend fun getSelectedKt(): ActiveFlowObject {
        val activeFlowsState = getState()
        return parseJsonToFlowObject(activeFlowsState)
    }

    /**
     * A missing "activeFlow.id" gives a null flowId; otherwise position and status are read with 0
     * and 1 passed as fallbacks. If a read throws, the exception is printed and the partly filled
     * object is returned.
     */
    private fun parseJsonToFlowObject(json: JSONObject): ActiveFlowObject {
        val flowObject = ActiveFlowObject()
        if (json.has("activeFlow.id") == false) {
            flowObject.flowId = null
            return flowObject
        }
        try {
            flowObject.flowId = json.getInt("activeFlow.id")
            flowObject.position = JSONHelpers.GetInt(json, "activeFlow.position", 0)
            flowObject.status = JSONHelpers.GetInt(json, "activeFlow.status", 1)
            flowObject.completedTimers = JSONHelpers.GetArray(json, "activeFlow.completedTimers")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return flowObject
    }

    /**
     * Read-modify-write merge: stored {"activeFlow.id":4,"activeFlow.position":2} with update
     * {"activeFlow.position":3} becomes {"activeFlow.id":4,"activeFlow.position":3}, so keys
     * absent from the update survive.
     */
    private suspend fun updateFlowState(updateObject: JSONObject) {
        val stateObj: JSONObject = getState()
        val keysItr = updateObject.keys()
        while (keysItr.hasNext()) {
            val key: String = keysItr.next()
            try {
                val value = updateObject[key]
                stateObj.put(key, value)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        val json = stateObj.toString()
        setItem("activeFlow.state", json)
    }

    /**
     * Stores only the id and timer snapshot; position, status and completed timers are untouched,
     * so callers pair it with restart as setDefaultFlowAsSelected does.
     */
    suspend fun setSelected(flowRow: FlowService.FlowServiceRow): Boolean {
        val update = JSONObject()
        update.put("activeFlow.id", flowRow.id)
        update.put("activeFlow.timersSnapshot", flowRow.timers)
        updateFlowState(update)
        return true
    }

    /**
     * Writes the same two keys as setSelected.
     */
    suspend fun setSelectedSuspend(flowRow: FlowService.FlowServiceRow): Boolean {
        val update = JSONObject()
        update.put("activeFlow.id", flowRow.id)
        update.put("activeFlow.timersSnapshot", flowRow.timers)
        updateFlowState(update)
        return true
    }

    /**
     * Selects and resets the default flow, then returns details that match the freshly reset
     * stored state.
     */
    suspend fun setDefaultFlowAsSelected(flowService: FlowService): LoadedFlowDetails {
        val flow = flowService.getDefaultFlow()
        setSelected(flow)
        restart()
        val res = LoadedFlowDetails()
        res.flow = flow
        res.position = 0
        res.completedTimers = JSONArray()
        res.status = 1
        return res
    }

    /**
     * Stored value is in minutes; a non-numeric string makes toInt throw NumberFormatException,
     * which is not caught here.
     */
    private suspend fun getFlexibleTimerValue(): Int {
        val res: Int
        val rawInt = getItem("LastTimeSelected")
        res = if (rawInt != null) {
            rawInt.toInt()
        } else {
            // Default duration in minutes
            30
        }

        return res
    }

    /**
     * Falls back to the default flow both when nothing is stored and when the stored id no longer
     * resolves to a flow.
     */
    suspend fun loadSelectedIfNotDefault(flowService: FlowService): LoadedFlowDetails {
        val selectedFlow = loadSelected()
        val flowDetails: LoadedFlowDetails
        if (selectedFlow == null) {
            flowDetails = setDefaultFlowAsSelected(flowService)
        } else {
            val flow = flowService.getFlow(selectedFlow.flowId!!)
            if (flow == null) {
                flowDetails = setDefaultFlowAsSelected(flowService)
            } else {
                flowDetails = LoadedFlowDetails()
                flowDetails.flow = flow
                flowDetails.position = selectedFlow.position!!
                flowDetails.completedTimers = selectedFlow.completedTimers
                flowDetails.status = selectedFlow.status!!
            }
        }

        // Apply flow.position to top level service
        applyFlexibleDuration(flowDetails)
        // Caches the chosen flow so the timer methods below can run without reading storage.
        flowId = flowDetails.flow!!.id
        timers = flowDetails.flow!!.timers
        options = flowDetails.flow!!.options
        position = flowDetails.position

        return flowDetails
    }

    /**
     * Only the first timer is checked. When it is flagged flexible, its duration is overwritten in
     * place in seconds, e.g. 25 stored minutes gives 1500. Because flow.timers is mutated, the
     * cached timers field sees the new value. An empty timers array makes getJSONObject(0) throw.
     */
    private suspend fun applyFlexibleDuration(flowDetails: LoadedFlowDetails): LoadedFlowDetails {
        val flow = flowDetails.flow
        val flowTimers = flow!!.timers
        val flexibleTimer = flowTimers!!.getJSONObject(0)
        if (!flexibleTimer.has("flexible") ||
            flexibleTimer.getBoolean("flexible") == false
        ) {
            return flowDetails
        }
        val durationMinutes = getFlexibleTimerValue()
        flexibleTimer.put("duration", durationMinutes * 60)
        return flowDetails
    }

    /**
     * For recording the elapsed time for the current time
     * @param elapsedTimeMs
     */
    suspend fun recordElapsedTimeForCurrentTimer(elapsedTimeMs: Long) {
        // Uses the in-memory position, so it reflects the last load or move.
        val index = position
        recordElapsedTimeForTimer(index, elapsedTimeMs)
    }

    private suspend fun recordElapsedTimeForTimer(index: Int, elapsedTime: Long) {
        recordElapsedTimeForTimer(index, elapsedTime, false)
    }

    /**
     *
     * @param elapsedTime in ms
     */
    private suspend fun recordElapsedTimeForTimer(index: Int, elapsedTime: Long, completed: Boolean) {

        // Appends {position, elapsedTime, timer, completed} to the stored completed list. If the
        // state has no "activeFlow.completedTimers" array, the exception is printed and an empty
        // update is written, leaving the state unchanged.
        val json = getState()

        val update = JSONObject()
        try {
            val completedTimers = json.getJSONArray("activeFlow.completedTimers")
            val timer = timers!!.getJSONObject(index)
            val newObject = JSONObject()
            newObject.put("position", index)
            newObject.put("elapsedTime", elapsedTime)
            newObject.put("timer", timer)
            newObject.put("completed", completed)
            completedTimers.put(newObject)
            update.put("activeFlow.completedTimers", completedTimers)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        updateFlowState(update)
    }

    /**
     * With 3 timers at position 2, "end" clamps to min(2, 3) = 2 while "loop" wraps to 0; any
     * other end type returns 0.
     */
    fun getFlowNextPosition(flowEndType: String, timers: JSONArray?, currentPosition: Int): Int {
        var nextTimerPosition = 0
        if (flowEndType == "end") {
            nextTimerPosition = Math.min(timers!!.length() - 1, currentPosition + 1)
        } else if (flowEndType == "loop") {
            nextTimerPosition = currentPosition + 1
            if (nextTimerPosition >= timers!!.length()) {
                nextTimerPosition = 0
            }
        }
        return nextTimerPosition
    }

    /**
     * Same as getFlowNextPosition except that "end" returns null past the last timer instead of
     * staying on it.
     */
    fun getFlowNextPositionOrNull(flowEndType: String, timers: JSONArray, currentPosition: Int): Int? {
        var nextTimerPosition: Int? = 0
        if (flowEndType == "end") {
            nextTimerPosition = currentPosition + 1
            if (nextTimerPosition >= timers.length()) {
                nextTimerPosition = null
            }
        } else if (flowEndType == "loop") {
            nextTimerPosition = currentPosition + 1
            if (nextTimerPosition >= timers.length()) {
                nextTimerPosition = 0
            }
        }
        return nextTimerPosition
    }

    @Throws(JSONException::class)
    suspend fun moveToNextTimer(): Int {
        val options = options

        // Default to end
        val endType = if (options!!.has("endType")) options.getString("endType") else "end"
        val oldPosition = position
        // A wrap to 0 in loop mode clears the completed list, so each round starts empty; a
        // one-timer loop flow always lands on 0 and clears it every time.
        var nextPosition = getFlowNextPosition(endType, timers, oldPosition)
        if (endType == "loop" && nextPosition == 0) {
            val update = JSONObject()
            update.put("activeFlow.completedTimers", JSONArray())
            updateFlowState(update)
        }
        nextPosition = setPosition(nextPosition)
        return nextPosition
    }

    /**
     * Persists the position before updating the field, so storage and memory agree once it
     * returns.
     */
    @Throws(JSONException::class)
    private suspend fun setPosition(position: Int): Int {
        val update = JSONObject()
        update.put("activeFlow.position", position)
        updateFlowState(update)
        this.position = position
        return position
    }

    suspend fun getNextTimerDuration(): Int? {
        // Returns null both when the key is absent and when the stored text is not an integer.
        val rawDuration: String = getItem("activeFlow.nextTimerDurationSecs") ?: return null
        var duration: Int? = null
        try {
            duration = rawDuration.toInt()
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }

        return duration
    }

    /**
     * Marks the stored flow as running with status 2.
     */
    @Throws(JSONException::class)
    suspend fun startedRunning() {
        val update = JSONObject()
        update.put("activeFlow.status", 2)
        updateFlowState(update)
    }

    // TODO: it is a bit weird that this records the elapsed timer.
    // Probably this should be handled by another function

    /**
     *
     * @param runtimeDurationSecs is in SECONDS
     * @return true if reached the end of flow.
     */
    suspend fun completedCurrentTimer(runtimeDurationSecs: Long): Boolean {

        val index = position
        // Converts seconds to milliseconds, e.g. 90 s is recorded as 90000, and flags the entry as
        // completed.
        recordElapsedTimeForTimer(index, runtimeDurationSecs * 1000, true)
        var reachedEndOfFlow = false
        val options = options
        val endType = options!!.optString("endType", "end")
        // Only "end" flows can finish: completing the last index sets status 3 and returns true,
        // while "loop" always returns false.
        if (endType == "end") {
            reachedEndOfFlow = didReachEndOfFlow(index)
            if (reachedEndOfFlow) {
                val update = JSONObject()
                update.put("activeFlow.status", 3)
                updateFlowState(update)
            }
        } else if (endType == "loop") {
            // Nothing to do here
        }
        return reachedEndOfFlow
    }

    /**
     * With 4 timers, index 3 or higher counts as the end.
     */
    private fun didReachEndOfFlow(completedPosition: Int): Boolean {
        return completedPosition >= timers!!.length() - 1
    }

    /**
     * Stored as a decimal string so getNextTimerDuration can parse it back.
     */
    suspend fun setNextTimerDuration(valueSecs: Long) {
        setItem("activeFlow.nextTimerDurationSecs", valueSecs.toString())
    }

    /**
     * Falls back to "end" when options has no "endType", the same default moveToNextTimer uses.
     */
    @Throws(JSONException::class)
    fun getEndType(): String {
        val options = options
        val endType = if (options!!.has("endType")) options.getString("endType") else "end"
        return endType
    }

    /**
     * Thin wrappers so every storage access in this class goes through mAsyncStorage.
     */
    private suspend fun getItem(keyName: String): String? {
        return mAsyncStorage.get(keyName)
    }

    private suspend fun setItem(keyName: String, value: String) {
        mAsyncStorage.set(keyName, value)
    }
}
