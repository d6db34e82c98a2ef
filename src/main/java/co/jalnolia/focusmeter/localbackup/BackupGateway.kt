/*
 * Lists the steps of one backup run, so the sequence can run against any implementation.
 */
package co.jalnolia.focusmeter.localbackup

interface BackupGateway {
    fun hasTodaysBackup(): Boolean
    fun openDatabase(): Boolean
    fun closeDatabase()
    fun hasSessionsForDate(today: String): Boolean
    fun todayString(): String
    fun createBackup()
    fun pruneBackups()
}
