package app.session

/**
 * React Native AsyncStorage as the native code reads and writes it; every value is a string.
 */
interface AsyncStorage {
    suspend fun multiGet(keys: ArrayList<String>): ArrayList<Array<String?>>
    suspend fun getItem(key: String): String?
    suspend fun setItem(key: String, value: String): Boolean
    suspend fun removeItem(key: String): Boolean
    suspend fun getKeysContaining(key: String): ArrayList<String>
}
