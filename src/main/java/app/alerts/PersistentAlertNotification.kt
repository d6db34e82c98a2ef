/*
 * Shows the persistent alert notification and starts its vibration and ringtone, acting as the
 * AlertActions used by PersistentAlertTrigger. The constructor picks one NotificationBuilder by
 * notificationVersion and configures it once. displayNotification then refills that same builder
 * on every call and posts it under the fixed notificationId, so each alert replaces the previous
 * one. Version 1 fills fields through buildNotification, and version 2 delegates to
 * CompletedSystemNotification.updateContent. With bringForeground set, the post also carries a
 * content intent to the timer screen, takes a wake lock and sends a navigate broadcast.
 */
package app.alerts

import app.session.AppHelpers
import app.session.RingtoneTimepointStore
import app.session.TimerNotifications
import app.session.VibrationAction
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import co.jalnolia.focusmeter.BackgroundService
import co.jalnolia.focusmeter.LoggerFactory
import co.jalnolia.focusmeter.MainActivity
import co.jalnolia.focusmeter.NotificationTransformer
import co.jalnolia.focusmeter.TimepointActions
import org.json.JSONArray
import notification.CompletedSystemNotification
import notification.NotificationBase
import notification.NotificationBuilder

class PersistentAlertNotification(
    context: Context,
    private val notificationChannel: String,
    private val notificationId: Int,
    private val notificationVersion: Int,
    private val bringForeground: Boolean
): AlertActions {

    private val logger = LoggerFactory.createLogger("PersistentAlertActions")
    /**
     * Shared across calls, so settings from an earlier displayNotification stay in place unless
     * they are overwritten.
     */
    private lateinit var notificationBuilder: NotificationBuilder

    init {
        // notificationVersion must be 1 or 2; any other value leaves the builder unset, and the
        // configure call below throws.
        when {
            notificationVersion == 1 -> {
                this.notificationBuilder = NotificationBase()
            }
            notificationVersion == 2 -> {
                this.notificationBuilder = CompletedSystemNotification()
            }

        }
        this.notificationBuilder.configure(context, notificationChannel, null, true)
    }

    override suspend fun startReminderAlert(
        context: Context,
        sessionType: Int,
        currentSession: Int,
        frontStopAt: Double,
        backStopAt: Double,
        keepEmitting: Boolean
    ) {
        // This method vibrates; startSilentReminder is the one that plays the ringtone.
        val timepointActions = VibrationAction(context)
        TimepointActions.vibrateForCondition(
            context,
            timepointActions,
            sessionType,
            currentSession,
            frontStopAt,
            backStopAt,
            true
        )
    }

    override suspend fun startSilentReminder(
        context: Context,
        sessionType: Int,
        currentSession: Int,
        frontStopAt: Double,
        backStopAt: Double,
        keepEmitting: Boolean
    ) {
        val timepointActions = RingtoneTimepointStore(context)
        TimepointActions.playRingtoneForCondition(
            context,
            timepointActions,
            sessionType,
            currentSession,
            frontStopAt,
            backStopAt,
            true
        )
    }

    override fun displayNotification(
        context: Context,
        sessionType: Int,
        title: String,
        message: String,
        notificationTransformer: NotificationTransformer,
        allowCancel: Boolean,
        allowSnooze: Boolean
    ) {
        logger.info("display notification, notification version: $notificationVersion, bring foreground: $bringForeground")
        if (notificationVersion == 1) {
            buildNotification(
                context,
                sessionType,
                title,
                message,
                notificationTransformer,
                allowCancel,
                allowSnooze
            )
            // The content intent is set before build so the posted notification opens the timer
            // screen; the wake lock and broadcast both run before the post.
            if (bringForeground) {
                notificationBuilder.setContentIntent(createContentIntent(context))
                AppHelpers.acquireWakeLock(
                    context,
                    BackgroundService.getFullWakeLockTag()
                )
                AppHelpers.sendNavigateTimerBroadcast(context)
            }
            val notificationHelper = NotificationManagerCompat.from(context)
            notificationHelper.notify(notificationId, notificationBuilder.build())
        } else if (notificationVersion == 2) {
            // The cast holds because init installs a CompletedSystemNotification whenever the
            // version is 2.
            val completedSystemNotification = notificationBuilder as CompletedSystemNotification
            completedSystemNotification.setWhen(System.currentTimeMillis())
            completedSystemNotification.updateContent(
                context,
                sessionType,
                title,
                message,
                allowCancel,
                allowSnooze
            )
            if (bringForeground) {
                notificationBuilder.setContentIntent(createContentIntent(context))
                AppHelpers.acquireWakeLock(
                    context,
                    BackgroundService.getFullWakeLockTag()
                )
                AppHelpers.sendNavigateTimerBroadcast(context)
            }
            val notificationHelper = NotificationManagerCompat.from(context)
            notificationHelper.notify(notificationId, notificationBuilder.build())
        }
    }

    fun createContentIntent(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already at the top of the stack instead
        // of stacking a new one, and delivers this intent to it.
        intent.setFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
        intent.putExtra("FROM_ALERT_FULL_SCREEN_INTENT", true)
        intent.data = Uri.parse("focusmeter://android_app/timer-screen")

        // With the fixed request code 2 and FLAG_UPDATE_CURRENT, a repeat call reuses the matching
        // PendingIntent and replaces its extras rather than creating a new one.
        return PendingIntent.getActivity(
            context,
            2,
            intent,
            AppHelpers.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)
        )
    }

    fun buildNotification(
        context: Context,
        sessionType: Int,
        title: String,
        message: String,
        notificationTransformer: NotificationTransformer,
        allowCancel: Boolean,
        allowSnooze: Boolean
    ) {
        notificationBuilder.setTitle(title)
        notificationBuilder.setContentText(message)
        notificationBuilder.setWhen(System.currentTimeMillis())
        // Color is applied only on API 26 and above; earlier devices get no color from this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setColor(
                TimerNotifications.colorForKey(
                    TimerNotifications.colorKeyForState(sessionType)
                )
            )
        }

        // Example from PersistentAlertTrigger: a last reminder with sound gets only SILENCE, a
        // non-last one with sound gets STOP and SILENCE, and a last silent one gets no actions.
        val actions = JSONArray()
        if (allowSnooze) {
            TimerNotifications.addAction(actions, "STOP", "ACTION_STOP_REMINDER")
        }
        if (allowCancel) {
            TimerNotifications.addAction(actions, "SILENCE", "ACTION_SILENCE_REMINDER")
        }
        TimerNotifications.applyActions(context, actions, notificationTransformer, notificationBuilder)
        // The ongoing flag and alarm category are set on every version-1 build, together with a
        // full-screen intent that fires the silence-cancel action.
        notificationBuilder.setOngoing(true)
        notificationBuilder.setFullScreenIntent(
            TimerNotifications.createActionIntent(context, "ACTION_SILENCE_REMINDER_CANCEL")
        )
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_ALARM)
    }

    companion object {

    }
}
