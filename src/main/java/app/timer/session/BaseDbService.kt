/*
 * Base for database services: it holds a SQLiteDatabase that callers supply through
 * attachDatabase, plus a logger named "DbService" that subclasses log through.
 */
package app.timer.session

import android.database.sqlite.SQLiteDatabase
import co.jalnolia.focusmeter.LoggerFactory

abstract class BaseDbService {
    /**
     * Using database before attachDatabase throws UninitializedPropertyAccessException.
     */
    lateinit var database: SQLiteDatabase
    private val logger = LoggerFactory.createLogger("DbService")

    protected open fun logMessage(value: String) {
        logger.info(value)
    }

    fun attachDatabase(db: SQLiteDatabase) {
        database = db
    }
}
