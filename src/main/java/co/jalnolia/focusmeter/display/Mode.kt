/*
 * Lists the three layouts the timer screen can take: normal, transition or idle.
 */
package co.jalnolia.focusmeter.display

enum class Mode {
    NORMAL,
    TRANSITION,
    IDLE
}
