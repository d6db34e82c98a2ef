/*
 * Declares a reminder's steps: a sounding alert and a silent one, both suspending and given the
 * session and its frontStopAt and backStopAt times, and a notification whose cancel and snooze
 * actions can each be turned off.
 */
package app.alerts

import android.content.Context
import co.jalnolia.focusmeter.NotificationTransformer

/**
 * What one persistent reminder does: vibrate, play its ringtone, and show its notification.
 */
interface AlertActions {
    suspend fun startReminderAlert(context: Context, sessionType: Int, currentSession: Int, frontStopAt: Double, backStopAt: Double, keepEmitting: Boolean)

    suspend fun startSilentReminder(context: Context, sessionType: Int, currentSession: Int, frontStopAt: Double, backStopAt: Double, keepEmitting: Boolean)

    fun displayNotification(
        context: Context,
        sessionType: Int,
        title: String,
        message: String,
        notificationTransformer: NotificationTransformer,
        allowCancel: Boolean,
        allowSnooze: Boolean
    )
}
