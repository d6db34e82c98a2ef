/*
 * Creates the version-1 tables of the shared database and seeds one default flow, but only when an
 * upgrade goes from below version 1 to version 1 or above. setDatabase must be called before
 * migrate, because migrate reads the lateinit db and throws if it was never set. Any other pair of
 * versions does nothing.
 */
package app.timer.migration

import android.database.sqlite.SQLiteDatabase

/**
 * The schema of test.db, which the JS app owns. SELECT * readers depend on the column order of
 * timeblocks (id, startTime, duration, sessionId, counter) and flows (id, name, type, timers, options).
 */
class SchemaMigrator {
    private lateinit var db: SQLiteDatabase

    fun setDatabase(db: SQLiteDatabase) {
        this.db = db
    }

    fun migrate(oldVersion: Int, newVersion: Int) {
        // For example, migrate(0, 1) and migrate(0, 3) enter this branch, while migrate(1, 2)
        // skips it. IF NOT EXISTS lets each CREATE succeed when its table is already there.
        if (oldVersion < 1 && newVersion >= 1) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS sessions (id INTEGER PRIMARY KEY AUTOINCREMENT, startTime INTEGER, " +
                    "duration INTEGER, type INTEGER, completed INTEGER DEFAULT 0, endTime INTEGER, " +
                    "totalPausedTime INTEGER DEFAULT 0, stopped INTEGER DEFAULT 0)"
            )
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS timeblocks (id INTEGER PRIMARY KEY AUTOINCREMENT, startTime INTEGER, " +
                    "duration INTEGER, sessionId INTEGER, counter INTEGER)"
            )
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS events (id INTEGER PRIMARY KEY AUTOINCREMENT, eventType TEXT, " +
                    "timestamp INTEGER, extra TEXT)"
            )
            db.execSQL("CREATE TABLE IF NOT EXISTS tags (id INTEGER PRIMARY KEY AUTOINCREMENT, tagValue TEXT, extra TEXT)")
            // This table has no key of its own, so nothing here stops the same sessionId and tagId
            // pair from being stored twice.
            db.execSQL("CREATE TABLE IF NOT EXISTS session_tags (sessionId INTEGER, tagId INTEGER)")
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS flows (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, type INTEGER, " +
                    "timers TEXT, options TEXT)"
            )
            // Adds the flow that StorageTest reads back through getClassicFlow: a work timer with
            // duration 1500, then a rest timer with duration 300, with endType loop. The JSON is
            // passed as bound arguments, so its quotes need no SQL escaping. The INSERT runs once
            // each time this branch runs.
            db.execSQL(
                "INSERT INTO flows (name, type, timers, options) VALUES (?, ?, ?, ?)",
                arrayOf(
                    "Pomodoro classic", 1,
                    """[{"duration":1500,"type":"work"},{"duration":300,"type":"rest"}]""",
                    """{"endType":"loop"}"""
                )
            )
        }
    }
}
