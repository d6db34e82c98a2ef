/*
 * Carries out one accepted persistent alert: optional sound and vibration, then the notification
 * through AlertActions, then follow-up calls to the background service and an analytics event. The
 * notification text depends on whether this is the last reminder.
 */
package app.alerts

import app.session.TimerNotifications
import app.timer.session.AnalyticsLogger
import app.timer.session.BackgroundServiceCaller
import android.content.Context
import co.jalnolia.focusmeter.NotificationTransformer

class PersistentAlertTrigger(
    private val bgServiceCaller: BackgroundServiceCaller,
    private val alertActions: AlertActions
) {
    suspend fun trigger(context: Context, sessionType: Int, isEmittedLast: Boolean, requestPlayAlert: Boolean) {
        // Sound starts before vibration; both always get session 1, zero stop points and true,
        // whatever the session type.
        if (requestPlayAlert) {
            alertActions.startSilentReminder(context, sessionType, 1, 0.0, 0.0, true)
            alertActions.startReminderAlert(context, sessionType, 1, 0.0, 0.0, true)
        }
        val stateLabel = TimerNotifications.stateLabel(sessionType)
        val notificationTransformer = NotificationTransformer()
        val title = notificationTransformer.parseTitle("$stateLabel timer completed")
        val allowSnooze = !isEmittedLast
        val message = notificationTransformer.parseMessage(
            if (isEmittedLast) "This is the last reminder." else "Reminder alerts until action is taken."
        )
        // requestPlayAlert is passed as allowCancel, so the SILENCE action appears only when sound
        // was requested; the last reminder loses STOP.
        alertActions.displayNotification(
            context,
            sessionType,
            title,
            message,
            notificationTransformer,
            requestPlayAlert,
            allowSnooze
        )
        bgServiceCaller.requestUpdateCompletedNotification()
        // The final reminder gets an extra call on top of the regular one
        if (isEmittedLast) {
            bgServiceCaller.handleFinalReminder()
        }
        // Logged on every trigger, including the last one.
        AnalyticsLogger(context).logPersistentAlertRing()
    }
}
