/*
 * Holds everything the timer screen shows at one moment: the mode, the countdown text and color,
 * the labels, each button's drawable, action and visibility, and the tag. TimerDisplayStateBuilder
 * fills every field.
 */
package co.jalnolia.focusmeter.display

data class TimerDisplayState(
    val mode: Mode,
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
    val tagExtraVisible: Boolean
)
