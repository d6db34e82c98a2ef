/*
 * Turns the active session, the user settings and the flow's current timer into one
 * TimerDisplayState for the timer screen. build chooses normal, transition or idle mode from the
 * session's state and transition flag. It then hands off to the matching private builder, which
 * fills every field. The type helpers give all three builders a label and color for a type id or
 * string, and the object keeps no mutable state.
 */
package co.jalnolia.focusmeter.display

import android.graphics.Color
import co.jalnolia.focusmeter.BgAppNative.ActiveSession
import co.jalnolia.focusmeter.BgAppNative.ElapsedTimeInfo
import co.jalnolia.focusmeter.BgAppNative.NotificationHelpers
import co.jalnolia.focusmeter.BgAppNative.TimepointsEventListener
import co.jalnolia.focusmeter.BgAppNative.UserSettingsValues
import co.jalnolia.focusmeter.R
import org.json.JSONObject

object TimerDisplayStateBuilder {
    /**
     * Green marks type 1 and orange marks type 2. Blue marks any other type and every transition.
     */
    private val mainGreen  = Color.rgb(25,  201, 120)
    private val mainOrange = Color.rgb(255, 171, 81)
    private val mainBlue   = Color.rgb(86,  164, 255)

    /**
     * Any id other than 2 is labelled FOCUS, so type 0 shows FOCUS text while getSessionTypeColor
     * gives it blue.
     */
    fun getSessionTypeName(sessionType: Int): String = when (sessionType) {
        1 -> "FOCUS"
        2 -> "REST"
        else -> "FOCUS"
    }

    fun getSessionTypeColor(sessionType: Int): Int = when (sessionType) {
        1 -> mainGreen
        2 -> mainOrange
        else -> mainBlue
    }

    /**
     * The match is exact and case-sensitive, so "Work" or any other string yields 0.
     */
    fun getTypeId(type: String): Int = when (type) {
        "work" -> 1
        "rest" -> 2
        else   -> 0
    }

    fun build(
        session: ActiveSession?,
        userSettings: UserSettingsValues?,
        hasNextTimer: Boolean = false,
        hasDefaultFlows: Boolean = true,
        currentTimer: JSONObject? = null,
        tags: List<String> = emptyList()
    ): TimerDisplayState {
        val showTimerWithHours = userSettings?.timerDisplayFormat == "hours-minutes"

        // State 1 counts as inactive. The !! below cannot fail because isActive already rules out
        // null.
        val isActive = session != null && session.state != 1
        // An active state other than 2, 3 or 5 outside a transition falls through to idle, and so
        // does any session when hasDefaultFlows is false. The inTransition flag keeps isNormal and
        // isTransition from both being true.
        val isNormal = hasDefaultFlows && isActive && !session!!.inTransition &&
            (session.state == 2 ||
             session.state == 3 ||
             session.state == 5)
        val isTransition = hasDefaultFlows && isActive && session!!.inTransition

        return when {
            isNormal -> buildNormalMode(session!!, userSettings, hasNextTimer, tags)
            isTransition -> buildTransitionMode(session!!, tags)
            else -> buildIdleMode(hasDefaultFlows, currentTimer, showTimerWithHours, tags)
        }
    }

