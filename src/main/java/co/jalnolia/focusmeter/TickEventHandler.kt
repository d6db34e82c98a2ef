package co.jalnolia.focusmeter

/**
 * Called by TickRunnable on each tick.
 */
interface TickEventHandler {
    fun onTick()
}
