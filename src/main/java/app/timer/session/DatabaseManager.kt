/*
 * Keeps one process-wide TestDatabaseHelper and one open SQLiteDatabase, each created lazily under
 * a lock and reused by every caller.
 */
package app.timer.session

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import co.jalnolia.focusmeter.LoggerFactory

object DatabaseManager {
    @Volatile
    private var helper: BaseDatabaseHelper? = null

    @Volatile
    private var database: SQLiteDatabase? = null

    private val logger = LoggerFactory.createLogger("DatabaseManager")

    /**
     * The body is empty, so the log calls in this object produce no output.
     */
    private fun log(str: String) {
    }

    @Synchronized
    fun getDatabase(context: Context): SQLiteDatabase {
        if (database == null) {
            log("Opening persistent database connection")
            // The first call opens the file, running onConfigure and any create or upgrade; later
            // calls return the cached connection.
            database = getHelper(context).writableDatabase
            log("Database opened at: ${database!!.path}")
            log("Database connection will remain open to maintain WAL mode")
        }
        return database!!
    }

    @Synchronized
    fun getHelper(context: Context): BaseDatabaseHelper {
        if (helper == null) {
            log("Initializing persistent DatabaseService")
            val enableWAL = false
            log("WAL mode enabled: $enableWAL")
            // Built from the application context, not the caller's; WAL is always off here.
            helper = TestDatabaseHelper(context.applicationContext, enableWAL)
        }
        return helper!!
    }
}
