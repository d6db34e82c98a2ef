/*
 * Turns the timer session, its settings, the saved timer JSON and the tag list into one
 * TimerDisplayState for the timer screen. buildState sorts the session into one case and hands off
 * to runningState, transitionState or idleState, each of which fills every field. colorForType,
 * sessionTypeName and parseSessionType turn session types into colors and labels for all three.
 * The object keeps no mutable state, so its methods can be called in any order.
 */
package timer

import android.graphics.Color
import app.session.TimerSettings as NotificationData
import app.session.TimepointState
import app.session.TimepointsEventListener
import app.session.TimerNotifications
import app.session.TimerSession
import co.jalnolia.focusmeter.R
import co.jalnolia.focusmeter.display.Mode as TimerMode
import org.json.JSONObject

object TimerStateMapper {

    /**
     * colorForType picks between these colors, and transitionState uses transitionColor directly.
     */
    val focusColor = Color.rgb(25, 201, 120)
    val restColor = Color.rgb(255, 171, 81)
    val transitionColor = Color.rgb(86, 164, 255)

    fun buildState(
        session: TimerSession?,
        notificationData: NotificationData?,
        hasNext: Boolean,
        hasDefaultFlows: Boolean,
        currentTimer: JSONObject?,
        tags: List<String>,
    ): TimerDisplayState {
        // Only the exact string "hours-minutes" turns hours on; null settings mean minutes only.
        val showHours = notificationData?.timerDisplayFormat == "hours-minutes"
        // Session states: 1 idle, 2 running, 3 paused, 5 finished
        val hasSession = session != null && session.state != 1
        // A session is active in the running, paused or finished state only while isCompleted is
        // false, so a finished session with isCompleted false still gets the running layout.
        val activeSession = hasDefaultFlows && hasSession &&
            !(session!!.isCompleted) &&
            (session.state == 2 ||
                session.state == 3 ||
                session.state == 5)
        // isCompleted is checked apart from state, so any non-idle completed session goes to the
        // transition screen.
        val completedSession = hasDefaultFlows && hasSession && session!!.isCompleted

        if (activeSession && session != null) {
            return runningState(session, notificationData, hasNext, tags)
        }
        if (completedSession && session != null) {
            return transitionState(session, tags)
        }
        // With hasDefaultFlows false, any live session is ignored and the idle screen is shown.
        return idleState(hasDefaultFlows, currentTimer, showHours, tags)
    }

    /**
     * Builds the idle screen from the saved timer JSON when flows are on, or else a fixed 25:00
     * focus default; tags are accepted but never shown.
     */
    fun idleState(
        hasDefaultFlows: Boolean,
        currentTimer: JSONObject?,
        showHours: Boolean,
        tags: List<String>,
    ): TimerDisplayState {
        if (hasDefaultFlows && currentTimer != null) {
            try {
                val sessionType = parseSessionType(currentTimer.getString("type"))
                val remaining = currentTimer.getInt("duration")
                // Whenever isDayBoundary returns true for the stored duration, the countdown reads
                // zero instead.
                val safeRemaining = if (TimepointsEventListener.isDayBoundary(remaining)) 0 else remaining
                return TimerDisplayState(
                    mode = TimerMode.IDLE,
                    countdownText = TimerNotifications.formatTime(safeRemaining.toLong(), showHours),
                    countdownColor = colorForType(sessionType),
                    sessionTypeText = sessionTypeName(sessionType),
                    upperText = "",
                    mainButtonDrawable = R.drawable.icon_play,
                    mainButtonAction = "ACTION_START_TIMER",
                    nextButtonDrawable = R.drawable.icon_fast_forward,
                    nextButtonAction = "",
                    nextButtonVisible = false,
                    stopButtonVisible = false,
                    extensionButtonVisible = false,
                    tagText = null,
                    tagExtraVisible = false,
                )
            } catch (e: Exception) {
                // Unreadable saved timer: fall back to the default idle state
            }
        }

        // Reached when flows are off, the JSON is null, or reading type or duration throws, for
        // example when the "duration" key is missing.
        return TimerDisplayState(
            mode = TimerMode.IDLE,
            countdownText = "25:00",
            countdownColor = focusColor,
            sessionTypeText = "FOCUS",
            upperText = "",
            mainButtonDrawable = R.drawable.icon_play,
            mainButtonAction = "ACTION_START_TIMER",
            nextButtonDrawable = R.drawable.icon_fast_forward,
            nextButtonAction = "",
            nextButtonVisible = false,
            stopButtonVisible = false,
            extensionButtonVisible = false,
            tagText = null,
            tagExtraVisible = false,
        )
    }

