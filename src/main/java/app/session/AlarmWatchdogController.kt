/*
 * Schedules and cancels alarms for upcoming timer timepoints through two schedulers and keeps
 * their ids in async storage. computeAlarmTimes turns timepoints into absolute millisecond times
 * later than a reference time. setupAlarms schedules each time in both schedulers and stores the
 * indices it used. clearAlarms cancels every stored id in both schedulers and then empties the
 * list. setupAlarms overwrites the stored list, so calling clearAlarms first is what lets earlier
 * alarms still be cancelled.
 */
package app.session

import android.content.Context
import co.jalnolia.focusmeter.AlarmScheduler
import co.jalnolia.focusmeter.WorkManagerAlarmScheduler
import co.jalnolia.focusmeter.LoggerFactory
import org.json.JSONArray

open class AlarmWatchdogController(private var context: Context) {
    private var alarmHelper: AlarmScheduler = AlarmScheduler(context)
    private var watchdogHelper: WorkManagerAlarmScheduler = WorkManagerAlarmScheduler(context)
    private val logger = LoggerFactory.createLogger("AlarmWatchdogController")

    // Clear previously scheduled alarms
    suspend fun clearAlarms(): Boolean {
        val store = getStore()
        val ids =
            JSONArray(store.getItem(WATCHDOG_IDS) ?: "[]")
        for (index in 0 until ids.length()) {
            val alarmId = ids.getInt(index)
            alarmHelper.cancelAlarm(alarmId)
            // Each id is cancelled in both schedulers because setupAlarms schedules every alarm in
            // both.
            watchdogHelper.cancelAlarm(alarmId)
        }
        logMessage("clear alarms")
        // Clear watchdog ids
        return store.setItem(WATCHDOG_IDS, JSONArray().toString())
    }

    suspend fun setupAlarms(alarmTimes: ArrayList<Long>): Boolean {
        val ids = JSONArray()
        for (alarmIndex in alarmTimes.indices) {
            // Each alarm is set 500 ms after the computed time.
            val timeInMilliseconds = (alarmTimes[alarmIndex] + 500).toDouble()
            // The alarm id is the list index, so every setup reuses ids 0 to n-1.
            alarmHelper.scheduleAlarm(
                alarmIndex, timeInMilliseconds,
                ""
            )
            watchdogHelper.scheduleAlarm(
                alarmIndex, timeInMilliseconds,
                ""
            )
            ids.put(alarmIndex)
        }
        logMessage("setup alarms")
        // The result of the storage write is the method's result.
        return getStore().setItem(WATCHDOG_IDS, ids.toString())
    }

    fun computeAlarmTimes(
        timepoints: ArrayList<Int>, durationSecs: Long, startTimeMs: Long,
        timerSpeedFactor: Double, referenceTime: Long,
    ): ArrayList<Long> {
        // Example: durationSecs 60, factor 1.0, startTimeMs 1_000_000: timepoint 10 gives
        // 1_050_000, timepoint -5 gives 1_005_000.
        val timerSpeedFactorDurationInSeconds = durationSecs * timerSpeedFactor
        val timepointTimes = arrayListOf<Long>()
        for (timepoint in timepoints) {
            val timepointTime = if (timepoint.toDouble() >= 0) {
                // non-negative timepoints count back from the end of the timer
                timerSpeedFactorDurationInSeconds - (timepoint.toDouble() * timerSpeedFactor)
            } else {
                -timepoint.toDouble() * timerSpeedFactor
            } * 1000 + startTimeMs
            // Times at or before referenceTime are dropped, so the result can be shorter than
            // timepoints, and its indices no longer line up with the input.
            if (timepointTime > referenceTime) {
                // toLong truncates any fraction that the speed factor introduced.
                timepointTimes.add(timepointTime.toLong())
            }
        }
        return timepointTimes
    }
 
    private fun logMessage(message: String) {
        logger.info(message)
    }

    /**
     * Open so that a subclass can supply a different store.
     */
    open fun getStore(): AsyncStorage {
        return AsyncStorageAccessor.obtain(context)
    }

    companion object {
        private const val WATCHDOG_IDS = "AlarmWatchdog.Ids"
    }
}
