package co.jalnolia.focusmeter.localbackup

import co.jalnolia.focusmeter.LoggerFactory
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * React Native module for local database backups.
 *
 * Provides listBackups(), createBackup(), and restoreBackup() methods
 * to the JS layer for rendering backup/restore UI.
 *
 * Backups are stored in app-internal filesDir/db_backups/.
 */
class LocalBackupModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  private val logger = LoggerFactory.createLogger("LocalBackupModule")

  override fun getName(): String = "LocalBackupModule"

  /**
   * Lists all available backups, newest first.
   * Returns an array of objects with filename, date, and sizeBytes.
   */
  @ReactMethod
  fun listBackups(promise: Promise) {
    try {
      val backups = LocalBackupService.listBackups(reactApplicationContext)
      val array = Arguments.createArray()
      for (backup in backups) {
        val map = Arguments.createMap()
        map.putString("filename", backup.filename)
        map.putString("date", backup.date)
        // Bridge maps have no long type. A double holds byte counts exactly up to 2^53.
        map.putDouble("sizeBytes", backup.sizeBytes.toDouble())
        array.pushMap(map)
      }
      promise.resolve(array)
    } catch (e: Exception) {
      logger.info("listBackups failed: ${e.message}")
      promise.reject("LIST_BACKUPS_ERROR", "Failed to list backups: ${e.message}", e)
    }
  }

  /**
   * Creates a manual backup immediately (bypasses the dedup check).
   * Resolves with true on success.
   */
  @ReactMethod
  fun createBackup(promise: Promise) {
    try {
      val ctx = reactApplicationContext
      val dbPath = ctx.getDatabasePath("test.db").absolutePath
      // Calls backupDatabase directly, so the once-per-day check, the session check and pruning
      // are all skipped. A second call in the same minute replaces that minute's file.
      LocalBackupService.backupDatabase(ctx, dbPath)
      promise.resolve(true)
    } catch (e: Exception) {
      logger.info("createBackup failed: ${e.message}")
      promise.reject("CREATE_BACKUP_ERROR", "Failed to create backup: ${e.message}", e)
    }
  }

  /**
   * Restores a backup by filename.
   * Copies the named backup file into the live database path.
   * WARNING: This overwrites the current database.
   */
  @ReactMethod
  fun restoreBackup(filename: String, promise: Promise) {
    try {
      val ctx = reactApplicationContext
      val dbPath = ctx.getDatabasePath("test.db").absolutePath
      val success = LocalBackupService.restoreBackup(ctx, filename, dbPath)
      if (success) {
        promise.resolve(true)
      } else {
        // A false result (path outside the backup directory, missing file or copy error) uses the
        // same code as a thrown exception, so JS cannot tell them apart by code.
        promise.reject("RESTORE_ERROR", "Backup file not found or restore failed")
      }
    } catch (e: Exception) {
      logger.info("restoreBackup failed: ${e.message}")
      promise.reject("RESTORE_ERROR", "Failed to restore backup: ${e.message}", e)
    }
  }
}
