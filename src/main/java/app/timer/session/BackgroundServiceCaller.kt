/*
 * Gathers into one interface the commands that other parts send to the background service and the
 * events passed on to JS. These cover wake locks, ticking, Do Not Disturb, notifications, screen
 * wake and stopping. How each command is delivered is left to the implementation, and the
 * interface sets no order of calls.
 */
package app.timer.session

/**
 * The commands that the app's parts send to the background service, and the events they send to JS.
 */
interface BackgroundServiceCaller {
    fun releaseWakelock()
    fun requestWakelock()
    fun startTick()
    fun sendUiUpdate()
    fun requestDisableDnd(mode: Int)
    fun disableTick()
    fun enableTick()
    fun startAndEnableTick()
    fun setCallState(state: Int)
    fun hideNotification()
    fun handleFinalReminder()
    fun stopService(stopServiceType: String)
    fun stopBgService()
    fun sendUpdate(title: String, bodyMessage: String, notificationId: Int, iconColor: String, notificationActions: String)
    fun showCustomNotification()
    fun sendTimePatchAction(payloadString: String, requestToken: String)
    fun handleNotificationAction(notificationAction: String)
    /**
     * The action is nullable here but required in handleNotificationAction.
     */
    fun requestNotificationAction(notificationAction: String?)
    fun requestEnableDnd()
    fun setNotificationFix(mode: Int)
    fun requestScreenWake()
    fun requestUpdateCompletedNotification()
    fun requestUpdate()
    fun reportEvent(value: String)
    fun crash()
    fun forceStopService()
    fun cleanUpService()
}