    private fun buildNormalMode(
        session: ActiveSession,
        userSettings: UserSettingsValues?,
        hasNextTimer: Boolean,
        tags: List<String>
    ): TimerDisplayState {
        val showTimerWithHours = userSettings?.timerDisplayFormat == "hours-minutes"

        val elapsed = ElapsedTimeInfo.getSessionElapsedTime(session)
        // Count-down timers show the seconds left, and any other direction shows the seconds
        // elapsed.
        val displaySeconds = if (session.timerDirection == ActiveSession.TimerDirection.CountDown)
            elapsed.timeLeft else elapsed.timeElapsed
        val countdownText = NotificationHelpers.formatSeconds(displaySeconds, showTimerWithHours)
        val sessionType = session.sessionType
        val color = getSessionTypeColor(sessionType)
        val sessionTypeText = getSessionTypeName(sessionType)

        val mainBtnDrawable: Int
        val mainBtnAction: String
        // State 2 offers pause and state 3 offers resume. State 5 goes to the next timer or
        // restarts the flow, depending on hasNextTimer.
        when (session.state) {
            2 -> {
                mainBtnDrawable = R.drawable.icon_pause
                mainBtnAction = "ACTION_PAUSE"
            }
            3 -> {
                mainBtnDrawable = R.drawable.icon_play
                mainBtnAction = "ACTION_RESUME"
            }
            5 -> {
                if (hasNextTimer) {
                    mainBtnDrawable = R.drawable.icon_fast_forward
                    mainBtnAction = "ACTION_NEXT"
                } else {
                    mainBtnDrawable = R.drawable.icon_rotate_cw
                    mainBtnAction = "ACTION_RESTART_FLOW"
                }
            }
            else -> {
                mainBtnDrawable = R.drawable.icon_play
                mainBtnAction = "ACTION_START_TIMER"
            }
        }

        val nextBtnDrawable: Int
        val nextBtnAction: String
        val nextBtnVisible: Boolean
        // The secondary button shows only in states 2 and 3, and when it is hidden its action is
        // empty.
        if (session.state == 2 || session.state == 3) {
            nextBtnVisible = true
            if (hasNextTimer) {
                nextBtnDrawable = R.drawable.icon_fast_forward
                nextBtnAction = "ACTION_SKIP_THIS_TIMER"
            } else {
                nextBtnDrawable = R.drawable.icon_rotate_cw
                nextBtnAction = "ACTION_FORCE_RESTART_FLOW"
            }
        } else {
            nextBtnVisible = false
            nextBtnDrawable = R.drawable.icon_fast_forward
            nextBtnAction = ""
        }

        val extensionCount = session.timerExtensionCount
        val maxExtensions = userSettings?.timerMaxExtension ?: 0
        // Elvis binds tighter than &&, so this reads (canStartExtensionTimer ?: false) &&
        // extensionCount < maxExtensions. With a max of 2, a count of 2 hides the button, and a
        // null userSettings always hides it.
        val canExt = userSettings?.canStartExtensionTimer ?: false && extensionCount < maxExtensions
        // Extension shows only in state 5, where stop is hidden, so the two never appear together.
        val extVisible = session.state == 5 && canExt
        val stopVisible = session.state != 5

        // Only the first tag is shown. The extra marker needs two or more tags, and no tags gives
        // null and false.
        val tagText = tags.firstOrNull()
        val tagExtraVisible = tags.size > 1

        return TimerDisplayState(Mode.NORMAL, countdownText, color, sessionTypeText, "",
            mainBtnDrawable, mainBtnAction,
            nextBtnDrawable, nextBtnAction, nextBtnVisible,
            stopVisible, extVisible,
            tagText, tagExtraVisible)
    }

    private fun buildTransitionMode(session: ActiveSession, tags: List<String>): TimerDisplayState {
        val transElapsed = ElapsedTimeInfo.getTransitionElapsedTime(session)
        val countdownText = NotificationHelpers.formatSeconds(transElapsed.timeLeft)
        val nextTypeText = getSessionTypeName(session.transitionNextTimerType)
        // Integer division drops the remainder: 1500 seconds gives "FOR 25 MINS", 90 gives "FOR 1
        // MIN" and 30 gives "FOR 0 MINS".
        val durMin = session.transitionNextTimerDuration / 60
        val sessionTypeText = String.format("FOR %s %s", durMin, if (durMin == 1) "MIN" else "MINS")
        val upperText = String.format("NEXT: %s", nextTypeText)

        // Transitions always use blue and offer only the next action, hiding every other button
        // and the tags.
        return TimerDisplayState(Mode.TRANSITION, countdownText, mainBlue, sessionTypeText, upperText,
            R.drawable.icon_fast_forward, "ACTION_NEXT",
            R.drawable.icon_fast_forward, "", false,
            false, false, null, false)
    }

    private fun buildIdleMode(
        hasDefaultFlows: Boolean,
        currentTimer: JSONObject?,
        showTimerWithHours: Boolean,
        tags: List<String>
    ): TimerDisplayState {
        // The current timer is read only when default flows exist. If it lacks a string "type" or
        // an int "duration", getString or getInt throws and the fixed default below is used.
        if (hasDefaultFlows && currentTimer != null) {
            try {
                val type = currentTimer.getString("type")
                val sessionType = getTypeId(type)
                val duration = currentTimer.getInt("duration")
                // A duration that TimepointsEventListener treats as a stopwatch flow is shown as
                // zero.
                val actualDuration = if (TimepointsEventListener.isDurationStopwatchFlow(duration)) 0 else duration

                val countdownText = NotificationHelpers.formatSeconds(actualDuration.toLong(), showTimerWithHours)
                val color = getSessionTypeColor(sessionType)
                val sessionTypeText = getSessionTypeName(sessionType)

                return TimerDisplayState(Mode.IDLE, countdownText, color, sessionTypeText, "",
                    R.drawable.icon_play, "ACTION_START_TIMER",
                    R.drawable.icon_fast_forward, "", false,
                    false, false, null, false)
            } catch (e: Exception) { /* falls back to the default idle state */ }
        }

        // Falls back to a green 25:00 FOCUS timer with only the start button.
        return TimerDisplayState(Mode.IDLE, "25:00", mainGreen, "FOCUS", "",
            R.drawable.icon_play, "ACTION_START_TIMER",
            R.drawable.icon_fast_forward, "", false,
            false, false, null, false)
    }
}
