// Stand-in for the "next" storage of the npm package @react-native-async-storage/async-storage (1.x), a
// Kotlin module built on Room that no Maven registry serves. It keeps the same store: the SQLite database
// "AsyncStorage" with the table Storage(key, value), every value a string.
package com.reactnativecommunity.asyncstorage.next

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

data class Entry(val key: String, val value: String?)

interface AsyncStorageAccess {
    suspend fun getValues(keys: List<String>): List<Entry>
    suspend fun setValues(values: List<Entry>)
    suspend fun removeValues(keys: List<String>)
    suspend fun getKeys(): List<String>
}

class StorageModule private constructor(context: Context) :
    SQLiteOpenHelper(context, "AsyncStorage", null, 1), AsyncStorageAccess {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS Storage (`key` TEXT NOT NULL PRIMARY KEY, value TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    override suspend fun getValues(keys: List<String>): List<Entry> = withContext(Dispatchers.IO) {
        keys.distinct().mapNotNull { key ->
            readableDatabase.rawQuery("SELECT value FROM Storage WHERE `key` = ?", arrayOf(key)).use {
                if (it.moveToFirst()) Entry(key, it.getString(0)) else null
            }
        }
    }

    override suspend fun setValues(values: List<Entry>) = withContext(Dispatchers.IO) {
        values.forEach {
            val row = ContentValues().apply { put("`key`", it.key); put("value", it.value) }
            writableDatabase.insertWithOnConflict("Storage", null, row, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    override suspend fun removeValues(keys: List<String>) = withContext(Dispatchers.IO) {
        keys.forEach { writableDatabase.delete("Storage", "`key` = ?", arrayOf(it)) }
    }

    override suspend fun getKeys(): List<String> = withContext(Dispatchers.IO) {
        readableDatabase.rawQuery("SELECT `key` FROM Storage", null).use {
            val keys = ArrayList<String>()
            while (it.moveToNext()) keys.add(it.getString(0))
            keys
        }
    }

    companion object {
        private var instance: StorageModule? = null
        private var owner: Context? = null

        /** One store per application. */
        @JvmStatic
        @Synchronized
        fun getStorageInstance(context: Context): AsyncStorageAccess {
            val app = context.applicationContext
            if (instance == null || owner !== app) {
                instance = StorageModule(app)
                owner = app
            }
            return instance!!
        }
    }
}
