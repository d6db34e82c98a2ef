/*
 * Stores two tag lists, active and rest, each as a JSON array string under its own AsyncStorage
 * key, separate from the session object.
 */
package app.timer.session

import app.session.AsyncStorage
import org.json.JSONArray
import org.json.JSONObject

class TagStore(private var mAsyncStorage: AsyncStorage) {
    private val tagsKey = "activeTags.tags"
    private val restTagsKey = "activeTags.restTags"

    suspend fun loadActiveTags(): JSONArray = loadTags(tagsKey)
    suspend fun loadRestTags(): JSONArray = loadTags(restTagsKey)

    suspend fun saveActiveTags(tags: ArrayList<SessionTagDao.Tag>) = saveTags(tagsKey, tags)
    suspend fun saveRestTags(tags: ArrayList<SessionTagDao.Tag>) = saveTags(restTagsKey, tags)

    private suspend fun loadTags(key: String): JSONArray {
        val raw = mAsyncStorage.getItem(key)
        // A missing key yields an empty array rather than null.
        return if (raw == null) JSONArray() else JSONArray(raw)
    }

    /**
     * Overwrites the whole list; each tag becomes an object with id, tagValue and extra.
     */
    private suspend fun saveTags(key: String, tags: ArrayList<SessionTagDao.Tag>) {
        val list = JSONArray()
        tags.forEach {
            list.put(JSONObject().apply {
                put("id", it.id)
                put("tagValue", it.tagValue)
                put("extra", it.extra)
            })
        }
        mAsyncStorage.setItem(key, list.toString())
    }
}
