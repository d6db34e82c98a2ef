/*
 * Backs each gateway step with LocalBackupService and holds one read-only SQLite handle between
 * openDatabase and closeDatabase. Only hasSessionsForDate uses the handle, so openDatabase must
 * succeed before that call. BackupWorkerCore keeps this order and always closes the handle
 * afterwards. The copy itself reads the file at dbPath directly, not through the handle.
 */
package co.jalnolia.focusmeter.localbackup

import android.content.Context
import android.database.sqlite.SQLiteDatabase

class BackupWorkerGateway(
    private val context: Context,
    private val dbPath: String
) : BackupGateway {

    /**
     * Null until openDatabase succeeds, and null again after closeDatabase.
     */
    private var db: SQLiteDatabase? = null

    override fun hasTodaysBackup(): Boolean =
        LocalBackupService.hasBackupToday(context)

    override fun openDatabase(): Boolean {
        return try {
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY)
            true
        } catch (_: Exception) {
            false
        }
    }

    override fun closeDatabase() {
        db?.close()
        // Clearing the field turns a repeated close into a no-op.
        db = null
    }

    /**
     * Throws if openDatabase has not succeeded first.
     */
    override fun hasSessionsForDate(today: String): Boolean =
        LocalBackupService.hasSessionsForDate(db!!, today)

    override fun todayString(): String =
        LocalBackupService.getTodayStamp()

    override fun createBackup() =
        LocalBackupService.backupDatabase(context, dbPath)

    override fun pruneBackups() =
        LocalBackupService.pruneBackups(context)
}
