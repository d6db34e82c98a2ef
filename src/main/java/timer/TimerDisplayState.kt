/*
 * Holds everything the timer screen needs for one render: mode, countdown text and color, labels,
 * button icons with action strings, visibility flags and the shown tag.
 */
package timer

import co.jalnolia.focusmeter.display.Mode as TimerMode

data class TimerDisplayState(
    val mode: TimerMode,
    val countdownText: String,
    val countdownColor: Int,
    val sessionTypeText: String,
    val upperText: String,
    val mainButtonDrawable: Int,
    val mainButtonAction: String,
    val nextButtonDrawable: Int,
    val nextButtonAction: String,
    val nextButtonVisible: Boolean,
    val stopButtonVisible: Boolean,
    val extensionButtonVisible: Boolean,
    val tagText: String?,
    val tagExtraVisible: Boolean,
)
