/*
 * Keeps one process-wide database service and one writable SQLite connection, each created lazily
 * on first request and then reused. getDatabase builds the service through getDatabaseService,
 * unless setDatabaseService installed one beforehand. The synchronized methods serialize creation
 * and teardown.
 */
package co.jalnolia.focusmeter.BgAppNative.Services

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import co.jalnolia.focusmeter.getLogger

object DatabaseManager {
    private const val TAG = "DatabaseManager"
    private val logger = getLogger(TAG)
    private const val debug = false
    @Volatile
    private var database: SQLiteDatabase? = null
    @Volatile
    private var databaseService: DatabaseServiceInner? = null
  
    @Synchronized
    fun setDatabaseService(dbService: DatabaseServiceInner) {
      databaseService = dbService
    }
  
    @Synchronized
    fun getDatabaseService(context: Context): DatabaseServiceInner {
      if (databaseService == null) {
        debugLog("Initializing persistent DatabaseService")
        debugLog("WAL mode enabled: false")
        // The application context keeps this long-lived service from holding a short-lived
        // context.
        databaseService = DatabaseService(context.applicationContext, false)
      }
      return databaseService!!
    }
  
    @Synchronized
    fun getDatabase(context: Context): SQLiteDatabase {
      if (database == null) {
        debugLog("Opening persistent database connection")
        val service = getDatabaseService(context)
        database = service.writableDatabase
        debugLog("Database opened at: ${database!!.path}")
        debugLog("Database connection will remain open to maintain WAL mode")
      }
      return database!!
    }
  
    /**
     * Not synchronized; returns false when no connection has been opened yet.
     */
    fun isOpen(): Boolean {
      return database?.isOpen == true
    }
    
    @Synchronized
    fun closeDatabase() {
      database?.let { db ->
        if (db.isOpen) {
          debugLog("Closing persistent database connection")
          db.close()
        }
      }
      // Both are cleared even when the connection was already closed, so the next getDatabase call
      // builds a new service and connection.
      database = null
      databaseService = null
    }
  
    private fun debugLog(message: String) {
      if (debug) {
        logger.debug(message)
      }
    }
  }
