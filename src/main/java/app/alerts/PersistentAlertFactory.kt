/*
 * Creates the two objects the persistent alert path needs: a PersistentAlertService built from two
 * channel ids, a notification id, a version and a foreground flag, and a PersistentAlertHandler
 * bound to a store and a trigger.
 */
package app.alerts

import android.content.Context
import co.jalnolia.focusmeter.PersistentAlertService
import co.jalnolia.focusmeter.PersistentAlertStore

open class PersistentAlertFactory {
    /**
     * Open so a subclass can supply a different service; the base version forwards every argument
     * unchanged and in order.
     */
    open fun createNotificationBuilder(
        context: Context,
        popupChannelId: String,
        normalChannelId: String,
        popupNotificationId: Int,
        notificationVersion: Int,
        bringForeground: Boolean
    ): PersistentAlertService {
        return PersistentAlertService(
            context,
            popupChannelId,
            normalChannelId,
            popupNotificationId,
            notificationVersion,
            bringForeground
        )
    }

    fun createAlertHandler(
        persistentAlertsState: PersistentAlertStore,
        persistentAlertTriggerAction: PersistentAlertTrigger
    ): PersistentAlertHandler {
        return PersistentAlertHandler(
            persistentAlertsState,
            persistentAlertTriggerAction
        )
    }
}
