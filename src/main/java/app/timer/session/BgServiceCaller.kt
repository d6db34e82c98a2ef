/*
 * Turns each BackgroundServiceCaller request into an Intent aimed at one of three receivers:
 * BgService for timer, notification, wake lock and DnD actions, BgEventEmitter broadcasts for UI
 * events and token results, and BgServiceStatusQuery broadcasts carrying a QueryAction name and a
 * JSON QueryPayload. Every BgService intent carries a TYPE extra naming the action, plus
 * action-specific extras. Most service intents go through dispatchIntent and
 * AppHelpers.startTimerService, while sendNotificationAction and startStopService call
 * startService directly and forceStopService stops the service outright. The shared debugMode flag
 * switches stopService to a direct test stop.
 */
package app.timer.session

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.session.AppHelpers
import co.jalnolia.focusmeter.BgAppNative.BgServiceStatusQuery
import co.jalnolia.focusmeter.BgEventEmitter
import co.jalnolia.focusmeter.BgService
import co.jalnolia.focusmeter.LoggerFactory
import org.json.JSONException
import org.json.JSONObject

class BgServiceCaller(var context: Context) : BackgroundServiceCaller {

    private val logger = LoggerFactory.createLogger("BgServiceCaller")

    companion object {
        // Shared by all instances; when true, stopService skips the status query broadcast and
        // sends testing-force-stop-service instead.
        var debugMode = false
    }

    fun log(str: String?) {
        // A null message throws here because of the non-null assertion.
        logger.info(str!!)
    }


    /**
     * Broadcasts the outcome for a request token to BgEventEmitter; the params extra is left out
     * entirely when params is null.
     */
    fun sendRequestTokenResult(requestToken: String, requestStatus: String, params: String?) {
        val broadcastIntent = Intent(context, BgEventEmitter::class.java)

        broadcastIntent.putExtra("EVENT", "REQUEST_TOKEN_RESULT")
        broadcastIntent.putExtra("REQUEST_TOKEN", requestToken)
        broadcastIntent.putExtra("REQUEST_STATUS", requestStatus)

        if (params != null) {
            broadcastIntent.putExtra("params", params)
        }

        context.sendBroadcast(broadcastIntent)
    }

    fun dispatchIntent(
        context: Context?,
        intent: Intent
    ) {
        // Uses the context argument, not the field; a null argument throws before anything is
        // started.
        AppHelpers.startTimerService(context!!, intent)
    }

    fun sendPersistentAlert(data: Bundle?) {
        val serviceIntent = Intent(context, BgService::class.java)
        serviceIntent.putExtra("TYPE", "persistent-alert-triggered")
        // All keys of data are merged into the intent, so a TYPE key in data replaces the one set
        // above; null data throws.
        serviceIntent.putExtras(data!!)

        dispatchIntent(context, serviceIntent)
    }

    fun sendNotificationAction(notificationAction: String) {
        val actionIntent = Intent(context, BgService::class.java)
        val data = Bundle()
        data.putString("TYPE", "notification-action")
        data.putString("ACTION_TYPE", notificationAction)
        actionIntent.putExtras(data)

        // Same extras as sendNotificationActionIntent, but started with plain startService rather
        // than through dispatchIntent.
        context.startService(actionIntent)
    }

    fun sendServiceIntent(type: String) {
        val serviceIntent = Intent(context, BgService::class.java)
        serviceIntent.putExtra("TYPE", type)

        dispatchIntent(context, serviceIntent)
    }

    fun sendNotificationActionIntent(notificationAction: String) {
        val serviceIntent = Intent(context, BgService::class.java)
        val data = Bundle()
        data.putString("TYPE", "notification-action")
        data.putString("ACTION_TYPE", notificationAction)
        serviceIntent.putExtras(data)

        dispatchIntent(context, serviceIntent)
    }

    fun startStopService(stopServiceType: String) {
        // Only these three stop types pass; any other value returns without sending anything.
        when (stopServiceType) {
            "clean-up-service", "close-service", "stop-service" -> {}
            else -> return
        }

        val serviceIntent = Intent(context, BgService::class.java)
        serviceIntent.putExtra("TYPE", stopServiceType)

        context.startService(serviceIntent)
    }

    override fun releaseWakelock() {
        sendServiceIntent("release-wakelock")
    }

    override fun requestWakelock() {
        sendServiceIntent("request-wakelock")
    }

    override fun startTick() {
        // Sends start-and-enable-tick, the same intent as startAndEnableTick.
        startAndEnableTick()
    }

    override fun sendUiUpdate() {
        val broadcastIntent = Intent(context, BgEventEmitter::class.java)
        // Carries only the EVENT extra UI_UPDATE; no other data travels with it.
        broadcastIntent.putExtra("EVENT", "UI_UPDATE")

        context.sendBroadcast(broadcastIntent)
    }

    override fun requestDisableDnd(mode: Int) {
        val intent = Intent(context, BgService::class.java)
        intent.putExtra("TYPE", "request-disable-dnd")
        // The mode is passed under the SESSION_TYPE key.
        intent.putExtra("SESSION_TYPE", mode)
        dispatchIntent(context, intent)
        log("request disable DnD")
    }

    override fun disableTick() {
        sendServiceIntent("disable-tick")
    }

