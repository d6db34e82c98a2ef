/*
 * Implements BackupSource by opening the database file read-only and forwarding every other call
 * to LocalBackupService. open must succeed before hasSessionsToday, which dereferences the handle
 * with !!. close releases the handle and clears it, so a later open starts fresh.
 */
package co.jalnolia.focusmeter.localbackup

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import backup.BackupSource

/**
 * Concrete [BackupSource] backed by SQLiteDatabase (android.database.sqlite).
 *
 * Bridges BackupRunner to the Android platform API, delegating all
 * file I/O to LocalBackupService.
 */
class DatabaseBackupSource(
    private val context: Context,
    private val dbPath: String
) : BackupSource {

    /**
     * Null until open succeeds, and null again after close.
     */
    private var database: SQLiteDatabase? = null

    override fun open(): Boolean {
        return try {
            database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Throws if called before a successful open or after close.
     */
    override fun hasSessionsToday(today: String): Boolean {
        return LocalBackupService.hasSessionsForDate(database!!, today)
    }

    override fun hasBackupToday(): Boolean {
        return LocalBackupService.hasBackupToday(context)
    }

    override fun getTodayDate(): String {
        return LocalBackupService.getTodayStamp()
    }

    override fun createBackup() {
        LocalBackupService.backupDatabase(context, dbPath)
    }

    override fun pruneOldBackups() {
        LocalBackupService.pruneBackups(context)
    }

    override fun close() {
        database?.close()
        database = null
    }
}
