/*
 * Turns timer session data into notification content, then turns that content into Android
 * notification buttons. buildSessionPayload, buildNextTimerPayload and withNextActions each fill a
 * NotificationPayload with a title, a body, a display state, a color key and a JSONArray of
 * [title, action] string pairs. Later, applyActions or applyActionsFromJson reads those same pairs
 * back. Each action string goes through iconForAction for the icon and through createActionIntent,
 * which uses actionCode, to get a PendingIntent aimed at BgService. The companion's shared date
 * formatters and fixed colors are used by every caller.
 */
package app.session

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import co.jalnolia.focusmeter.BgService
import co.jalnolia.focusmeter.R
import co.jalnolia.focusmeter.LoggerFactory
import co.jalnolia.focusmeter.NotificationTransformer
import org.slf4j.Logger
import notification.NotificationBuilder
import app.timer.session.SessionTagDao
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TimerNotifications {
    private val log: Logger = LoggerFactory.createLogger("ReactNative")

    /**
     * Holds a readable timer label and a duration text such as "25 mins", both built by
     * parseTimer.
     */
    class TimerInfo(val timerType: String, val durationMins: String)

    /**
     * State is 1 for running, paused or unrecognised sessions and 2 for completed ones. colorKey
     * is one of the keys that resolveColor and colorForKey understand.
     */
    class NotificationPayload {
        var title: String? = null
        var body: String? = null
        var state: Int = 0
        var colorKey: String? = null
        var actions: JSONArray? = null
    }

    companion object {
        /**
         * Both patterns use the default locale. The 12-hour pattern gives text like "3:05 PM", and
         * the 24-hour pattern gives "15:05".
         */
        private val timeFormat12: SimpleDateFormat = SimpleDateFormat("h:mm a")
        private val timeFormat24: SimpleDateFormat = SimpleDateFormat("H:mm")
        private var colorBlue: Int = Color.rgb(86, 164, 255)
        private var colorGreen: Int = Color.rgb(25, 201, 120)
        private var colorOrange: Int = Color.rgb(255, 171, 81)

        /**
         * "duration" is read in seconds and integer-divided by 60, so 1500 becomes 25 and 89
         * becomes 1. On a JSONException the defaults stay: the label stays empty, and the duration
         * stays 0 unless it was already read. A null argument fails at the !! and is not caught
         * here.
         */
        private fun parseTimer(timerJson: JSONObject?): TimerInfo {
            var timerType = ""
            var timerDurationMins = 0
            try {
                timerDurationMins = timerJson!!.getInt("duration") / 60
                timerType = typeLabel(timerJson.getString("type"))
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // Only exactly 1 takes the singular, so 0 gives "0 mins".
            val plural = if (timerDurationMins == 1) "min" else "mins"
            val durationText = String.format("%s %s", timerDurationMins, plural)
            return TimerInfo(timerType, durationText)
        }

        /**
         * Only "work" and "rest" are recognised, and anything else becomes "Unknown".
         */
        private fun typeLabel(type: String): String {
            if (type == "work") {
                return "Focus"
            }
            return if (type == "rest") {
                "Rest"
            } else "Unknown"
        }

        /**
         * For {"type":"work","duration":1500} this yields "Next: Focus 25 mins".
         */
        fun describeNext(nextTimerJson: JSONObject?): String {
            return formatTimer(nextTimerJson, "Next: %s %s")
        }

        /**
         * For the same JSON this yields "Focus for 25 mins", the form that withNextActions puts
         * after "Next: ".
         */
        fun describeRestart(goalJson: JSONObject?): String {
            return formatTimer(goalJson, "%s for %s")
        }

        private fun formatTimer(timerJson: JSONObject?, format: String?): String {
            val timerInfo = parseTimer(timerJson)
            return String.format(format!!, timerInfo.timerType, timerInfo.durationMins)
        }

        /**
         * Appends to the passed array and returns that same instance, so callers that reassign the
         * result still hold one array.
         */
        fun addAction(actions: JSONArray, title: String, action: String): JSONArray {
            val pair = JSONArray()
            pair.put(title)
            pair.put(action)
            actions.put(pair)

            return actions
        }

        /**
         * Picks the timer value by direction, clamps and formats it, then sets title, body, state
         * and buttons from the numeric session state. Running, paused and completed each get their
         * own layout.
         */
        fun buildSessionPayload(
            session: TimerSession,
            elapsedTimeInfo: TimepointState,
            settings: TimerSettings
        ): NotificationPayload {

            val sessionState = session.state

            val sessionType = session.sessionType
            val timerDirection = session.timerDirection

            val currentTimerJson = session.nextSessionInfo

            val timeFormat = settings.timeFormat

            val sessionDisplayState = stateLabel(sessionType)
            val colorKey = colorKeyForState(sessionType)

            val sessionExpiresDate = elapsedTimeInfo.expiresAt
            val remaining = elapsedTimeInfo.remainingSecs
            var adjustedTime = elapsedTimeInfo.elapsedSecs

            val endTimeFormatted = formatClock(sessionExpiresDate, timeFormat)

            // Timer element

            var timerLabel = ""
            var timerText = ""

            // In count-down mode the remaining seconds are shown. In count-up mode the elapsed
            // seconds are kept. Any other direction shows zero, and timerLabel stays empty.
            if (timerDirection === TimerSession.SessionPart.CountDown) {
                timerLabel = "Time left"
                adjustedTime = remaining
            } else if (timerDirection === TimerSession.SessionPart.CountUp) {
                timerLabel = "Time elapsed"
            } else {
                adjustedTime = 0L
            }

            // Clamps to 0..1080000 seconds, which is 300 hours, so negative or runaway values
            // never reach formatTime.
            adjustedTime = minOf(maxOf(adjustedTime, 0L), 1080000L)

            // The "hours-minutes" setting lets formatTime split off hours. For example, 3725
            // seconds becomes "1:02:05" instead of "62:05".
            timerText = formatTime(adjustedTime, settings.timerDisplayFormat == "hours-minutes")

            val displayState: Int
            var statusText = ""
            var actions = JSONArray()

            // The tag suffix is either empty or " · " plus the first tag's text, so it can be
            // appended straight onto the format strings below.
            val displaySessionTags = formatTags(settings, session.activeSessionTags)

            // Session state codes: 2 is running, 3 is paused and 5 is completed. Any other value
            // yields empty title and body but still state 1.
            when (sessionState) {
                // running
                2 -> {
                    statusText = buildSubtitle(
                        session, remaining, sessionDisplayState, endTimeFormatted.toString(),
                        displaySessionTags
                    )
                    actions = addAction(actions, "Pause", "ACTION_PAUSE")
                    displayState = 1
                }

                // paused
                3 -> {
                    // While paused, the title carries the whole line, for example "Focus · Time
                    // left: 12:30 · Deep work", and the body just says "Paused".
                    timerText = String.format(
                        "%s · %s: %s%s",
                        sessionDisplayState,
                        timerLabel,
                        timerText,
                        displaySessionTags
                    )
                    statusText = "Paused"
                    actions = addAction(actions, "Resume", "ACTION_RESUME")
                    displayState = 1
                }

                // completed
                5 -> {
                    // A completed session gets display state 2 and no buttons, because the button
                    // block below only runs for states 2 and 3.
                    timerText = "Completed"
                    statusText = String.format(
                        "%s · Ended at %s%s",
                        sessionDisplayState,
                        endTimeFormatted,
                        displaySessionTags
                    )
                    displayState = 2
                }

                else -> {
                    displayState = 1
                    statusText = ""
                    timerText = ""
                }
            }

            // Buttons end up in this order: Pause or Resume, then Skip, then Stop. Skip appears
            // only when nextSessionInfo has a non-null "nextTimer" entry.
            if (sessionState == 2 || sessionState == 3) {
                // Skip button
                if (currentTimerJson != null && currentTimerJson.has("nextTimer") && !currentTimerJson.isNull(
                        "nextTimer"
                    )
                ) {
                    actions = addAction(actions, "Skip", "ACTION_SKIP_THIS_TIMER")
                }

                actions = addAction(actions, "Stop", "ACTION_STOP")
            }

            val payload = NotificationPayload()
            payload.title = timerText
            payload.body = statusText
            payload.state = displayState
            payload.colorKey = colorKey
            payload.actions = actions
            return payload
        }

        /**
         * Both sessionDuration and startsIn are in seconds. For sessionType 2, a duration of 300
         * and startsIn 90, the title is "Next: Rest for 5 mins" and the body is "Starts in 1:30".
         */
        fun buildNextTimerPayload(
            startsIn: Int,
            sessionType: Int,
            sessionDuration: Int,
            sessionTags: ArrayList<SessionTagDao.Tag>,
            settings: TimerSettings,
        ): NotificationPayload {
            val sessionDisplayState = stateLabel(sessionType)

            val sessionDurationMins = sessionDuration / 60
            val  durationPlural = if (sessionDurationMins == 1) "min" else "mins"
            val displaySessionTags = formatTags(settings, sessionTags)

            val nextTimerText = String.format(
                "Next: %s for %s %s%s",
                sessionDisplayState,
                sessionDurationMins,
                durationPlural,
                displaySessionTags,
            )

            val nextTimerSubtitle = String.format("Starts in %s", formatTime(startsIn.toLong()))

            var actions = JSONArray()

            actions = addAction(actions, "Start now", "ACTION_NEXT")
            actions = addAction(actions, "Close", "ACTION_STOP_APP")

            val payload = NotificationPayload()
            payload.title = nextTimerText
            payload.body = nextTimerSubtitle
            payload.state = 1
            // This payload is always blue, whatever the upcoming session type.
            payload.colorKey = "mainBlue"
            payload.actions = actions
            return payload
        }

        /**
         * Replaces the payload's actions in place and returns the same object. There are two
         * buttons: a Next or a Restart Mode button, followed by Close.
         */
        fun withNextActions(
            payload: NotificationPayload,
            activeSession: TimerSession,
        ): NotificationPayload {

            val nextTimerInfo = NextTimerState.fromJson(activeSession.nextSessionInfo)

            if (nextTimerInfo.hasNextTimer) {
                // With a next timer of type "work" and a duration of 1500, the button reads "Next:
                // Focus for 25 mins".
                val nextTimerText = describeRestart(nextTimerInfo.nextTimer)
                val actionTitle = if (nextTimerText.isNotEmpty()) "Next: $nextTimerText" else "Next"

                val nextActions =
                    addAction(JSONArray(), actionTitle, "ACTION_NEXT")
                payload.actions = addAction(nextActions, "Close", "ACTION_STOP_APP")
            } else {
                val nextActions =
                    addAction(JSONArray(), "Restart Mode", "ACTION_RESTART_FLOW")
                payload.actions = addAction(nextActions, "Close", "ACTION_STOP_APP")
            }

            return payload
        }

        fun formatTags(
            settings: TimerSettings,
            sessionTags: ArrayList<SessionTagDao.Tag>,
        ): String = formatTagsWithPrefix(settings, sessionTags, includePrefix = " · ")

        /**
         * Only the first tag's extra text is shown, and a null extra counts as empty. Text over 50
         * characters is cut to 47 characters plus "...", so it stays at 50 characters.
         */
        fun formatTagsWithPrefix(
            settings: TimerSettings,
            sessionTags: ArrayList<SessionTagDao.Tag>,
            includePrefix: String,
        ): String {
            if (settings.showTagsInSystemCountdown && sessionTags.isNotEmpty()) {
                val firstExtra = sessionTags[0].extra.orEmpty()
                val displayTag =
                    if (firstExtra.length > 50) firstExtra.substring(0, 47) + "..." else firstExtra
                return includePrefix + displayTag
            }
            return ""
        }

        /**
         * Each entry must be a two-string array of title and action. A malformed entry is rethrown
         * as a RuntimeException, which stops the loop after the buttons already added. Titles go
         * through parseButton before display.
         */
        fun applyActions(
            context: Context?,
            actions: JSONArray,
            notificationTransformer: NotificationTransformer,
            builder: NotificationBuilder,
        ) {
            val actionsLen = actions.length()

            for (i in 0 until actionsLen) {
                try {
                    val action = actions.getJSONArray(i)
                    val title = action.getString(0)
                    val act = action.getString(1)

                    val intent = createActionIntent(context, act)
                    val localizedTitle = notificationTransformer.parseButton(title)
                    val actionId = iconForAction(act)
                    builder.addAction(actionId, localizedTitle, intent)
                } catch (e: JSONException) {
                    throw RuntimeException(e)
                }
            }
        }

        /**
         * A string that fails to parse as JSON becomes an empty array, so the notification simply
         * gets no buttons.
         */
        fun applyActionsFromJson(
            context: Context?,
            actionsString: String?,
            notificationTransformer: NotificationTransformer,
            builder: NotificationBuilder,
        ) {
            var actions: JSONArray
            try {
                actions = JSONArray(actionsString)
            } catch (e: JSONException) {
                actions = JSONArray()
            }

            applyActions(context, actions, notificationTransformer, builder)
        }

        /**
         * Unlike typeLabel, this takes the numeric session type. Code 0 and any unmatched code
         * both give "Unknown".
         */
        fun stateLabel(sessionType: Int): String {
            when (sessionType) {
                0 -> return "Unknown"
                1 -> return "Focus"
                2 -> return "Rest"
            }

            return "Unknown"
        }

        /**
         * Type 1 maps to green and type 2 to orange. Everything else falls back to blue, the same
         * fallback as resolveColor and colorForKey.
         */
        fun colorKeyForState(sessionType: Int): String {
            when (sessionType) {
                1 -> return "mainGreen"
                2 -> return "mainOrange"
            }

            return "mainBlue"
        }

        /**
         * Works out seconds as the remainder and minutes as the floor of the total divided by 60.
         * Hours are split out only when subHours is set and minutes exceed 60, so 3630 seconds
         * stays "60:30" while 3725 seconds becomes "1:02:05".
         */
        fun formatTime(timeSecs: Long, subHours: Boolean = false): String {
            val sign = if (timeSecs < 0) "-" else ""
            var seconds = (timeSecs % 60).toInt()
            var minutes = floor((timeSecs * 1.0 / 60)).toInt()
            var hours = 0

            if (subHours && minutes > 60) {
                hours = floor((minutes * 1.0 / 60)).toInt()
                minutes %= 60
            }

            var minFormatted = ""
            var secondsFormatted = ""

            minFormatted = minutes.toString()
            secondsFormatted =
                if (seconds < 10) "0$seconds" else seconds.toString()

            if (subHours && hours > 0 && minutes < 10) {
                minFormatted = "0$minutes"
            }

            // When there are no hours, the raw minute count is used unpadded, for example "5:07".
            var textResult = "$sign$minutes:$secondsFormatted"

            if (hours > 0) {
                textResult = "$sign$hours:$minFormatted:$secondsFormatted"
            }

            return textResult
        }


        /**
         * "12hr" selects the 12-hour pattern, and any other value, including null, uses 24-hour
         * time.
         */
        fun formatClock(date: Date?, timeFormat: String?): String {
            val formatter: SimpleDateFormat = when (timeFormat) {
                "12hr" -> getTimeFormat12()
                "24hr" -> getTimeFormat24()
                else -> getTimeFormat24()
            }

            return formatter.format(date)
        }

        /**
         * Builds the running-state body from the mode's duration, which isDayBoundary checks, and
         * from the time left. For example, with a hidden end time and 1200 seconds left, it gives
         * "Focus · Ends at 14:30" plus the tag suffix.
         */
        private fun buildSubtitle(
            activeSession: TimerSession,
            remaining: Long,
            displaySessionText: String,
            endTimeDisplay: String,
            displaySessionTags: String
        ): String {
            val currSessionMode = activeSession.durationSecs.toInt()
            val hidesEndTime = TimepointsEventListener.isDayBoundary(currSessionMode)
            // The end time is always shown unless the mode hides it, and even then it shows while
            // the time left is below 30 * 60 = 1800.
            val showEnds = hidesEndTime && remaining < 30 * 60 || !hidesEndTime
            val statusText: String

            if (showEnds) {
                statusText = String.format(
                    "%s · Ends at %s%s",
                    displaySessionText,
                    endTimeDisplay,
                    displaySessionTags
                )
            } else if (!displaySessionTags.isBlank()) {
                // If applicable, only show the session tag
                statusText = String.format("%s · %s", displaySessionText, displaySessionTags)
            } else {
                statusText = displaySessionText
            }

            return statusText
        }

        /**
         * Resume and Next share the play icon. Any unlisted action falls back to the rewind icon,
         * the same icon used for the restart actions.
         */
        @JvmStatic
        fun iconForAction(actionType: String): Int {
            when (actionType) {
                "ACTION_PAUSE" -> return android.R.drawable.ic_media_pause
                "ACTION_RESUME" -> return android.R.drawable.ic_media_play
                "ACTION_NEXT" -> return android.R.drawable.ic_media_play
                "ACTION_STOP", "ACTION_STOP_REMINDER", "ACTION_STOP_APP" -> return android.R.drawable.ic_menu_close_clear_cancel
                "ACTION_RESTART_FLOW", "ACTION_FORCE_RESTART_FLOW" -> return android.R.drawable.ic_media_rew
                "ACTION_SKIP_THIS_TIMER" -> return android.R.drawable.ic_media_ff
            }

            return android.R.drawable.ic_media_rew
        }

        /**
         * The number serves as the PendingIntent request code, giving each action type its own
         * intent slot. All unlisted actions share code 100.
         */
        @JvmStatic
        fun actionCode(actionType: String?): Int {
            when (actionType) {
                "ACTION_PAUSE" -> return 2
                "ACTION_RESUME" -> return 3
                "ACTION_STOP" -> return 4
                "ACTION_RESTART_FLOW" -> return 5
                "ACTION_STOP_APP" -> return 6
                "ACTION_SKIP_THIS_TIMER" -> return 7
                "ACTION_FORCE_RESTART_FLOW" -> return 9
                "ACTION_NEXT" -> return 10
                "ACTION_STOP_REMINDER" -> return 11
                "ACTION_SILENCE_REMINDER" -> return 12
                "ACTION_SILENCE_REMINDER_CANCEL" -> return 13
                "ACTION_START_EXTENSION_TIMER" -> return 14
            }

            return 100
        }

        /**
         * PendingIntent matching ignores extras, and these intents differ only in ACTION_TYPE. The
         * distinct request code from actionCode therefore keeps each button's intent apart.
         * FLAG_CANCEL_CURRENT then replaces any earlier intent for that same action.
         */
        @JvmStatic
        fun createActionIntent(context: Context?, actionType: String?): PendingIntent {
            val flags = AppHelpers.withImmutableFlag(PendingIntent.FLAG_CANCEL_CURRENT)

            val intent = Intent(context, BgService::class.java)
            val extras = Bundle()
            extras.putString("TYPE", "notification-action")
            extras.putString("ACTION_TYPE", actionType)
            intent.putExtras(extras)

            return PendingIntent.getService(context, actionCode(actionType), intent, flags)
        }

        private fun getTimeFormat12(): SimpleDateFormat {
            return timeFormat12
        }

        private fun getTimeFormat24(): SimpleDateFormat {
            return timeFormat24
        }

        /**
         * These getters return the fixed RGB constants, not theme colors.
         */
        fun getColorBlue(): Int {
            return colorBlue
        }

        fun getColorGreen(): Int {
            return colorGreen
        }

        fun getColorOrange(): Int {
            return colorOrange
        }

        /**
         * Reads the themed color resource for a key. colorForKey instead returns the fixed RGB
         * values for the same keys. Both fall back to blue for an unknown key.
         */
        @JvmStatic
        fun resolveColor(context: Context, key: String?): Int {
            val res: Int = when (key) {
                "mainBlue" -> R.color.mainBlue
                "mainGreen" -> R.color.mainGreen
                "mainOrange" -> R.color.mainOrange
                else -> R.color.mainBlue
            }

            return context.resources.getColor(res, context.theme)
        }

        fun colorForKey(key: String?): Int {
            when (key) {
                "mainBlue" -> return colorBlue
                "mainGreen" -> return colorGreen
                "mainOrange" -> return colorOrange
            }

            return colorBlue
        }
    }
}
