/*
 * Filters alert requests that arrive as Bundle extras and forwards the accepted ones to
 * PersistentAlertTrigger. PersistentAlertStore holds the deduplication state: a one-time flag for
 * instance 0 and the last accepted instance index. Both are written before the trigger runs, so a
 * request still counts as fired even if the trigger then fails.
 */
package app.alerts

import android.content.Context
import android.os.Bundle
import co.jalnolia.focusmeter.PersistentAlertStore

class PersistentAlertHandler(
    private val persistentAlertsState: PersistentAlertStore,
    private val triggerAction: PersistentAlertTrigger
) {
    suspend fun handleAlertRequest(context: Context, extras: Bundle) {
        val sessionType = extras.getInt("sessionType", 1)
        val isLastItem = extras.getBoolean("isLastItem", false)
        val shouldRequestAlertTone = extras.getBoolean("requestPlayAlert", false)
        val instanceIndex = extras.getInt("instanceId", -1)

        // A missing instanceId reads as -1, so the request is dropped.
        if (instanceIndex < 0) {
            return
        }
        val currentInstance = persistentAlertsState.readCurrentIndex()
        val hasTriggerRanOnce = persistentAlertsState.readPreIntervalTriggered()
        // Instance 0 fires only once; later instances fire only when newer than the stored one
        val shouldTrigger = if (instanceIndex == 0 && hasTriggerRanOnce == 0) {
            persistentAlertsState.writePreIntervalTriggered(1)
            true
        } else if (currentInstance >= instanceIndex) {
            false
        } else {
            persistentAlertsState.writeCurrentIndex(instanceIndex)
            true
        }

        if (shouldTrigger) {
            triggerAction.trigger(context, sessionType, isLastItem, shouldRequestAlertTone)
        }
    }
}
