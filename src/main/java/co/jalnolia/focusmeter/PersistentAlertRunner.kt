/*
 * Fires reminder callbacks as time passes, counted from a stored start time. startRunner must run
 * first to store the settings and reset progress. processIntervals is then called repeatedly with
 * the current time and uses the stored index and flag so each callback fires once per run.
 */
package co.jalnolia.focusmeter

import kotlin.math.floor

class PersistentAlertRunner(
    private val storage: PersistentAlertStore,
    private val handler: IntervalNotifier
) {
    interface IntervalNotifier {
        suspend fun onPreInterval(intervalCount: Int)
        suspend fun onInterval(index: Int, intervalCount: Int)
        fun onFinalInterval(intervalCount: Int)
    }

    private val tag = "PersistentAlertRunner"
    private val logger = LoggerFactory.createLogger(tag)

    private fun log(message: String) {
        logger.info(message)
    }

    suspend fun startRunner(startTime: Long, preIntervalSecs: Int, intervalSecs: Int, reminderTimes: Int) {
        storage.writeRunnerInfo(startTime, preIntervalSecs, intervalSecs, reminderTimes)
        storage.writePreIntervalTriggered(0)
        storage.writeCurrentIndex(0)
        log("start runner: $startTime, $preIntervalSecs, $intervalSecs, $reminderTimes")
    }

    suspend fun processIntervals(now: Long) {
        // Nothing happens until startRunner has stored runner info.
        val runnerInfo = storage.readRunnerInfo() ?: return
        val elapsed = now - runnerInfo.startTimeSecs
        // Example: startTimeSecs 1000, now 4500, intervalSecs 1000 gives elapsed 3500 and index 3.
        val intervalIndex = floor((1.0 * elapsed) / runnerInfo.intervalSecs).toInt()
        val lastIndex = storage.readCurrentIndex()

        // The flag is written before the callback, so later calls cannot repeat it.
        if (storage.readPreIntervalTriggered() == 0 && elapsed >= runnerInfo.preIntervalSecs) {
            log("reached pre interval")
            storage.writePreIntervalTriggered(1)            
            handler.onPreInterval(runnerInfo.reminderTimes)
        }

        // Index 0 never fires and skipped indices are not replayed: with stored index 1 and
        // computed index 4, only 4 fires. Indices above reminderTimes are ignored.
        if (intervalIndex in (lastIndex + 1)..runnerInfo.reminderTimes) {
            storage.writeCurrentIndex(intervalIndex)
            log("reached interval")
            handler.onInterval(intervalIndex, runnerInfo.reminderTimes)

            // The final callback follows onInterval for the same last index.
            if (intervalIndex == runnerInfo.reminderTimes) {
                log("reached final interval")
                handler.onFinalInterval(runnerInfo.reminderTimes)
            }
        }
    }
}
