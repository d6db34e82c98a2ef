package co.jalnolia.focusmeter

/**
 * The images of the timer's buttons in the widget and the floating timer.
 */
object DrawableIds {
    val play = R.drawable.icon_play
    val pause = R.drawable.icon_pause
    val next = R.drawable.icon_fast_forward
    val restart = R.drawable.icon_rotate_cw
    val BUTTON_START = R.drawable.icon_play
}