    /**
     * Lays out the NORMAL screen, choosing buttons from the state code and hasNext.
     */
    fun runningState(
        session: TimerSession,
        notificationData: NotificationData?,
        hasNext: Boolean,
        tags: List<String>,
    ): TimerDisplayState {
        val showHours = notificationData?.timerDisplayFormat == "hours-minutes"
        // The CountDown part shows the time left; every other part shows the time elapsed.
        val displaySecs = if (session.timerDirection == TimerSession.SessionPart.CountDown) {
            TimepointState.fromSession(session).remainingSecs
        } else {
            TimepointState.fromSession(session).elapsedSecs
        }
        val timeText = TimerNotifications.formatTime(displaySecs, showHours)
        val sessionType = session.sessionType
        val isCompleted = session.state == 5
        val isPaused = session.state == 3
        val isRunning = session.state == 2
        // For example, state 3 gives play with ACTION_RESUME, and state 5 with hasNext false gives
        // rotate with ACTION_RESTART_FLOW; any other state falls back to start.
        val (mainDrawable, mainAction) = when {
            isRunning -> R.drawable.icon_pause to "ACTION_PAUSE"
            isPaused -> R.drawable.icon_play to "ACTION_RESUME"
            isCompleted && hasNext -> R.drawable.icon_fast_forward to "ACTION_NEXT"
            isCompleted -> R.drawable.icon_rotate_cw to "ACTION_RESTART_FLOW"
            else -> R.drawable.icon_play to "ACTION_START_TIMER"
        }

        val nextButtonVisible = isRunning || isPaused
        // While shown, the next button skips to the queued timer if hasNext is true, and otherwise
        // forces a flow restart with the rotate icon.
        val (nextDrawable, nextAction) = when {
            !nextButtonVisible -> R.drawable.icon_fast_forward to ""
            hasNext -> R.drawable.icon_fast_forward to "ACTION_SKIP_THIS_TIMER"
            else -> R.drawable.icon_rotate_cw to "ACTION_FORCE_RESTART_FLOW"
        }

        val extensionCount = session.timerExtensionCount
        // Without settings the limit is 0, so the timer can't be extended; with 2 extensions used
        // and a limit of 3, one more is still allowed.
        val maxExt = notificationData?.timerMaxExtension ?: 0
        val canExtend = notificationData?.canExtendTimer == true && extensionCount < maxExt

        // Stop is hidden and extension can appear only in state 5; the first tag is shown, and
        // tagExtraVisible signals that there are more.
        return TimerDisplayState(
            mode = TimerMode.NORMAL,
            countdownText = timeText,
            countdownColor = colorForType(sessionType),
            sessionTypeText = sessionTypeName(sessionType),
            upperText = "",
            mainButtonDrawable = mainDrawable,
            mainButtonAction = mainAction,
            nextButtonDrawable = nextDrawable,
            nextButtonAction = nextAction,
            nextButtonVisible = nextButtonVisible,
            stopButtonVisible = !isCompleted,
            extensionButtonVisible = isCompleted && canExtend,
            tagText = tags.firstOrNull(),
            tagExtraVisible = tags.size > 1,
        )
    }

    /**
     * Builds the screen shown between timers from the simple timepoint snapshot and the next
     * timer's type and length; tags are not shown.
     */
    fun transitionState(
        session: TimerSession,
        tags: List<String>,
    ): TimerDisplayState {
        val time = TimepointState.fromSessionSimple(session).remainingSecs
        val currentLabel = sessionTypeName(session.transitionNextTimerType)
        val minutes = session.transitionNextTimerDurationSecs / 60
        // Only whole minutes count: 90 s gives "FOR 1 MIN", 1500 s gives "FOR 25 MINS" and 59 s
        // gives "FOR 0 MINS".
        val unit = if (minutes == 1L) "MIN" else "MINS"
        return TimerDisplayState(
            mode = TimerMode.TRANSITION,
            countdownText = TimerNotifications.formatTime(time),
            countdownColor = transitionColor,
            sessionTypeText = String.format("FOR %s %s", minutes, unit),
            upperText = String.format("NEXT: %s", currentLabel),
            mainButtonDrawable = R.drawable.icon_fast_forward,
            mainButtonAction = "ACTION_NEXT",
            nextButtonDrawable = R.drawable.icon_fast_forward,
            nextButtonAction = "",
            nextButtonVisible = false,
            stopButtonVisible = false,
            extensionButtonVisible = false,
            tagText = null,
            tagExtraVisible = false,
        )
    }

    /**
     * Every type other than 1 or 2, including 0 from parseSessionType, gets transitionColor.
     */
    fun colorForType(type: Int): Int {
        return when (type) {
            1 -> focusColor
            2 -> restColor
            else -> transitionColor
        }
    }

    /**
     * Unlike colorForType, unknown types read "FOCUS", so an idle timer of type 0 shows FOCUS in
     * transitionColor.
     */
    fun sessionTypeName(type: Int): String {
        return when (type) {
            1 -> "FOCUS"
            2 -> "REST"
            else -> "FOCUS"
        }
    }

    /**
     * Only the exact lowercase "work" and "rest" are recognized; anything else becomes 0.
     */
    fun parseSessionType(type: String): Int {
        return when (type) {
            "work" -> 1
            "rest" -> 2
            else -> 0
        }
    }
}
