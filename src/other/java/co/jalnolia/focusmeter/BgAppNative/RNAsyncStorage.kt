/*
 * Lets native code read, write, delete and search the string entries kept by React Native
 * AsyncStorage, by wrapping its storage access object. One lazily built instance is shared through
 * getInstance, and each suspend method turns its arguments into the list form the access object
 * takes, then reshapes what comes back.
 */
package co.jalnolia.focusmeter.BgAppNative

import android.content.Context
import com.reactnativecommunity.asyncstorage.next.AsyncStorageAccess
import com.reactnativecommunity.asyncstorage.next.Entry
import com.reactnativecommunity.asyncstorage.next.StorageModule

class RNAsyncStorage (access: AsyncStorageAccess): IRNAsyncStorage {
    private val mAsyncStorage = access
    companion object {
        private var instance: RNAsyncStorage? = null

        /**
         * Not synchronized; the context from the first call builds the storage, and contexts
         * passed later are ignored.
         */
        fun getInstance (context: Context) : RNAsyncStorage {
            if (instance == null) {
                var asyncAccess = StorageModule.getStorageInstance(context)
                instance = RNAsyncStorage(asyncAccess)
            }
            return instance!!
        }
    }

    override fun closeInstance () {
    }

    override suspend fun get(key: String): String? {

        // Only the first returned entry is read; an empty result gives null.
        var values = mAsyncStorage.getValues(listOf(key))
        if (values.isNotEmpty()) {
            return values[0].value
        }
        return null
    }

    override suspend fun getMultipleKeys(keys: ArrayList<String>): ArrayList<Array<String?>> {

        var values = mAsyncStorage.getValues(keys)
        val returnValues = ArrayList<Array<String?>>()
        // The map lets the output follow the order of the requested keys, e.g. keys [a, b] with
        // only a stored give [[a, va], [b, null]].
        var mappedVals = HashMap<String, String?>()
        for (value: Entry in values) {

            mappedVals[value.key] = value.value
        }
        for(key: String in keys) {
            var valueToStore: Array<String?> = arrayOf(key, (if (mappedVals.containsKey(key)) mappedVals[key] else null) )
            returnValues.add(valueToStore)
        }
        return returnValues

    }

    override suspend fun set(keyname: String, value: String): Boolean {

        mAsyncStorage.setValues(listOf(Entry(keyname, value)))

        return true
    }

    override suspend fun removeItem(key: String): Boolean {
        mAsyncStorage.removeValues(listOf(key))
        return true
    }

    override suspend fun getKeysMatching(keyMatch: String): ArrayList<String> {
        var keys = mAsyncStorage.getKeys()
        var appKeys = ArrayList<String>()
        for (key: String in keys) {
            // This is a substring match, not a prefix match, so "app" also matches "myapp_x"; an
            // empty keyMatch matches every key.
            if (key.contains(keyMatch)) {
                appKeys.add(key)
            }
        }
        return appKeys
    }

}
