/*
 * Copies the SQLite file into filesDir/db_backups under names built from the current date and
 * minute, and manages that folder. Each helper goes through getBackupDir, which creates the folder
 * when it is missing. The zero-padded backup-yyyyMMdd-HHmm.db naming makes name order match time
 * order. hasBackupToday's prefix test, pruneBackups' oldest-first removal and listBackups'
 * newest-first listing all depend on that. hasSessionsForDate queries a database the caller has
 * already opened, and restoreBackup copies a named backup back over the live file.
 */
package co.jalnolia.focusmeter.localbackup

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import co.jalnolia.focusmeter.LoggerFactory
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Service for local database backups.
 *
 * Copies the SQLite database file into the app's internal filesDir.
 *
 * Backups are stored in filesDir/db_backups/.
 */
abstract class LocalBackupService {

  companion object {
    private val logger = LoggerFactory.createLogger("LocalBackupService")

    /**
     * Every other helper resolves the folder through here, so it exists before any listing, copy
     * or lookup.
     */
    fun getBackupDir(context: Context): File {
      val dir = File(context.filesDir, "db_backups")
      if (!dir.exists()) dir.mkdirs()
      return dir
    }

    /**
     * Returns today's date as yyyyMMdd.
     */
    fun getTodayStamp(): String {
      // Uses the device's default time zone and locale, so today follows the device clock; the
      // same stamp forms the prefix of backup names.
      return SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
    }

    /**
     * Creates a backup of the database by copying the file directly.
     */
    fun backupDatabase(context: Context, dbPath: String) {
      val todayStamp = getTodayStamp()
      // Two backups made in the same minute get the same name, and the later copy replaces the
      // earlier because outputStream truncates an existing file.
      val timeStamp = SimpleDateFormat("HHmm", Locale.getDefault()).format(Date())
      val backupFilename = "backup-$todayStamp-$timeStamp.db"
      val backupDir = getBackupDir(context)
      val outputFile = File(backupDir, backupFilename)

      val inputFile = File(dbPath)
      // Byte-for-byte copy of the file at dbPath; use closes both streams even if the copy throws,
      // and any exception reaches the caller.
      inputFile.inputStream().use { input ->
        outputFile.outputStream().use { output ->
          input.copyTo(output)
        }
      }

      logger.info("Backup created: $backupFilename (${outputFile.length()} bytes)")
    }

    /**
     * Checks if a backup already exists for today.
     */
    fun hasBackupToday(context: Context): Boolean {
      val todayStamp = getTodayStamp()
      val backupDir = getBackupDir(context)
      // A null listing counts as no backup, and any file whose name starts with today's prefix
      // counts, whatever its extension.
      val todayFiles = backupDir.listFiles()?.filter { file ->
        file.name.startsWith("backup-$todayStamp")
      } ?: return false
      return todayFiles.isNotEmpty()
    }

    /**
     * Checks if there are any sessions for the given date.
     */
    fun hasSessionsForDate(db: SQLiteDatabase, dateString: String): Boolean {
      val formatter = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
      // A date string that cannot be parsed yields false rather than an exception.
      val date = try {
        formatter.parse(dateString)
      } catch (e: Exception) {
        return false
      }

      val cal = Calendar.getInstance()
      cal.time = date
      cal.set(Calendar.HOUR_OF_DAY, 0)
      cal.set(Calendar.MINUTE, 0)
      cal.set(Calendar.SECOND, 0)
      cal.set(Calendar.MILLISECOND, 0)
      // Bounds are epoch seconds from local midnight through 23:59:59 inclusive, compared against
      // startTime as whole seconds.
      val startSecs = cal.timeInMillis / 1000
      cal.set(Calendar.HOUR_OF_DAY, 23)
      cal.set(Calendar.MINUTE, 59)
      cal.set(Calendar.SECOND, 59)
      val endSecs = cal.timeInMillis / 1000

      val cursor = db.rawQuery(
        "SELECT COUNT(*) FROM sessions WHERE startTime >= ? AND startTime <= ?",
        arrayOf(startSecs.toString(), endSecs.toString())
      )

      var count = 0
      if (cursor.moveToFirst()) {
        count = cursor.getInt(0)
      }
      cursor.close()

      logger.info("hasSessionsForDate($dateString): $count sessions found")
      return count > 0
    }

    /**
     * Prunes old backups, keeping only the most recent 7 files.
     */
    fun pruneBackups(context: Context) {
      val backupDir = getBackupDir(context)
      val backups = backupDir.listFiles()?.filter { file ->
        file.isFile && file.name.endsWith(".db")
      }

      // Seven or fewer .db files, or an unreadable folder, leave everything in place.
      if (backups == null || backups.size <= 7) return

      // With 10 files, take(3) deletes the three smallest names, which are the three oldest
      // stamps, and keeps 7.
      val sortedOldestFirst = backups.sortedWith(Comparator { a, b ->
        a.name.compareTo(b.name)
      })

      val toRemove = sortedOldestFirst.take(backups.size - 7)
      for (file in toRemove) {
        file.delete()
        logger.info("Pruned backup: ${file.name}")
      }
    }

    /**
     * Lists all backups, sorted newest first.
     */
    fun listBackups(context: Context): List<BackupInfo> {
      val backupDir = getBackupDir(context)
      val files = backupDir.listFiles() ?: return emptyList()

      // Descending name order puts the newest stamp first.
      return files
        .filter { it.isFile && it.name.endsWith(".db") }
        .sortedWith(Comparator { a, b -> b.name.compareTo(a.name) })
        .map { file ->
          val rawDate = file.name.removePrefix("backup-")
                        .removeSuffix(".db")
          BackupInfo(
            filename = file.name,
            sizeBytes = file.length(),
            date = rawDate
          )
        }
    }

    /**
     * Restores a backup by filename. Copies the backup to the DB path.
     *
     * WARNING: This overwrites the current database.
     */
    fun restoreBackup(context: Context, filename: String, dbPath: String): Boolean {
      val backupDir = getBackupDir(context)
      val backupFile = File(backupDir, filename)
      // The trailing separator requires the resolved file to sit inside the folder; a filename
      // like ../test.db resolves outside it and returns false before any I/O.
      val basePath = backupDir.canonicalPath + File.separator
      if (!backupFile.canonicalPath.startsWith(basePath)) {
        logger.info("Restore failed: backup file not in backup directory: $filename")
        return false
      }
      if (!backupFile.exists()) {
        logger.info("Restore failed: backup file not found: $filename")
        return false
      }

      val dbFile = File(dbPath)
      try {
        // Overwrites dbPath in place; copy failures are logged and reported as false instead of
        // thrown.
        backupFile.inputStream().use { input ->
          dbFile.outputStream().use { output ->
            input.copyTo(output)
          }
        }
        logger.info("Restored backup: $filename -> $dbPath")
        return true
      } catch (e: Exception) {
        logger.info("Restore failed: ${e.message}")
        return false
      }
    }
  }
}
