package co.jalnolia.focusmeter.localbackup

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import co.jalnolia.focusmeter.LoggerFactory
import backup.BackupResult
import backup.BackupRunner

/**
 * BackupWorker is a WorkManager worker that performs a database backup.
 *
 * The backup runner itself checks whether a backup for today already exists
 * and whether there are sessions today, so running it twice in a day is a no-op.
 */
class BackupWorker(
    context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {

  companion object

  private val logger = LoggerFactory.createLogger("BackupWorker")

  override fun doWork(): Result {
    val ctx = applicationContext
    val dbPath = ctx.getDatabasePath("test.db").absolutePath
    val source = DatabaseBackupSource(ctx, dbPath)
    val result = BackupRunner(source).run()
    // getTodayDate reads the clock rather than the database handle, so it can still be called
    // after the runner is done with the source.
    when (result) {
      is BackupResult.AlreadyExists -> logger.info("Backup already exists for today — skipping")
      is BackupResult.OpenFailed -> logger.info("Failed to open database — skipping backup")
      is BackupResult.NoSessions -> logger.info("No sessions for today — backup skipped")
      is BackupResult.Completed -> logger.info("Backup completed for ${source.getTodayDate()}")
    }
    // Every outcome, including OpenFailed, reports success, so WorkManager never retries this run.
    return Result.success()
  }
}
