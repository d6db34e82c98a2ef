/*
 * Helpers for background timer flows. They copy user settings into a TimerSettings, pull tag ids
 * out of a timer JSON, rebuild the alarm watchdog for a running session and store tags for a work
 * or rest response. setupAlarmWatchdog loads the flow details, then continues only when the
 * session state is 2. It resolves timepoints through the session's listener and then calls
 * clearAlarms, computeAlarmTimes and setupAlarms on the session's controller in that order.
 */
package app.session

import app.timer.session.TimerSettings as UserSettingsService
import co.jalnolia.focusmeter.LoggerFactory
import org.json.JSONObject

object FlowHelpers {
    private val logger = LoggerFactory.createLogger("BgAppHelpers")

    // Gets required user settings
    suspend fun loadTimerSettings(settingsService: UserSettingsService): TimerSettings {
        val settings = TimerSettings()
        settings.timeFormat = settingsService.getTimeFormat()
        settings.showTagsInSystemCountdown = settingsService.getShowTagsInSystemCountdown()
        settings.timerDisplayFormat = settingsService.getTimerDisplayFormat()
        settings.canExtendTimer = settingsService.getCanExtendTimer()
        settings.timerMaxExtension = settingsService.getTimerMaxExtension()
        settings.bringToForegroundOnComplete = settingsService.getTimerBringToForegroundOnComplete()
        return settings
    }

    // Parse object and retrieves timer's tag ids or ids
    fun parseTags(timerObject: JSONObject): ArrayList<Int> {
        val tagIds = arrayListOf<Int>()
        if (timerObject.has("tags")) {
            val tags = timerObject.getJSONArray("tags")
            for (index in 0 until tags.length()) {
                var id: Int
                // optInt gives -1 for an element that is not a number, and such an element is then
                // read as an object; a literal -1 also takes this path.
                if (tags.optInt(index, -1) == -1) {
                    // Tags is an array of objects, read ids from there
                    id = tags.optJSONObject(index).let {
                        if (it.has("id")) {
                            it.getInt("id")
                        } else {
                            -1
                        }
                    }
                } else {
                    id = tags.optInt(index)
                }
                tagIds.add(id)
            }
        }
        return tagIds
    }

    private fun logMessage(message: String) {
        logger.info( message)
    }

    suspend fun setupAlarmWatchdog(
        session: TimerDataController, offset: Long,
    ): Boolean {
        TimerActionHandler.loadFlowDetails(session)

        // The !! throws if loadFlowDetails left the session null.
        val mainSession = session.session!!

        logMessage("refreshing alarm watchdog")

        // In any other state the method returns false and leaves the alarms that are already set
        // untouched.
        if (mainSession.state != 2) {
            return false
        }

        val startTimeMs = mainSession.activeStartTimeMs
        val durationSecs = mainSession.durationSecs
        val speedFactor = mainSession.tickScaleFactor

        // for each timer setup alarms
        val timerDurationSecs = durationSecs.toInt()
        val flowTimepoints = session.timepointsEventListener.getTimepoints(TimepointsEventListener.isDayBoundary(timerDurationSecs))
        val timepoints = session.timepointsEventListener.resolveTimepoints(timerDurationSecs, flowTimepoints)

        val alarmWatchdogController = session.alarmWatchdogController
        // Old alarms are cancelled before new ones are computed, and offset acts as the reference
        // time, so only timepoints later than offset get alarms.
        alarmWatchdogController.clearAlarms()
        val alarmTimes = alarmWatchdogController.computeAlarmTimes(
            timepoints, durationSecs, startTimeMs,
            speedFactor, offset
        )
        alarmWatchdogController.setupAlarms(alarmTimes)

        logMessage("done setting up alarm watchdog")
        return true
    }

    suspend fun handleTimerAction(
        responseMap: JSONObject,
        session: TimerDataController,
    ): Boolean {
        val tags = parseTags(responseMap)

        // With no tags the method returns true without reading "type".
        if (tags.size > 0) {
            val action = responseMap.getString("type")
            val sessionTagService = session.activeTagService
            val tagRepository = session.sessionTagService
            val newTags = tagRepository.loadTags(tags)
            // The tags are loaded before the type is checked, so an unknown type returns false
            // only after that load.
            when (action) {
                "rest" -> {
                    sessionTagService.saveRestTags(newTags)
                }

                "work" -> {
                    sessionTagService.saveActiveTags(newTags)
                }

                else -> return false
            }
        }
        return true
    }
}
