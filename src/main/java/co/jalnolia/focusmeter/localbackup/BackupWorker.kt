package co.jalnolia.focusmeter.localbackup

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import co.jalnolia.focusmeter.LoggerFactory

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

  private val logger = LoggerFactory.createLogger("BackupWorker")

  override fun doWork(): Result {
    val ctx = applicationContext
    val dbPath = ctx.getDatabasePath("test.db").absolutePath
    val source = BackupWorkerGateway(ctx, dbPath)
    val result = BackupWorkerCore(source).run()
    // todayString reads the clock rather than the database handle, so it can still be called
    // after the runner is done with the source.
    when (result) {
      is BackupOutcome.AlreadyBacked -> logger.info("Backup already exists for today — skipping")
      is BackupOutcome.DbOpenFailed -> logger.info("Failed to open database — skipping backup")
      is BackupOutcome.NoSessionsToday -> logger.info("No sessions for today — backup skipped")
      is BackupOutcome.BackupCreated -> logger.info("Backup completed for ${source.todayString()}")
    }
    // Every outcome, including DbOpenFailed, reports success, so WorkManager never retries this run.
    return Result.success()
  }
}
