package app.timer.session

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import co.jalnolia.focusmeter.LoggerFactory
import app.timer.migration.SchemaMigrator

abstract class BaseDatabaseHelper(
    context: Context,
    dbName: String,
    private val version: Int,
    private val migrationEnabled: Boolean,
    private var enableWAL: Boolean,
) : SQLiteOpenHelper(context, dbName, null, version) {

    private val logger = LoggerFactory.createLogger("DatabaseServiceInner")
    open val logPrefix = "DatabaseServiceInner-"

    init {
        setWriteAheadLoggingEnabled(enableWAL)
        logger.info("start db with enableWAL: $enableWAL")
    }

    private fun log(str: String) {
        logger.info(str)
    }

    override fun onCreate(db: SQLiteDatabase) {
        // A new file migrates from version 0, so the migrator builds the whole schema up to
        // version.
        runMigrations(db, 0, version)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        runMigrations(db, oldVersion, newVersion)
    }

    private fun runMigrations(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // When migrations are off, creating or upgrading changes nothing and the schema stays as
        // found.
        if (migrationEnabled) {
            val migrator = SchemaMigrator()
            migrator.setDatabase(db)
            migrator.migrate(oldVersion, newVersion)
        }
    }

    private fun execPragma(db: SQLiteDatabase, pragma: String) {
        db.rawQuery("PRAGMA $pragma", null).use { cursor ->
            cursor.moveToFirst()
        }
    }

    private fun queryPragma(db: SQLiteDatabase, pragma: String): String {
        return db.rawQuery("PRAGMA $pragma", null).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else "unknown"
        }
    }

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)

        // Wait up to 5 seconds for locks before giving up
        execPragma(db, "busy_timeout = 5000")

        val currentJournalMode = queryPragma(db, "journal_mode").lowercase()
        log("Current journal mode: $currentJournalMode")

        // Copies WAL contents into the main file before leaving WAL mode; a failure is only logged
        // and configuration carries on.
        if (currentJournalMode == "wal" && !enableWAL) {
            logger.info("Transitioning from WAL to DELETE mode - checkpointing first")
            try {
                db.rawQuery("PRAGMA wal_checkpoint(RESTART)", null).use { cursor ->
                    if (cursor.moveToFirst()) {
                        val busy = cursor.getInt(0)
                        val log = cursor.getInt(1)
                        val checkpointed = cursor.getInt(2)

                        logger.info("Checkpoint complete - busy: $busy, log: $log, checkpointed: $checkpointed")

                        // The first column of the checkpoint result is read as busy, and any value
                        // above zero is logged as a warning.
                        if (busy > 0) {
                            logger.warn("$busy pages could not be checkpointed due to active transactions")
                        }
                    }
                }
            } catch (e: Exception) {
                logger.error("Error during WAL checkpoint: ${e.message}", e)
            }
        }


        if (enableWAL) {
            execPragma(db, "journal_mode = WAL")

            // Auto-checkpoint after every 1000 pages of WAL data written.
            execPragma(db, "wal_autocheckpoint = 1000")
        } else {
            execPragma(db, "journal_mode = TRUNCATE")
            // Caps the journal file kept after a transaction at 10485760 bytes, which is 10 MiB.
            execPragma(db, "journal_size_limit = 10485760")
        }

        log("Database configuration - ${
            mapOf(
                "journal_mode" to queryPragma(db, "journal_mode"),
                "busy_timeout" to queryPragma(db, "busy_timeout"),
                "synchronous" to queryPragma(db, "synchronous"),
                "wal_autocheckpoint" to queryPragma(db, "wal_autocheckpoint"),
                "journal_size_limit" to queryPragma(db, "journal_size_limit")
            ).entries.joinToString { (key, value) -> "$key: $value" }
        }")

        val actualMode = queryPragma(db, "journal_mode").lowercase()
        val expectedMode = if (enableWAL) "wal" else "truncate"
        if (actualMode != expectedMode) {
            logger.warn("Journal mode mismatch! Expected: $expectedMode, Actual: $actualMode")
        }
    }
}
