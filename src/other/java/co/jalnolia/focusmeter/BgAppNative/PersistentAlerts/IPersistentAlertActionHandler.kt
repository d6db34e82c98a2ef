/*
 * Declares the three actions a persistent alert can trigger: showing a notification, playing a
 * ringtone and starting vibration. Callers can depend on this interface, so any implementation can
 * be substituted for the concrete handler.
 */
package co.jalnolia.focusmeter.BgAppNative.PersistentAlerts

import android.content.Context
import co.jalnolia.focusmeter.NotificationTransformer

interface IPersistentAlertActionHandler {
  fun displayNotification(
    context: Context,
    sessionType: Int,
    popupChannelId: String,
    notificationId: Int,
    title: String,
    message: String,
    notificationTransformer: NotificationTransformer,
    showSilenceButton: Boolean,
    showStopButton: Boolean
  )
  fun playRingtoneForCondition(
    context: Context,
    sessionType: Int,
    referenceType: Int,
    timepoint: Double,
    timePerc: Double,
    isPersistentAlert: Boolean
  )
  fun startVibrationForCondition(
    context: Context,
    sessionType: Int,
    referenceType: Int,
    timepoint: Double,
    timePerc: Double,
    isPersistentAlert: Boolean
  )
}
