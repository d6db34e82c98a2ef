package co.jalnolia.focusmeter

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import kotlinx.coroutines.runBlocking

/**
 * The Android service that hosts the background timer: each start command goes to
 * BackgroundService's command queue, and BackgroundService drives the service through
 * ServiceDelegate.
 */
class BgService : Service(), ServiceDelegate {
    private lateinit var controller: BackgroundService

    override fun onCreate() {
        super.onCreate()
        controller = BackgroundService(this, this)
        controller.prepare()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        controller.startForegroundImmediately()
        controller.enqueueCommand(intent)
        return START_STICKY
    }

    // AppHelpers.startTimerService binds before it starts the service.
    override fun onBind(intent: Intent?): IBinder = Binder()

    override fun onDestroy() {
        runBlocking { controller.destroy() }
        super.onDestroy()
    }

    override fun getServicePackageName(): String = packageName

    override fun callServiceMethodStartForeground(notificationId: Int, notification: Notification) {
        startForeground(notificationId, notification)
    }

    override fun callServiceMethodStopForeground(removeNotification: Boolean) {
        stopForeground(if (removeNotification) STOP_FOREGROUND_REMOVE else STOP_FOREGROUND_DETACH)
    }

    override fun callServiceMethodStopSelf() {
        stopSelf()
    }

    companion object {
        private var running = false

        val isRunning: Boolean
            get() = running

        fun setRunning(value: Boolean) {
            running = value
        }
    }
}
