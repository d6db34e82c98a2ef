/*
 * Records which timepoints have already fired by writing a "1" marker under a key prefixed
 * "timepoint-" in AsyncStorage, and reads those markers back to drop fired timepoints from a
 * pending list. emitTimepoint and emitTimepoints write markers, readTimepoints fetches a batch of
 * them with one multiGet, filterTimepoints removes the ones found and applies a range check, and
 * deleteTimepoints clears every marker. All shared state lives in the storage object; the class
 * itself keeps only a logger.
 */
package app.session

import co.jalnolia.focusmeter.LoggerFactory
import org.slf4j.Logger

class TimepointEventQueue(private var mAsyncStorage: AsyncStorage) {

    private val logger: Logger = LoggerFactory.createLogger("TimepointEventQueue")

    suspend fun emitTimepoint(timepoint: Double) {
        val key = "timepoint-" + NumberFormatter.formatNumber(timepoint)

        mAsyncStorage.setItem(key, "1")

        log("updated emit value: $key")
    }

    suspend fun emitTimepoints(timepoints: ArrayList<out Number>) {
        for (timepoint in timepoints) {
            emitTimepoint(timepoint.toDouble())
        }
    }

    suspend fun deleteTimepoints(): Boolean {
        // Matches any key containing the prefix, so every marker is cleared; the method returns
        // true once the loop ends, and storage errors propagate to the caller.
        val keys = mAsyncStorage.getKeysContaining("timepoint-")
        for (key in keys) {
            mAsyncStorage.removeItem(key)
        }
        return true
    }

    fun log(s: String) {
        logger.info(s)
    }

    suspend fun readTimepoints(timepoints: ArrayList<Int>): ArrayList<Int> {
        val result = ArrayList<Int>()

        try {
            val keys = ArrayList<String>()
            val keysMap = HashMap<String, Int>()

            // keysMap lets each returned key be mapped back to the integer it came from.
            for (timepoint in timepoints) {
                val key =
                    "timepoint-" + timepoint
                keysMap[key] = timepoint
                keys.add(key)
            }

            val keysValues = mAsyncStorage.multiGet(keys)

            // Each entry is read as a key and value pair; only the value "1" counts as emitted, so
            // a missing value is skipped.
            for (keyValue in keysValues) {
                val key = keyValue[0]!!
                val value = keyValue[1]
                if (value != null && value == "1") {
                    result.add(keysMap[key]!!)
                }
            }
        } catch (e: Exception) {
            log("Error while parsing emitted timepoints: " + e.message)

            return result
        }

        return result
    }

    suspend fun filterTimepoints(timepoints: ArrayList<Int>, minValue: Int, maxValue: Int): ArrayList<Int> {
        val emitted = readTimepoints(timepoints)

        val result = ArrayList<Int>()
        for (timepoint in timepoints) {

            if (emitted.contains(timepoint)) {
                continue
            }

            // Negative timepoints count back from maxValue, e.g. -30 with maxValue 600 and
            // minValue 500 gives 570, and 500 <= 570, so it is kept.
            if (minValue <= timepoint
                || timepoint < 0 && minValue <= maxValue + timepoint
            ) {
                result.add(timepoint)
            }
        }

        return result
    }
}
