/*
 * Collects Android helpers for the session code: launching the timer service, PendingIntent flags,
 * UTC timestamps, logging, a navigation broadcast, a foreground check and a screen wake lock. The
 * shared mutable useBoundService switch decides whether startTimerService binds before its
 * foreground start.
 */
package app.session

import android.app.ActivityManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import co.jalnolia.focusmeter.BgEventEmitter
import co.jalnolia.focusmeter.LoggerFactory
import common.FeatureFlags
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object AppHelpers {
    /**
     * When false, the foreground path skips binding and calls startForegroundService directly.
     */
    var useBoundService = true
    val logger = LoggerFactory.createLogger("Helpers")

    /**
     * Adds FLAG_IMMUTABLE and keeps the other bits; applying it twice changes nothing.
     */
    fun withImmutableFlag(flags: Int): Int = flags or PendingIntent.FLAG_IMMUTABLE

    fun startTimerService(
        context: Context,
        serviceIntent: Intent,
    ) {
        // Below API 26, or when the feature flag is off, a plain startService is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && FeatureFlags.startsInForeground()) {
            if (useBoundService) {
                context.bindService(
                    serviceIntent,
                    object : ServiceConnection {
                        override fun onServiceConnected(
                            name: ComponentName,
                            service: IBinder,
                        ) {
                            logMessage("Service connected")
                            try {
                                // Starting the service while it is still bound means the unbind
                                // below does not stop it; a failure here is only logged.
                                context.startForegroundService(serviceIntent)
                            } catch (ex: Exception) {
                                logMessage("Failed to start service as foreground service")
                            }
                            context.unbindService(this)
                        }

                        override fun onServiceDisconnected(name: ComponentName) {
                            logMessage("Service disconnected")
                        }
                    },
                    Context.BIND_AUTO_CREATE,
                )
            } else {
                context.startForegroundService(serviceIntent)
            }
        } else {
            context.startService(serviceIntent)
        }
    }

    fun formatUtcIso(date: Date): String {
        // A fresh formatter per call keeps SimpleDateFormat's mutable state unshared between
        // threads.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(date)
    }

    fun logMessage(message: String) {
        logger.info(message)
    }

    fun sendNavigateTimerBroadcast(context: Context) {
        // The explicit component means only BgEventEmitter receives this broadcast.
        val intent = Intent(context, BgEventEmitter::class.java)
        intent.putExtra("EVENT", "NAVIGATE_TIMER_SCREEN")
        context.sendBroadcast(intent)
    }

    fun isAppInForeground(context: Context): Boolean {
        val packageName = context.packageName
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null or empty process list counts as not foreground.
        val processes = activityManager.runningAppProcesses ?: return false
        if (processes.isEmpty()) return false
        for (process in processes) {
            // Smaller importance values rank higher, so foreground or above qualifies, and only
            // the process named exactly like the package is checked.
            if (process.processName == packageName &&
                process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            ) {
                return true
            }
        }
        return false
    }

    fun nowMillis(): Long = Date().time

    fun acquireWakeLock(
        context: Context,
        wakeLockTag: String,
        timeoutMillis: Long = 3000L,
    ) {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val lock =
            powerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK
                    or PowerManager.ACQUIRE_CAUSES_WAKEUP,
                wakeLockTag,
            )
        // No reference to the lock is kept, so only the timeout, 3000 ms by default, releases it.
        lock.acquire(timeoutMillis)
    }
}
