package co.jalnolia.focusmeter

import java.util.Date
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Small helpers to create consistent millisecond/second convertions across the system
 */
abstract class TimeUtils {
    companion object {
        fun millisToSeconds(millis: Long) : Long {
            // Rounds to the nearest second, so 1500 ms gives 2 and 1499 ms gives 1.
            return (millis * 1.0 / 1000).roundToLong()
        }

        fun minutesToSeconds(minutes: Int) : Int {
            return (minutes * 60.0).roundToInt()
        }

        fun nowMillis() : Long {
            val nowDate = Date() // Per its docs, this is millis
            return nowDate.time
        }

        fun nowSeconds() : Long {
            // Rounded rather than truncated, matching millisToSeconds.
            return (Date().time / 1000.0).roundToLong()
        }
    }
}
