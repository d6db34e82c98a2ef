package co.jalnolia.focusmeter

import android.os.Bundle
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import co.jalnolia.focusmeter.localbackup.BackupWorker
import com.facebook.react.ReactActivity
import java.util.concurrent.TimeUnit

/**
 * The app's screen: React Native shows the JS app in it. It receives the focusmeter:// links
 * (timer screen, widget configuration) and can show itself over the lock screen. When it starts, it
 * schedules the daily local backup.
 */
class MainActivity : ReactActivity() {
    override fun getMainComponentName() = "focusmeter"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The daily local backup; a backup already scheduled keeps its day.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "local-backup", ExistingPeriodicWorkPolicy.KEEP, PeriodicWorkRequestBuilder<BackupWorker>(1, TimeUnit.DAYS).build()
        )
    }

    override fun onResume() {
        super.onResume()
        BgService.setAppForeground(true)
    }

    override fun onPause() {
        BgService.setAppForeground(false)
        super.onPause()
    }

    fun enableDisplayOnLockScreen() {
        setShowWhenLocked(true)
        setTurnScreenOn(true)
    }

    fun disableDisplayOnLockScreen() {
        setShowWhenLocked(false)
        setTurnScreenOn(false)
    }
}
