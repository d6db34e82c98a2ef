package co.jalnolia.focusmeter

import app.session.NextTimerState
import app.session.TimerDataController
import app.session.TimepointState
import app.timer.session.SessionTagDao
import app.timer.session.SessionTypes
import app.timer.session.TimerStep
import org.json.JSONObject

// TODO: Goal is to have this class be as stateless if possible

class TimerActionHandler(val controller: TimerDataController) {
    /**
     * Returns true only after the next timer is started. A missing nextTimerInfo or any other
     * action type returns false, and ChangeCurrentTimerDuration returns what restartSession
     * returns.
     */
    suspend fun handleAction(messageObject: JSONObject, nowMillis: Long? = null) : Boolean
    {
        // Callers can pass a fixed time; otherwise the current wall-clock time is used.
        val nowMillis = nowMillis ?: TimeUtils.nowMillis()
        // First parse the message data we're given
        val actionType = TimerActionType.fromInt(messageObject.getInt("actionType"))
        // getLong and getInt throw if the key is absent, so every action needs startTimeMs and
        // durationMins.
        val startTimeMillis = messageObject.getLong("startTimeMs")
        val durationMins = messageObject.getInt("durationMins")

        // Null both when the key is absent and when it holds JSON null.
        val nextTimerInfo : TimerStep?
        if(messageObject.has("nextTimerInfo") && !messageObject.isNull("nextTimerInfo")) {
            nextTimerInfo = TimerStep.parse(messageObject.getJSONObject("nextTimerInfo"))
        }  else {
            nextTimerInfo = null
        }


        // Instantiate required services here first
        val userSettingsService = controller.userSettingsService
        val activeSessionService = controller.activeSessionService
        val activeSessionProps = activeSessionService.loadSession()
        val activeFlowService = controller.activeFlowService
        // The flow is initialized for every action type, before the branch.
        activeFlowService.initializeFlow(controller.flowService)

        // For example, 25 minutes gives 1500 seconds.
        val durationSeconds = TimeUtils.minutesToSeconds(durationMins)

        // Now, handle the action
        when (actionType) {
            TimerActionType.ChangeCurrentTimerDuration -> {
                return controller.restartSession(durationSeconds, nowMillis)
            }
            TimerActionType.StopCurrentTimerAndStartNext -> {
                // Without a next timer, nothing is stopped, saved or started.
                if(nextTimerInfo == null) {
                    return false
                }

                // Session types are handled by their numeric codes (1 and 2)
                val nextSessionType = SessionTypes.parseType(nextTimerInfo.type)
                val nextDirection = nextTimerInfo.direction
                val enableDnd : Boolean

                // Type 1 uses the work setting and type 2 the rest setting. Any other type starts
                // with DND off.
                when(nextSessionType) {
                    1 -> enableDnd = userSettingsService.getEnableWorkDoNotDisturb()
                    2 -> enableDnd = userSettingsService.getEnableRestDoNotDisturb()
                    else -> enableDnd = false
                }

                // If a session is running already, stop it!
                if(activeSessionProps.state == 2 || activeSessionProps.state == 3) {
                    // This uses the same nowMillis that is passed to stopSession.
                    val sessionTimepointState = TimepointState.fromSession(activeSessionProps, nowMillis)
                    val sessionElapsedMs = 1000 * sessionTimepointState.elapsedSecs
                    controller.stopSession(
                        sessionElapsedMs,
                        nowMillis
                    )
                    // The flow records the same value that was given to stopSession.
                    activeFlowService.recordTimerCompletion(sessionElapsedMs)
                }
                // Otherwise, not another other thing to do here

                // Save off the next timer's tags before we advance the flow.
                // TODO: If we ever decide to start cramming next session tags in this object, I think this tagService line should be removed and we leave that responsibility to the calling code
                val nextTimerTags = nextTimerInfo.tags
                var nextSessionTags = ArrayList<SessionTagDao.Tag>()
                // With no tags, loadTags is skipped and the empty list is saved.
                if(nextTimerTags.size > 0) {
                    nextSessionTags = controller.sessionTagService.loadTags(nextTimerTags)
                }

                // Tags of any type other than 1 or 2 are not saved.
                when (nextSessionType) {
                    1 -> controller.activeTagService.saveActiveTags(nextSessionTags)
                    2 -> controller.activeTagService.saveRestTags(nextSessionTags)
                    else -> {}
                }

                // Once we have all our "next timer" info saved off, start storing off information
                // about the flow.

                // Advance the flow, then look up the timer that follows
                // TODO: Unit test
                activeFlowService.advanceToNextTimer()
                val currentFlowType = activeFlowService.getEndType()
                // This throws if completedTimers is still null after advancing.
                val flowTimers = activeFlowService.completedTimers!!
                // The position is read after advanceToNextTimer, so it reflects the advanced flow.
                val nextTimerIdx = activeFlowService.computeNextIndexOrNull(
                    currentFlowType,
                    flowTimers,
                    activeFlowService.position
                )
                // When there is no index, hasNextTimer stays false and nextTimer stays unset.
                val nextTimerState = NextTimerState()
                nextTimerState.hasNextTimer = false
                if (nextTimerIdx != null) {
                    nextTimerState.hasNextTimer = true
                    nextTimerState.nextTimer = activeFlowService.completedTimers!!.getJSONObject(nextTimerIdx)
                }

                // The start uses startTimeMillis from the message, not nowMillis.
                controller.startSessionNow(
                    startTimeMillis,
                    durationSeconds,
                    nextSessionType,
                    nextDirection,
                    1.0,
                    nextTimerState,
                    false,
                    enableDnd
                )

                return true
            }
            else -> return false
        }
    }


}
