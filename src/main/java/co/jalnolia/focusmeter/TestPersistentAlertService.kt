/*
 * Test double for PersistentAlertService that records calls to startAlerts and stopAlerts in
 * public flags and fields, instead of running the base behaviour. It passes 0 and false for the
 * superclass's last two constructor parameters.
 */
package co.jalnolia.focusmeter

import android.content.Context
import android.util.Log

class TestPersistentAlertService(
  context: Context,
  popupNotificationChannel: String,
  notificationChannel: String,
  notificationId: Int): PersistentAlertService(context, popupNotificationChannel, notificationChannel, notificationId, 0, false){

  var didStartAlerts = false
  var didStopAlerts = false

  /**
   * These stay null until startAlerts runs, and each call overwrites them, so only the latest
   * arguments are kept.
   */
  var calledWithSessionType: Int? = null
  var calledWithWorkDelayIntervalMs: Int? = null
  var calledWithReminderTimes: Int? = null

  override fun startAlerts(sessionType: Int, workDelayIntervalMs: Int,
                           reminderTimes: Int){
    this.didStartAlerts = true
    this.calledWithSessionType = sessionType
    this.calledWithWorkDelayIntervalMs = workDelayIntervalMs
    this.calledWithReminderTimes = reminderTimes
  }

  override suspend fun stopAlerts(){
    this.didStopAlerts = true
  }

  override fun debugLog(message: String){
    Log.i("TestPersistentAlertService", message)
  }
}