    override fun enableTick() {
        sendServiceIntent("enable-tick")
    }

    override fun startAndEnableTick() {
        sendServiceIntent("start-and-enable-tick")
    }

    override fun setCallState(state: Int) {
        val serviceIntent = Intent(context, BgService::class.java)
        serviceIntent.putExtra("TYPE", "set-call-state")
        serviceIntent.putExtra("CALL_STATE", state)

        dispatchIntent(context, serviceIntent)
    }

    override fun hideNotification() {
        sendServiceIntent("hide-notification")
    }

    override fun handleFinalReminder() {
        sendNotificationActionIntent("ACTION_HANDLE_FINAL_REMINDER")
    }

    override fun stopService(stopServiceType: String) {
        if (debugMode) {
            val serviceIntent = Intent(context, BgService::class.java)
            serviceIntent.putExtra("TYPE", "testing-force-stop-service")

            dispatchIntent(context, serviceIntent)
            log("stop bg service (test mode).")
            return
        }

        log("stop service type: $stopServiceType")
        // Stopping normally goes through a status query broadcast, e.g. stopBgService sends
        // QueryAction StopBgService with payload {"serviceType":"stop-service"}.
        val queryIntent = Intent(context, BgServiceStatusQuery::class.java)
        queryIntent.putExtra("QueryAction", "StopBgService")

        val queryPayload = JSONObject()

        try {
            queryPayload.put("serviceType", stopServiceType)
        } catch (e: JSONException) {
            // A JSON error is only printed; the broadcast still goes out, possibly with an empty
            // payload.
            e.printStackTrace()
        }

        queryIntent.putExtra("QueryPayload", queryPayload.toString())

        context.sendBroadcast(queryIntent)
    }

    override fun stopBgService() {
        stopService("stop-service")
    }

    override fun sendUpdate(
        title: String,
        bodyMessage: String,
        notificationId: Int,
        iconColor: String,
        notificationActions: String
    ) {
        val serviceIntent = Intent(context, BgService::class.java)
        serviceIntent.putExtra("TYPE", "update")
        serviceIntent.putExtra("TITLE", title)
        serviceIntent.putExtra("BODY", bodyMessage)
        // The notificationId argument travels under the NOTIFICATION_TYPE key.
        serviceIntent.putExtra("NOTIFICATION_TYPE", notificationId)
        serviceIntent.putExtra("ICON_COLOR", iconColor)
        serviceIntent.putExtra("NOTIFICATION_ACTIONS", notificationActions)

        dispatchIntent(context, serviceIntent)
    }

    override fun showCustomNotification() {
        val serviceIntent = Intent(context, BgService::class.java)
        serviceIntent.putExtra("TYPE", "show-custom-notification")

        dispatchIntent(context, serviceIntent)
    }

    override fun sendTimePatchAction(payloadString: String, requestToken: String) {
        val serviceIntent = Intent(context, BgService::class.java)
        serviceIntent.putExtra("TYPE", "time-patch-action")
        serviceIntent.putExtra("PAYLOAD", payloadString)
        serviceIntent.putExtra("REQUEST_TOKEN", requestToken)

        dispatchIntent(context, serviceIntent)
    }

    override fun handleNotificationAction(notificationAction: String) {
        sendNotificationActionIntent(notificationAction)
    }

    override fun requestNotificationAction(notificationAction: String?) {
        val queryIntent = Intent(context, BgServiceStatusQuery::class.java)
        queryIntent.putExtra("QueryAction", "RequestNotificationAction")

        val queryPayload = JSONObject()

        try {
            // With org.json, putting a null value removes the key, so a null action sends the
            // payload {}.
            queryPayload.put("notificationAction", notificationAction)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        queryIntent.putExtra("QueryPayload", queryPayload.toString())
        context.sendBroadcast(queryIntent)
    }

    override fun requestEnableDnd() {
        sendServiceIntent("request-enable-dnd")
    }

    override fun setNotificationFix(mode: Int) {
        val serviceIntent = Intent(context, BgService::class.java)
        serviceIntent.putExtra("TYPE", "set-notification-fix")
        // The mode travels under the generic VALUE key, which reportEvent also uses for its
        // string.
        serviceIntent.putExtra("VALUE", mode)

        dispatchIntent(context, serviceIntent)
    }

    override fun requestScreenWake() {
        sendServiceIntent("request-screen-wake")
    }

    override fun requestUpdateCompletedNotification() {
        sendServiceIntent("request-update-completed-notification")
    }

    override fun requestUpdate() {
        sendServiceIntent("request-update")
    }

    override fun reportEvent(value: String) {
        val serviceIntent = Intent(context, BgService::class.java)
        serviceIntent.putExtra("TYPE", "report-event")
        serviceIntent.putExtra("VALUE", value)

        dispatchIntent(context, serviceIntent)
    }

    override fun crash() {
        sendServiceIntent("CRASH")
    }

    override fun forceStopService() {
        val serviceIntent = Intent(context, BgService::class.java)
        // Unlike the other stop paths, no TYPE extra or query broadcast is involved; the service
        // is stopped directly.
        this.context.stopService(serviceIntent)
        log("force stop bg service")
    }

    override fun cleanUpService() {
        // Goes through the same status query as stopBgService, with serviceType clean-up-service.
        stopService("clean-up-service")
    }
}
