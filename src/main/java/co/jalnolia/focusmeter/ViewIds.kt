package co.jalnolia.focusmeter

/**
 * The views of the widget (R.layout.widget_timer) and of the floating timer
 * (R.layout.floating_timer) by the names their code uses.
 */
object ViewIds {
    val WIDGET_CONTAINER = R.id.widget_container
    val WIDGET_COUNTDOWN = R.id.widget_countdown
    val WIDGET_SESSION_TYPE = R.id.widget_session_type
    val WIDGET_UPPER_TEXT = R.id.widget_upper_text
    val WIDGET_MAIN_BUTTON = R.id.widget_main_button
    val WIDGET_NEXT_BUTTON = R.id.widget_next_button
    val WIDGET_STOP_BUTTON = R.id.widget_stop_button
    val WIDGET_EXTENSION_BUTTON = R.id.widget_extension_button
    val WIDGET_TAG_TEXT = R.id.widget_tag_text
    val WIDGET_TAG_EXTRA_INFO = R.id.widget_tag_extra_info
    val WIDGET_SEPARATOR = R.id.widget_separator
    val container = R.id.container
    val countdownText = R.id.countdownText
    val sessionTypeText = R.id.sessionTypeText
    val tagText = R.id.tagText
    val mainButton = R.id.mainButton
}
