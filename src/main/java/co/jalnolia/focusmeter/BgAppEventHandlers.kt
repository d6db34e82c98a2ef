/*
 * Forwards runner event callbacks to the controller. Notification updates go to its notification
 * method, and requests to start, stop or silence persistent alerts go to its persistent alert
 * service. No state is kept here, so each call reaches the controller as soon as it arrives.
 */
package co.jalnolia.focusmeter

import android.content.Context
import app.focus.session.BgApp
import notification.Payload

/**
 * Implements EventHandlers to manage notifications and persistent alert services.
 *
 * Acts as an adapter between BgAppRunner callbacks and the controller.
 */
internal class BgAppEventHandlers(private val controller: BackgroundService) : BgApp.AlarmScheduler {
    override fun onNotificationUpdateV2(payload: Payload, notificationType: Int, context: Context) {
        controller.showPayloadNotification(payload, notificationType, context)
    }

    override fun onStartPersistentAlerts(sessionType: Int, intervalMs: Int, reminderTimes: Int) {
        controller.persistentAlertService.startAlerts(sessionType, intervalMs, reminderTimes)
    }

    /**
     * Because this is declared suspend, it can only be called from a coroutine, and stopAlerts
     * runs in that caller's context.
     */
    override suspend fun onStopPersistentAlerts() {
        controller.persistentAlertService.stopAlerts()
    }

    override fun onSilencePersistentAlerts() {
        controller.persistentAlertService.silenceAlerts()
    }
}
