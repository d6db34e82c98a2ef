/*
 * Persists the alert runner's progress in RNAsyncStorage under three string keys. The first holds
 * a JSON schedule record, the second the current index and the third a pre-interval-triggered
 * counter. Every value is stored as text, so each getter parses it back. A missing key yields null
 * for the record and 0 for either integer.
 */
package co.jalnolia.focusmeter

import co.jalnolia.focusmeter.BgAppNative.RNAsyncStorage
import org.json.JSONObject

class PersistentAlertStorage(private val mAsyncStorage: RNAsyncStorage) {
  fun setRunnerInfo(startTimeSecs: Long,
                    preIntervalSecs: Int,
                    intervalSecs: Int,
                    reminderTimes: Int){
    val infoJson = JSONObject()
    infoJson.put("startTimeSecs", startTimeSecs)
    infoJson.put("intervalSecs", intervalSecs)
    infoJson.put("reminderTimes", reminderTimes)
    infoJson.put("preIntervalSecs", preIntervalSecs)
    mAsyncStorage.set("PersistentAlertRunner.RunnerInfo", infoJson.toString())
  }

  fun getRunnerInfo(): RunnerInfo?{
    val rawInfoStr = mAsyncStorage.get("PersistentAlertRunner.RunnerInfo")
    if(rawInfoStr != null){
      val rawInfoJson = JSONObject(rawInfoStr)
      // getLong and getInt throw a JSONException if a field is absent. RunnerInfo receives
      // interval, reminderTimes and then preInterval, which differs from the setter's parameter
      // order.
      return RunnerInfo(rawInfoJson.getLong("startTimeSecs"), rawInfoJson.getInt("intervalSecs"), rawInfoJson.getInt("reminderTimes"), rawInfoJson.getInt("preIntervalSecs"))
    }
    return null
  }

  fun getCurrentIndex(): Int{
    val rawIndexStr = mAsyncStorage.get("PersistentAlertRunner.CurrentIndex")
    // toInt throws a NumberFormatException if the stored text is not a valid integer.
    return rawIndexStr?.toInt() ?: 0
  }

  fun setCurrentIndex(newIndex: Int){
    mAsyncStorage.set("PersistentAlertRunner.CurrentIndex", newIndex.toString())
  }

  fun getPreIntervalTriggered(): Int{
    val rawIndexStr = mAsyncStorage.get("PersistentAlertRunner.PreIntervalTriggered")
    return rawIndexStr?.toInt() ?: 0
  }

  fun setPreIntervalTriggered(newIndex: Int){
    mAsyncStorage.set("PersistentAlertRunner.PreIntervalTriggered", newIndex.toString())
  }
}
