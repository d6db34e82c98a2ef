/*
 * Checks local database backups from both entry points: JS module calls that create, list and
 * restore a backup, and the unique periodic work named local-backup, run with WorkManager's test
 * driver. Backup files are read directly from the db_backups folder under filesDir.
 */
package co.jalnolia.focusmeter

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LocalBackupTest {
    private val app = StartedApp()
    /**
     * listFiles gives null while the folder does not exist, and orEmpty turns that into an empty
     * list.
     */
    private val backups get() = File(app.host.app.filesDir, "db_backups").listFiles().orEmpty().map { it.name }

    @Test
    fun backupsFromJsAreListedAndRestored() {
        app.run("schema", "call LocalBackupModule createBackup []", "call LocalBackupModule listBackups []")
        val name = backups.single()
        assertTrue(name.matches(Regex("backup-\\d{8}-\\d{4}\\.db")))
        assertTrue(app.lastPromise(), app.lastPromise().contains("\"filename\":\"$name\""))

        app.run("call LocalBackupModule restoreBackup [\"$name\"]")
        assertTrue(app.lastPromise(), app.lastPromise().endsWith("resolved: true"))
        val database = app.host.app.getDatabasePath("test.db")
        assertTrue(File(app.host.app.filesDir, "db_backups/$name").readBytes().contentEquals(database.readBytes()))

        // A name that climbs out of the backup folder is rejected, not restored.
        app.run("call LocalBackupModule restoreBackup [\"../../databases/test.db\"]")
        assertTrue(app.lastPromise(), app.lastPromise().contains("rejected"))
    }

    @Test
    fun dailyBackupOnlyOnADayWithASessionAndOnce() {
        val work = WorkManager.getInstance(app.host.app).getWorkInfosForUniqueWork("local-backup").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertTrue("no session today, no backup", backups.isEmpty())

        app.run("schema", "sql INSERT INTO sessions (startTime, duration, type) VALUES (${System.currentTimeMillis() / 1000}, 1500, 1)")
        val folder = File(app.host.app.filesDir, "db_backups").apply { mkdirs() }
        (1..7).forEach { File(folder, "backup-2025010$it-0900.db").writeText("old $it") }
        val driver = WorkManagerTestInitHelper.getTestDriver(app.host.app)!!
        driver.setPeriodDelayMet(work.id)
        assertEquals("today's backup and the six newest before it", 7, backups.size)
        assertTrue(backups.none { it.startsWith("backup-20250101") })
        // A second run on the same day leaves the count at 7, so no second backup is made.
        driver.setPeriodDelayMet(work.id)
        assertEquals(7, backups.size)
    }
}
