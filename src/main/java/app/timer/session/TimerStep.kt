/*
 * Builds a TimerStep from one JSON step object: a missing duration or type throws JSONException,
 * while timerDirection, tags and flexible are optional and keep their defaults when absent.
 */
package app.timer.session

import app.session.TimerSession

import org.json.JSONException
import org.json.JSONObject

/**
 * Representation of a step
 */
class TimerStep {
  var duration: Long = 0
  var type = ""
  /**
   * Stays CountDown unless the JSON has a timerDirection key.
   */
  var direction : TimerSession.SessionPart = TimerSession.SessionPart.CountDown;
  var tags = ArrayList<Int>();
  var flexible = false

  companion object{
    /**
     * Parse the given JSONObject as TimerStep
     * @param json:JSONObject
     * @return TimerStep
     */
    @Throws(JSONException::class)
    fun parse(json: JSONObject): TimerStep {
      val step = TimerStep()
      step.duration = json.getLong("duration")
      step.type = json.getString("type")
      if(json.has("timerDirection")){
        step.direction = TimerSession.SessionPart.fromValue(json.getInt("timerDirection"))
      }
      // Tags go into a fresh list, so a step without tags ends up with an empty list, and an entry
      // that can't be read as an int throws.
      val tagsList = ArrayList<Int>()
      if (json.has("tags")) {
        val arr = json.getJSONArray("tags")
        val tagsLength = arr.length()
        for (idx in 0 until tagsLength) {
          tagsList.add(arr.getInt(idx))
        }
      }
      step.tags = tagsList
      if (json.has("flexible")) {
        step.flexible = json.getBoolean("flexible")
      }
      return step
    }
  }
}
