/*
 * Wraps an AsyncStorageAccess so callers can read, write, remove and search string entries through
 * suspending AsyncStorage methods. The companion's obtain builds one accessor over the
 * StorageModule storage for a context and returns that same accessor on later calls.
 */
package app.session

import android.content.Context

import com.reactnativecommunity.asyncstorage.next.AsyncStorageAccess
import com.reactnativecommunity.asyncstorage.next.Entry
import com.reactnativecommunity.asyncstorage.next.StorageModule

import java.util.ArrayList
import java.util.HashMap

/**
 * Exposes React Native AsyncStorage reads and writes as suspending calls.
 */
class AsyncStorageAccessor(
    private val access: AsyncStorageAccess
) : AsyncStorage {
    companion object {

        /**
         * Single shared instance of the AsyncStorage helper.
         */
        private var instance: AsyncStorageAccessor? = null

        /**
         * Creates or retrieves the singleton instance of this helper.
         *
         * @param context The Android app context.
         * @return The AsyncStorageAccessor instance.
         */
        fun obtain(context: Context): AsyncStorageAccessor {
            // The first call's context chooses the storage, and contexts passed later are ignored.
            if (instance == null) {
                val abstractStorage = StorageModule.getStorageInstance(context)
                instance = AsyncStorageAccessor(abstractStorage)
            }

            return instance!!
        }
    }

    override suspend fun multiGet(keys: ArrayList<String>): ArrayList<Array<String?>> {
        val entries = this.access.getValues(keys)
        val map = HashMap<String, String?>()

        for (entry in entries) {
            map[entry.key] = entry.value
        }

        // Builds one [key, value] pair per requested key, in request order, with null for keys
        // storage did not return; for keys [a, b] with only a stored as "1", the result is [[a,
        // "1"], [b, null]].
        val response = ArrayList<Array<String?>>()
        for (key in keys) {
            response.add(arrayOf(key, if (map.containsKey(key)) map[key] else null))
        }

        return response
    }

    override suspend fun getItem(key: String): String? {
        val values = this.access.getValues(listOf(key))
        // Only the first returned entry is read, and null comes back when nothing is stored for
        // the key.
        return if (values.isNotEmpty()) values[0].value else null
    }

    override suspend fun setItem(key: String, value: String): Boolean {
        this.access.setValues(listOf(Entry(key, value)))
        // True is returned whenever setValues finishes without throwing.
        return true
    }

    override suspend fun removeItem(key: String): Boolean {
        this.access.removeValues(listOf(key))
        return true
    }

    override suspend fun getKeysContaining(key: String): ArrayList<String> {
        val keys = this.access.getKeys()
        val filtered = ArrayList<String>()

        for (storageKey in keys) {
            // A case-sensitive substring match, so an empty key selects every stored key.
            if (storageKey.contains(key)) {
                filtered.add(storageKey)
            }
        }

        return filtered
    }

    /**
     * Cleanup hook; there is nothing to release.
     */
    fun release() {
    }
}
