/*
 * Saves and restores the alert runner's progress in AsyncStorage under three string keys: run
 * settings as a JSON object, the current index and the pre-interval flag as decimal strings.
 * startAlerts resets the index and flag before the runner starts, and the runner can then pick up
 * where it left off. When a key is absent, the index and flag read as 0 and the settings read as
 * null.
 */
package co.jalnolia.focusmeter

import app.session.AsyncStorage
import org.json.JSONObject

class PersistentAlertStore(private val asyncStorage: AsyncStorage) {

  suspend fun writeRunnerInfo(startTimeSecs: Long, preIntervalSecs: Int, intervalSecs: Int, reminderTimes: Int) {
    val runnerInfo = JSONObject()
    runnerInfo.put("startTimeSecs", startTimeSecs)
    runnerInfo.put("intervalSecs", intervalSecs)
    runnerInfo.put("reminderTimes", reminderTimes)
    runnerInfo.put("preIntervalSecs", preIntervalSecs)
    asyncStorage.setItem("PersistentAlertRunner.RunnerInfo", runnerInfo.toString())
  }

  suspend fun writeCurrentIndex(index: Int) {
    asyncStorage.setItem("PersistentAlertRunner.CurrentIndex", index.toString())
  }

  suspend fun writePreIntervalTriggered(status: Int) {
    asyncStorage.setItem("PersistentAlertRunner.PreIntervalTriggered", status.toString())
  }

  suspend fun readRunnerInfo(): RunnerInfo? {
    val runnerInfo = asyncStorage.getItem("PersistentAlertRunner.RunnerInfo")
    if (runnerInfo != null) {
       val runnerInfoJson = JSONObject(runnerInfo);
        // getLong and getInt throw JSONException if a stored object lacks any of the four keys.
        return RunnerInfo(
          startTimeSecs = runnerInfoJson.getLong("startTimeSecs"),
          intervalSecs = runnerInfoJson.getInt("intervalSecs"),
          reminderTimes = runnerInfoJson.getInt("reminderTimes"),
          preIntervalSecs = runnerInfoJson.getInt("preIntervalSecs")
        )
    }

    return null
  }

  suspend fun readCurrentIndex(): Int {
    return asyncStorage.getItem("PersistentAlertRunner.CurrentIndex")?.toInt() ?: 0
  }

  suspend fun readPreIntervalTriggered(): Int {
    return asyncStorage.getItem("PersistentAlertRunner.PreIntervalTriggered")?.toInt() ?: 0
  }


}
