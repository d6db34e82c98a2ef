/*
 * Links sessions to tag ids in the session_tags table and reads tags back from the tags table.
 * addTags and addTagsFromJson both write through insertTag, one row per id, while loadTags calls
 * getTag per id and readTag maps each cursor row to a Tag.
 */
package app.timer.session

import android.content.ContentValues
import android.database.Cursor
import co.jalnolia.focusmeter.LoggerFactory
import org.slf4j.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

open class SessionTagDao : BaseDbService() {

    val logger: Logger = LoggerFactory.createLogger("SessionTagService")
    override fun logMessage(value: String) {
        logger.info(value)
    }

    class Tag(var id: Int, var tagValue: String, var extra: String?) {
        override fun toString(): String {
            return "$id $tagValue"
        }
    }

    suspend fun addTags(sessionId: Int, tags: ArrayList<Int>): Boolean {

        // Inserts one row per id in list order; the result depends only on whether the list was
        // non-empty, so an empty list returns false without any insert.
        for (i in 0 until tags.size) {
            this.insertTag(sessionId, tags[i]);
        }

        return tags.size > 0;
    }

    suspend fun insertTag(sessionId: Int, tagId: Int): Unit = withContext(Dispatchers.IO) {
        val cv = ContentValues()
        cv.put("sessionId", sessionId);
        cv.put("tagId", tagId);
        database.insert("session_tags", null, cv);
        logMessage("added tag $tagId");
    }

    suspend fun addTagsFromJson(sessionId: Int, jsonArray: JSONArray): Boolean {
        val tags = ArrayList<Int>();

        val len = jsonArray.length();
        for (i in 0 until len) {
            // An element that is not an object makes getJSONObject throw; objects without an id
            // key are skipped, so [{"id":4},{}] adds only tag 4.
            val obj = jsonArray.getJSONObject(i)
            if (obj != null) {
                if (obj.has("id")) {
                    tags.add(obj.getInt("id"))
                }
            }
        }

        return this.addTags(sessionId, tags);
    }

    fun readTag(c: Cursor): Tag {
        // Column positions must match the select order in getTag: id, tagValue, extra.
        val id = c.getInt(0)
        val tagValue = c.getString(1);
        val extra = c.getString(2);
        return Tag(id, tagValue, extra);
    }

    open suspend fun getTag(tagId: Int): Tag? = withContext(Dispatchers.IO) {
        val query = "SELECT id, tagValue, extra FROM tags WHERE id=?"
        val cursor = database.rawQuery(query, arrayOf(tagId.toString()))
        var tag: Tag? = null;
        if (cursor.moveToFirst()) {
            tag = readTag(cursor);
        }
        cursor.close()
        return@withContext tag;
    }

    suspend fun loadTags(tagIds: ArrayList<Int>): ArrayList<Tag> {
        val out = ArrayList<Tag>();
        // Ids with no matching row are dropped, and the rest keep their input order.
        for (tagId in tagIds) {
            val tag = this.getTag(tagId)
            if (tag != null) {
                out.add(tag);
            }
        }

        return out;
    }

}
