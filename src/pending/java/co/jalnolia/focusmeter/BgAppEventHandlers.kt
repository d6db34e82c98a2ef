/*
 * Forwards runner event callbacks to the controller. Notification updates go to its notification
 * method, and requests to start, stop or silence persistent alerts go to its persistent alert
 * service. No state is kept here, so each call reaches the controller as soon as it arrives.
 */
package co.jalnolia.focusmeter

import android.content.Context
import co.jalnolia.focusmeter.BgAppRunner.Runner
import co.jalnolia.focusmeter.notifications.NotificationPayload2

/**
 * Implements EventHandlers to manage notifications and persistent alert services.
 *
 * Acts as an adapter between BgAppRunner callbacks and the controller.
 */
internal class BgAppEventHandlers(private val controller: BgServiceController) : Runner.EventHandlers {
    override fun onNotificationUpdateV2(payload: NotificationPayload2, notificationType: Int, context: Context) {
        controller.updateNotificationCore2(payload, notificationType, context)
    }

    override fun onStartPersistentAlerts(sessionType: Int, intervalMs: Int, reminderTimes: Int) {
        controller.mPersistentAlertService.startAlerts(sessionType, intervalMs, reminderTimes)
    }

    /**
     * Because this is declared suspend, it can only be called from a coroutine, and stopAlerts
     * runs in that caller's context.
     */
    override suspend fun onStopPersistentAlerts() {
        controller.mPersistentAlertService.stopAlerts()
    }

    override fun onSilencePersistentAlerts() {
        controller.mPersistentAlertService.silenceAlerts()
    }
}
