/*
 * Turns WorkManager input Data into an Android Bundle carrying the same six keys under identical
 * names. The single companion converter reads each value with a fallback and writes it back
 * unchanged, so the Bundle mirrors the Data one key at a time.
 */
package co.jalnolia.focusmeter.BgAppNative.PersistentAlerts

import android.os.Bundle
import androidx.work.Data

class PersistentAlertInitializer {

  companion object{
    /**
     * Copies WorkManager Data into the Bundle that the service's persistent-alert-triggered command
     * takes. Missing keys fall back to defaults: sessionType 1, flags false,
     * popupNotificationId 0, instanceId -1.
     */
    fun convertToBundle(inputData: Data): Bundle {
      val outputBundle = Bundle()
      val sessionTypeFlag = inputData.getInt("sessionType", 1)
      val requestPlayAlertFlag = inputData.getBoolean("requestPlayAlert", false)
      val isLastItemFlag = inputData.getBoolean("isLastItem", false)
      // This key has no fallback, so `!!` throws a NullPointerException when the Data lacks it.
      val notificationChannel = inputData.getString("notificationChannel")!!
      val popupNotificationId = inputData.getInt("popupNotificationId", 0)
      val instanceId = inputData.getInt("instanceId", -1)
      outputBundle.putInt("sessionType", sessionTypeFlag)
      outputBundle.putBoolean("requestPlayAlert", requestPlayAlertFlag)
      outputBundle.putBoolean("isLastItem", isLastItemFlag)
      outputBundle.putString("notificationChannel", notificationChannel)
      outputBundle.putInt("popupNotificationId", popupNotificationId)
      outputBundle.putInt("instanceId", instanceId)
      return outputBundle
    }
  }

}
