/*
 * Describes one backup file: its name, byte size and timestamp part.
 */
package co.jalnolia.focusmeter.localbackup

data class BackupInfo(
    val filename: String,
    val sizeBytes: Long,
    val date: String
)
