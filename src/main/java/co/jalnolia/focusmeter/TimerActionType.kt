package co.jalnolia.focusmeter

/**
 * The time-patch actions that JS sends (actionType), numbered in declaration order from 0.
 */
enum class TimerActionType {
    ChangeCurrentTimerDuration,
    StopCurrentTimerAndStartNext;

    companion object {
        fun fromInt(value: Int): TimerActionType? = values().getOrNull(value)
    }
}
