/*
 * Implements the alert actions by delegating to existing static helpers and keeps no state between
 * calls. The notification request goes straight to PersistentAlertService.displayNotification.
 * Ringtone and vibration requests first build a service from the context, then pass it to
 * TimepointActions along with the condition arguments.
 */
package co.jalnolia.focusmeter.BgAppNative.PersistentAlerts

import android.content.Context
import co.jalnolia.focusmeter.BgAppNative.RingtoneManagerService
import co.jalnolia.focusmeter.BgAppNative.VibrationManagerService
import co.jalnolia.focusmeter.NotificationTransformer
import co.jalnolia.focusmeter.PersistentAlertService
import co.jalnolia.focusmeter.TimepointActions

class PersistentAlertActionHandler: IPersistentAlertActionHandler{
  override fun displayNotification(
    context: Context,
    sessionType: Int,
    popupChannelId: String,
    notificationId: Int,
    title: String,
    message: String,
    notificationTransformer: NotificationTransformer,
    showSilenceButton: Boolean,
    showStopButton: Boolean) =
      PersistentAlertService.displayNotification(context, sessionType,
        popupChannelId, notificationId, title, message,
        notificationTransformer, showSilenceButton, showStopButton)

  override fun playRingtoneForCondition(
    context: Context,
    sessionType: Int,
    referenceType: Int,
    timepoint: Double,
    timePerc: Double,
    isPersistentAlert: Boolean) {
    // A new RingtoneManagerService is built on every call, so no player object is shared between
    // separate alerts.
    val ringtoneManagerService = RingtoneManagerService(context)
    TimepointActions.playRingtoneForCondition(context, ringtoneManagerService,
      sessionType, referenceType, timepoint, timePerc,
      true
    )
  }

  override fun startVibrationForCondition(
    context: Context,
    sessionType: Int,
    referenceType: Int,
    timepoint: Double,
    timePerc: Double,
    isPersistentAlert: Boolean) {
    // As with the ringtone path, each call gets its own VibrationManagerService built from the
    // given context.
    val vibrationManagerService = VibrationManagerService(context)
    TimepointActions.startVibrationForCondition(context, vibrationManagerService,
      sessionType, referenceType, timepoint, timePerc,
      true
    )
  }
}
