/*
 * Turns timepoint specs, each given either as seconds or as a fraction of the timer length, into
 * concrete seconds and passes matches on to the registered TimepointHandler instances. Handlers
 * must be added before notifyHandlers runs, because each call loops over the list as it stands at
 * that moment. The companion's createTimepoint maps the mode numbers given to handlers onto a
 * TimerCondition. createDefault builds a listener with the two sink handlers already registered.
 */
package app.session

import android.content.Context
import co.jalnolia.focusmeter.LoggerFactory
import kotlin.math.roundToInt

class TimepointsEventListener {
    private val tag = "TimepointsEventListener"
    private val logger = LoggerFactory.createLogger(tag)

    private val handlers = ArrayList<TimepointHandler>()

    fun addHandler(handler: TimepointHandler) {
        handlers.add(handler)
    }

    /**
     * Seconds-only specs for the start and the 60-second mark; the fractional list adds the
     * half-way point.
     */
    private val defaultTimepoints = arrayListOf(
        TimepointSpec(0, null),
        TimepointSpec(60, null),
    )
    private val fractionalTimepoints = arrayListOf(
        TimepointSpec(0, null),
        TimepointSpec(60, null),
        TimepointSpec(null, 0.5),
    )

    fun getTimepoints(useDefaultTimepoints: Boolean): ArrayList<TimepointSpec> {
        return if (useDefaultTimepoints) {
            (defaultTimepoints)
        } else {
            (fractionalTimepoints)
        }
    }

    /**
     * Seconds are used as given and fractions are scaled by total and rounded, e.g. 0.5 of 301 is
     * 150.5, which rounds to 151; a spec with neither field is dropped.
     */
    fun resolveTimepoints(
        total: Int,
        timepointNumbers: ArrayList<TimepointSpec>
    ): ArrayList<Int> {
        val nextTimepoints = arrayListOf<Int>()

        for (timepointNumber in timepointNumbers) {
            if (timepointNumber.seconds != null) {
                nextTimepoints.add(timepointNumber.seconds!!)
            } else if (timepointNumber.fraction != null) {
                nextTimepoints.add((timepointNumber.fraction!! * total).roundToInt())
            }
        }

        return nextTimepoints
    }

    /**
     * A timepoint is kept when total minus timepoint plus remainSeconds is below the threshold,
     * e.g. total 600, timepoint 60, remainSeconds 10 gives 550, kept for threshold 600; negative
     * seconds are not shifted here.
     */
    fun collectUpcomingTimepoints(
        total: Int,
        timepointNumbers: ArrayList<TimepointSpec>,
        remainSeconds: Long,
        timepointThreshold: Long

    ): ArrayList<Double> {

        val result = arrayListOf<Double>()

        for (timepointNumber in timepointNumbers) {

            val timepoint =
                if (timepointNumber.seconds != null) timepointNumber.seconds
                else if (timepointNumber.fraction != null) (timepointNumber.fraction!! * total).roundToInt()
                else null

            if (timepoint != null && (total - timepoint + remainSeconds) < timepointThreshold) {
                result.add(timepoint.toDouble())
            }
        }

        return result
    }

    // Mode 1 is passed to handlers for a seconds match, mode 2 for a percent match.
    suspend fun notifyHandlers(timerValue: Int, timepointNumbers: ArrayList<TimepointSpec>, timerMax: Int, currentCycle: Int) {
        // Floating division, so timerMax 0 yields infinity or NaN rather than an exception, and
        // then no fraction can match.
        val percents = timerValue * 1.0 / timerMax
        for (timepointNumber in timepointNumbers) {
            // A spec with seconds set takes the seconds branches even if it also has a fraction.
            if (timepointNumber.seconds == null) {
                if (timepointNumber.fraction != null &&
                    timepointNumber.fraction == percents
                ) { // percent timer is matched
                    for (handler in handlers) {
                        handler.scheduleAlarm(
                            2,
                            timerValue.toDouble(),
                            percents,
                            currentCycle
                        )
                    }
                }
            } else if (timepointNumber.seconds!! == timerValue
            ) { // seconds timer is matched
                for (handler in handlers) {
                    handler.scheduleAlarm(
                        1,
                        timerValue.toDouble(),
                        percents,
                        currentCycle
                    )
                }
            } else if (timepointNumber.seconds!! < 0 &&
                timepointNumber.seconds!! + timerMax == timerValue
            ) { // seconds timer is matched
                for (handler in handlers) {
                    handler.scheduleAlarm(
                        1,
                        timerValue.toDouble(),
                        percents,
                        currentCycle
                    )
                }
            }
        }
    }


    companion object {

        /**
         * True only when alarmLength is exactly 86401.
         */
        fun isDayBoundary(alarmLength: Int): Boolean {
            if (86401 == alarmLength) {
                return true
            }

            return false
        }

        fun createTimepoint(
            timepointCreationMode: Int,
            timepointTime: Double,
            timepointPercents: Double,
            timerMax: Int,
            skipThreshold: Boolean
        ): TimerCondition {
            var timepointValue: Double? = null
            // Mode 1 takes the time and mode 2 the percent, the same codes notifyHandlers passes;
            // any other mode leaves the value null.
            when (timepointCreationMode) {
                1 -> {
                    timepointValue = timepointTime
                }

                2 -> {
                    timepointValue = timepointPercents
                }
            }

            return TimerCondition(
                timepointValue,
                timerMax,
                skipThreshold
            )
        }

        fun createDefault(context: Context): TimepointsEventListener {
            val eventListener = TimepointsEventListener()

            // Handlers are called in the order added, so ShortTimerSink is notified before
            // LongTimerSink on each match.
            eventListener.addHandler(ShortTimerSink(context))
            eventListener.addHandler(LongTimerSink(context))

            return eventListener
        }
    }
}
