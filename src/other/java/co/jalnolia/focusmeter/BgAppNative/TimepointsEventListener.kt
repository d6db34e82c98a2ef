/*
 * Turns a session's interest points, each given as absolute seconds or as a fraction of the
 * duration, into second values, finds which points have already passed, and sends matching
 * timepoints to registered handlers. createDefault builds an instance with a ringtone handler and
 * a vibration handler, in that order. generateTimepointNumbers chooses the point list for the
 * stopwatch or the normal flow, and callers pass that list to generateTimepoints,
 * getTimepointsPassed or handleTimepoint. Handlers must be added before handleTimepoint runs,
 * since it calls every handler in the order it was added.
 */
package co.jalnolia.focusmeter.BgAppNative

import android.content.Context
import kotlin.math.roundToInt

class TimepointsEventListener {
    private val TAG = "TimepointsEventListener"

    val eventHandlers = arrayListOf<TimepointEventHandler>()
    /**
     * These lists are returned by reference from generateTimepointNumbers, so if a caller changes
     * the returned list, later calls see the change.
     */
    private val stopwatchTimepointNumbers = arrayListOf(
        InterestPoint(0, null),
        InterestPoint(60, null)
    )
    private val defaultTimepointNumbers = arrayListOf(
        InterestPoint(0, null),
        InterestPoint(60, null),
        InterestPoint(null, 0.5)
    )

    object UserSettingsKeys {
        const val AudioProfile = "Settings.AudioProfile"
        const val AudioGlobalVolume = "Settings.AudioGlobalVolume"
    }

    companion object {
        fun createDefault(context: Context): TimepointsEventListener {
            val adb = TimepointsEventListener()

            // Add desired event handlers.
            adb.addEventHandler(
                DefaultRingtoneTimepointEventHandler(
                    context
                )
            )
            adb.addEventHandler(
                DefaultVibrationTimepointEventHandler(
                    context
                )
            )

            return adb
        }

        fun TimepointFromReferenceType(
            referenceType: Int,
            timepoint: Double,
            timePerc: Double,
            sessionType: Int,
            isPersistentAlert: Boolean = false
        ): TimepointCondition {
            @Suppress("CascadeIf")
            var refValue: Double? = null
            // A referenceType of 1 selects the absolute timepoint and 2 selects the percentage;
            // any other value leaves refValue null.
            if (referenceType == 1)
                refValue = timepoint
            else if (referenceType == 2)
                refValue = timePerc

            return TimepointCondition(refValue, sessionType, isPersistentAlert)
        }

        fun isDurationStopwatchFlow(durationSecs: Int): Boolean {
            // Special duration value marking the stopwatch flow
            return durationSecs == 86401
        }
    }

    fun addEventHandler(handler: TimepointEventHandler) {
        this.eventHandlers.add(handler)
    }

    /**
     * Calculate timepoints based on duration and timepoints numbers set.
     */
    fun generateTimepoints(durationSecs: Int, timepointNumbers: ArrayList<InterestPoint>): ArrayList<Int> {
        val timepoints = arrayListOf<Int>()

        for (interest in timepointNumbers) {
            val timepoint = interest.timepoint
            val timePerc = interest.timePerc

            if (timepoint != null) {
                timepoints.add(timepoint)
            } else if (timePerc != null) {
                // Fractional points are rounded to whole seconds, so 0.5 of a 1500-second session
                // gives 750.
                timepoints.add((timePerc * durationSecs).roundToInt())
            }
        }

        return timepoints
    }

    fun getTimepointsPassed(durationSecs: Int, timepointNumbers: ArrayList<InterestPoint>, startTimeSecs: Long, referenceTimeSecs: Long): ArrayList<Double> {
        val timepointsPassed = ArrayList<Double>()

        for (interestPoint in timepointNumbers) {
            val timepoint = interestPoint.timepoint
            val timePerc = interestPoint.timePerc

            val timePointInt =  when {
                timepoint != null -> timepoint
                timePerc != null -> (timePerc * durationSecs).roundToInt()
                else -> null
            }

            if (timePointInt != null){
                // A point counts as seconds remaining, so it has passed once referenceTimeSecs is
                // past startTimeSecs + durationSecs - point. With a duration of 1500, a start of
                // 1000 and a point of 60, it has passed after 2440.
                val diff = durationSecs - timePointInt + startTimeSecs
                if (diff < referenceTimeSecs)
                    timepointsPassed.add(timePointInt.toDouble())
            }
        }


        return timepointsPassed
    }

    /**
     * Handle timepoint calling all corresponding event handlers.
     */
    suspend fun handleTimepoint(timepoint: Int, timepointNumbers: ArrayList<InterestPoint>, totalDuration: Int, sessionType: Int) {
        // Because this is Double division, a totalDuration of zero yields Infinity or NaN rather
        // than throwing. The exact equality test against timePerc below matches 0.5 only when
        // timepoint is exactly half of totalDuration, such as 750 of 1500.
        val timepointPerc: Double = timepoint * 1.0 / totalDuration

        for (interest in timepointNumbers) {
            // Negative timepoints are counted back from the end of the session
            val matched = interest.timepoint?.let {
                // A point of -60 in a 1500-second session matches timepoint 1440.
                it == timepoint || (it < 0 && it + totalDuration == timepoint)
            } ?: interest.timePerc?.let { it == timepointPerc } ?: false

            if (matched) {
                // These codes follow TimepointFromReferenceType: 1 means an absolute point and 2
                // means a percentage.
                val referenceType = if(interest.timepoint != null) 1 else 2

                for (handler in this.eventHandlers) {
                    handler.doAction(referenceType, timepoint, timepointPerc, sessionType)
                }
            }
        }
    }

    fun generateTimepointNumbers(stopwatchFlow: Boolean=false): ArrayList<InterestPoint> {
        return if (stopwatchFlow) {
            this.stopwatchTimepointNumbers
        } else {
            this.defaultTimepointNumbers
        }
    }
}
