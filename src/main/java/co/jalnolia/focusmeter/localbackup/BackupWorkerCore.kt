/*
 * Runs one daily backup through a gateway. It skips the run if today already has a backup, then
 * opens the database and checks for sessions dated today. Only then does it copy the file and
 * prune old copies. Once the database is open, it is always closed, whichever path the run takes.
 */
package co.jalnolia.focusmeter.localbackup

class BackupWorkerCore(private val gateway: BackupGateway) {

    fun run(): BackupOutcome {
        if (gateway.hasTodaysBackup()) return BackupOutcome.AlreadyBacked

        // A failed open returns before the try, so closeDatabase is not called in that case.
        if (!gateway.openDatabase()) return BackupOutcome.DbOpenFailed

        try {
            val today = gateway.todayString()
            if (!gateway.hasSessionsForDate(today)) return BackupOutcome.NoSessionsToday

            gateway.createBackup()
            gateway.pruneBackups()
            return BackupOutcome.BackupCreated
        } finally {
            gateway.closeDatabase()
        }
    }
}
