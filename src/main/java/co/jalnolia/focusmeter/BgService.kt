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
        controller.setAppForegroundState(appForeground)
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        controller.startForegroundImmediately()
        controller.enqueueCommand(intent)
        return START_STICKY
    }

    // AppHelpers.startTimerService binds before it starts the service.
    override fun onBind(intent: Intent?): IBinder = Binder()

    override fun onDestroy() {
        instance = null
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
        private var instance: BgService? = null
        private var appForeground = false

        /** MainActivity reports whether the app is in front; the runner hides the floating timer then. */
        fun setAppForeground(foreground: Boolean) {
            appForeground = foreground
            instance?.controller?.setAppForegroundState(foreground)
        }

        val isRunning: Boolean
            get() = running

        fun setRunning(value: Boolean) {
            running = value
        }
    }
}
