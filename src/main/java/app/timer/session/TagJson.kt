/*
 * Converts lists of Tag to and from JSON arrays of objects with id, tagValue and extra keys, so
 * fromJsonArray reads back what toJsonArray writes.
 */
package app.timer.session

import app.timer.session.SessionTagDao.Tag
import org.json.JSONArray
import org.json.JSONObject

object TagJson {
    fun toJsonArray(array: ArrayList<Tag>): JSONArray {
        val jsonArray = JSONArray()
        for (tag in array) {
            val jsonObject = JSONObject()
            jsonObject.put("id", tag.id)
            jsonObject.put("tagValue", tag.tagValue)
            jsonObject.put("extra", tag.extra)
            jsonArray.put(jsonObject)
        }
        return jsonArray
    }

    fun fromJsonArray(array: JSONArray): ArrayList<Tag> {
        val tags = ArrayList<Tag>()
        val len = array.length()
        for (i in 0 until len) {
            val jsonObject = array.getJSONObject(i)
            // getInt and getString throw when id or tagValue is missing, so one malformed element
            // aborts the whole conversion.
            val id = jsonObject.getInt("id")
            val tagValue = jsonObject.getString("tagValue")
            // a null extra is left out when writing, so it may be missing here
            val extra = if (jsonObject.isNull("extra")) null else jsonObject.getString("extra")
            tags.add(Tag(id, tagValue, extra))
        }
        return tags
    }

}
