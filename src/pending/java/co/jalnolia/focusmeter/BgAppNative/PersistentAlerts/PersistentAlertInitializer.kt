package co.jalnolia.focusmeter.BgAppNative.PersistentAlerts

import android.content.Context
import android.os.Bundle
import androidx.work.Data
import co.jalnolia.focusmeter.BgAppNative.RNAsyncStorage
import co.jalnolia.focusmeter.BgAppNative.Services.BgServiceCaller
import co.jalnolia.focusmeter.BgAppNative.Services.IBgServiceCaller
import co.jalnolia.focusmeter.PersistentAlertStorage

class PersistentAlertInitializer {

  companion object{
    /**
     * Copies WorkManager Data into a Bundle so handleTrigger can take input from a worker or any
     * other Bundle source. Missing keys fall back to defaults: sessionType 1, flags false,
     * popupNotificationId 0, instanceId -1.
     */
    fun convertToBundle(inputData: Data): Bundle {
      val outputBundle = Bundle()
      val sessionTypeFlag = inputData.getInt("sessionType", 1)
      val requestPlayAlertFlag = inputData.getBoolean("requestPlayAlert", false)
      val isLastItemFlag = inputData.getBoolean("isLastItem", false)
      // notificationChannel has no default. If it is absent, this line throws
      // NullPointerException.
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

    /**
     * Wires the concrete caller, storage and action handler into the worker handler, then runs one
     * work step synchronously.
     */
    fun handleTrigger(context: Context, bundle: Bundle){
      val bgServiceCallerInterface = BgServiceCaller(context)
      val alertHandler = PersistentAlertActionHandler()
      val storageInterface = PersistentAlertStorage(
        RNAsyncStorage.getInstance(context))
      val handler = PersistentAlertWorkerHandler(
        bgServiceCallerInterface as IBgServiceCaller, storageInterface, alertHandler as IPersistentAlertActionHandler)
      handler.doWork(context, bundle)
    }
  }

}
