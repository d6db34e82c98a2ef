/*
 * Names the four ways a backup run can end: three early exits and success.
 */
package co.jalnolia.focusmeter.localbackup

sealed class BackupOutcome {
    object AlreadyBacked : BackupOutcome()
    object DbOpenFailed : BackupOutcome()
    object NoSessionsToday : BackupOutcome()
    object BackupCreated : BackupOutcome()
}
