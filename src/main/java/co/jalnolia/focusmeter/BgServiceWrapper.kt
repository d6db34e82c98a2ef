/*
 * Exposes native Android features to React Native JavaScript as the BgServiceWrapper module. Most
 * bridge methods forward to a BackgroundServiceCaller built once from the application context. The
 * rest act directly on shortcuts, Do Not Disturb access, lock-screen display, alarms, widgets and
 * a debug zip archive. Results go back either by resolving the passed Promise or, for pushed
 * events, through emitEventDirect and the device event emitter. The init block stores the newest
 * module in a companion field so native code outside the bridge can reach emitEventDirect through
 * getInstance.
 */
package co.jalnolia.focusmeter

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import app.session.AppHelpers
import app.timer.session.BackgroundServiceCaller
import app.timer.session.BgServiceCaller
import app.timer.session.DatabaseManager
import co.jalnolia.focusmeter.widget.WidgetHelper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class BgServiceWrapper(reactContext: ReactApplicationContext) :
        ReactContextBaseJavaModule(reactContext) {

    private val logger = LoggerFactory.createLogger(TAG)
    /**
     * Target of most bridge calls, built in init from the application context rather than the
     * React context.
     */
    private val mCaller: BackgroundServiceCaller

    companion object {
        /**
         * Newest module constructed; each construction overwrites it, and it stays null until the
         * first module exists, so getInstance callers must handle null.
         */
        private var instance: BgServiceWrapper? = null

        fun getInstance(): BgServiceWrapper? {
            return instance
        }

        const val TAG = "BgServiceWrapper"
    }

    init {
        mCaller = BgServiceCaller(reactContext.applicationContext)
        instance = this
    }

    /**
     * Builds a launcher shortcut whose intent opens a deep link with scheme focusmeter, authority
     * android_app and query request=request_start_timer. For example flowId 7 adds flowId=7 to the
     * query, and a null flowId leaves that parameter out.
     */
    private fun createShortcut(shortTitle: String, longTitle: String, flowId: Int?, shortcutId: String) : ShortcutInfoCompat {
        val intentUriData = "request_start_timer"
        var builder = Uri.Builder()
            .scheme("focusmeter")
            .authority("android_app")
            .appendQueryParameter("request", intentUriData)

        if (flowId !== null) {
            builder = builder.appendQueryParameter("flowId", flowId.toString())
        }

        val intent = Intent(Intent.ACTION_VIEW, builder.build())


        return ShortcutInfoCompat.Builder(reactApplicationContext, shortcutId)
            .setShortLabel(shortTitle)
            .setLongLabel(longTitle)
            .setIcon(IconCompat.createWithResource(reactApplicationContext, R.drawable.ic_shortcut))
            .setIntent(intent)
            .build()
    }

    private fun debugLog(message: String) {
        logger.info(message)
    }

    /**
     * Sends an event to JavaScript with a map holding only the non-null values among params,
     * requestToken and requestStatus, so listeners must treat each key as optional. The params
     * string is passed through as text, not parsed; with all three null, as in emitUiUpdate, the
     * map is empty.
     */
    fun emitEventDirect(event: String, jsonObjectString: String?, requestToken: String? = null, requestStatus: String? = null) {
        val writableMap: WritableMap = Arguments.createMap()
        if (jsonObjectString !== null) {
            writableMap.putString("params", jsonObjectString)
        }
        if (requestToken !== null) {
            writableMap.putString("requestToken", requestToken)
        }

        if (requestStatus !== null) {
            writableMap.putString("requestStatus", requestStatus);
        }

        val emitter = reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        emitter.emit(event, writableMap);
        logger.info("Emit event: $event, $jsonObjectString")
    }

    /**
     * Has an empty body, so the emptyLog calls in the bridge methods produce no output, while
     * debugLog and logger write real entries.
     */
    private fun emptyLog(message: String) {}

    /**
     * Name JavaScript uses to look this module up among the native modules; changing it breaks
     * every JavaScript caller.
     */
    override fun getName(): String {
        return "BgServiceWrapper"
    }


    @ReactMethod
    fun setNotificationFixEnable(value: Int) {
        emptyLog("setNotificationFixEnable")
        mCaller.setNotificationFix(value)
    }

    @ReactMethod
    fun sendUpdates(
            title: String,
            bodyMessage: String,
            notificationType: Int,
            iconColor: String,
            notificationActions: String
    ) {
        emptyLog("sendUpdates")
        mCaller.sendUpdate(
                title,
                bodyMessage,
                notificationType,
                iconColor,
                notificationActions
        )
    }

    @ReactMethod
    fun requestWakeLock() {
        emptyLog("requestWakeLock")
        mCaller.requestWakelock()
    }

    @ReactMethod
    fun releaseWakeLock() {
        emptyLog("releaseWakeLock")
        mCaller.releaseWakelock()
    }

    @ReactMethod
    fun stopPersistentAlertsOnly() {
        mCaller.requestNotificationAction("ACTION_STOP_REMINDER_ONLY");
    }

    @ReactMethod
    fun requestTimePatchAction(payload: String, requestToken: String) {
        mCaller.sendTimePatchAction(payload, requestToken)
    }

    @ReactMethod
    fun requestTimerAction(actionName: String) {
        mCaller.handleNotificationAction(actionName)
    }

    @ReactMethod
    fun startBgServiceAndTick() {
        emptyLog("startBgServiceAndTick")
        mCaller.startAndEnableTick()
    }

    @ReactMethod
    fun enableTick() {
        emptyLog("enableTick")
        mCaller.enableTick()
    }

    @ReactMethod
    fun requestUIUpdate() {
        emptyLog("requestUIUpdate")
        mCaller.sendUiUpdate()
    }

    @ReactMethod
    fun stopBgService() {
        emptyLog("stopBgService")
        mCaller.stopBgService()
    }

    @ReactMethod
    fun showCustomNotification() {
        mCaller.showCustomNotification()
    }

    @ReactMethod
    fun hideNotification() {
        emptyLog("hideNotification")
        mCaller.hideNotification()
    }

    @ReactMethod
    fun enableDnDMode() {
        emptyLog("enableDnDMode")
        mCaller.requestEnableDnd()
    }

    @ReactMethod
    fun disableDnDModeManaged(sessionType: Int) {
        emptyLog("requestDisableDnD")
        mCaller.requestDisableDnd(sessionType)
    }

    @ReactMethod
    fun disableTick() {
        emptyLog("disableTick")
        mCaller.disableTick()
    }

    @ReactMethod
    fun setCallState(value: Int) {
        mCaller.setCallState(value)
        emptyLog("setCallState")
    }

    @ReactMethod
    fun cleanUpBgService() {
        emptyLog("cleanUpBgService")
        mCaller.cleanUpService()
    }

    @ReactMethod
    fun enableDisplayOnLockScreen() {
        // currentActivity is null when no activity is attached; the call is then skipped silently
        // and nothing reports the skip.
        if (currentActivity != null) {
            LockScreenDisplayHelper(currentActivity!!).enableDisplayOnLockScreen()
        }
    }

    @ReactMethod
    fun disableDisplayOnLockScreen() {
        if (currentActivity != null) {
            LockScreenDisplayHelper(currentActivity!!).disableDisplayOnLockScreen()
        }
    }

    @ReactMethod
    fun checkIsNotificationPolicyAccessGranted(promise: Promise) {
        val notificationManager = reactApplicationContext
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val isGranted: Boolean = notificationManager.isNotificationPolicyAccessGranted
        val writableMap: WritableMap = Arguments.createMap()
        writableMap.putBoolean("supported", true)
        writableMap.putBoolean("notificationPolicyAccessGranted", isGranted)
        promise.resolve(writableMap)
    }

    @ReactMethod
    fun requestForDnDPermission() {
        val intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        reactApplicationContext.currentActivity!!.startActivity(intent)
    }

    @ReactMethod
    fun addShortcut(shortTitle: String, longTitle: String, flowId: Int?, shortcutId: String, promise: Promise) {
        val shortcut = createShortcut(shortTitle, longTitle, flowId, shortcutId)

        try {
            ShortcutManagerCompat.pushDynamicShortcut(reactApplicationContext, shortcut)
            AppHelpers.logMessage("shortcut added")
        } catch (exception: Exception) {
            AppHelpers.logMessage("got error: ${exception.message}")
        }

        promise.resolve(Arguments.createMap())
    }

    @ReactMethod
    fun requestAddPinnedShortcut(shortTitle: String, longTitle: String, flowId: Int?, shortcutId: String, promise: Promise) {
        val supported = ShortcutManagerCompat.isRequestPinShortcutSupported(reactApplicationContext)
        if (supported) {
            val pinShortcutInfo = createShortcut(shortTitle, longTitle, flowId, shortcutId)

            // Android 12 and later require PendingIntents to declare mutability.
            val flag = PendingIntent.FLAG_IMMUTABLE;
            val shortcutCallbackIntent = ShortcutManagerCompat.createShortcutResultIntent(reactApplicationContext, pinShortcutInfo)
            // The launcher sends this broadcast once the shortcut has been pinned.
            val successCallback = PendingIntent.getBroadcast(reactApplicationContext, 0, shortcutCallbackIntent, flag)

            ShortcutManagerCompat.requestPinShortcut(reactApplicationContext, pinShortcutInfo, successCallback.intentSender)
        }
        promise.resolve(supported)
    }

    @ReactMethod
    fun clearAllDynamicShortcuts() {
        // Removes dynamic shortcuts only; pinned shortcuts stay on the launcher.
        ShortcutManagerCompat.removeAllDynamicShortcuts(reactApplicationContext)
    }

    @ReactMethod
    fun reportEvent(value: String) {
        emptyLog("reportEvent")
        mCaller.reportEvent(value)
    }

    @ReactMethod
    fun addListener(eventName: String) {
        /*
        Keep: Required for RN built in Event Emitter Calls.
        */
    }

    @ReactMethod
    fun removeListeners(count: Int?) {
        /*
        Keep: Required for RN built in Event Emitter Calls.
        */
    }

    @ReactMethod
    fun addAlarmClock(id: Int, alarmAtTime: Double, payload: String?) {
        emptyLog("addAlarmClock")
        val alarmScheduler = AlarmScheduler(reactApplicationContext)
        alarmScheduler.scheduleAlarm(id, alarmAtTime, payload)

        val alarmSchedulerWorkManager = WorkManagerAlarmScheduler(reactApplicationContext)
        alarmSchedulerWorkManager.scheduleAlarm(id, alarmAtTime, payload)
    }

    @ReactMethod
    fun cancelAlarm(id: Int) {
        emptyLog("cancelAlarm")
        val alarmScheduler = AlarmScheduler(reactApplicationContext)
        alarmScheduler.cancelAlarm(id)

        val alarmSchedulerWorkManager = WorkManagerAlarmScheduler(reactApplicationContext)
        alarmSchedulerWorkManager.cancelAlarm(id)
    }

    @ReactMethod
    fun emitUiUpdate() {
        debugLog("UI Update!")
        emitEventDirect("UI_UPDATE", null)
    }

    @ReactMethod
    fun requestUpdate() {
        emptyLog("requestUpdate")
        mCaller.requestUpdate()
    }

    @ReactMethod
    fun requestUpdateCompletedNotification() {
        mCaller.requestUpdateCompletedNotification()
    }

    @ReactMethod
    fun forceCrash() {
        mCaller.crash()
    }

    @ReactMethod
    fun forceStopBgService() {
        mCaller.forceStopService()
    }

    @ReactMethod
    fun refreshWidgets() {
        emptyLog("refreshWidgets")
        WidgetHelper.refreshAllWidgets(reactApplicationContext)
    }

    @ReactMethod
    fun checkAppUpdateAvailable(promise: Promise) {
        val updateHelper = AppUpdateHelper()
        val result = updateHelper.isUpdateAvailable(reactApplicationContext)
        val finalResult = Arguments.createMap()
        finalResult.putBoolean("result", result)
        promise.resolve(finalResult)
    }

    @ReactMethod
    fun getLegacyDatabasePath(promise: Promise) {
        // Get the path of the legacy database
        val dbPath = DatabaseManager.getDatabase(reactApplicationContext).path
        val result = Arguments.createMap()
        result.putString("dbPath", dbPath)
        promise.resolve(result)
    }

    @ReactMethod
    fun generateDebugArchive(archiveName: String, extraJSON: String, promise: Promise) {
        val extraJSONPath = File(reactApplicationContext.getExternalFilesDir(null), "extra.json")
        extraJSONPath.writeText(extraJSON)

        // Get the path of the legacy database
        val dbPath = DatabaseManager.getDatabase(reactApplicationContext).path

        logger.info("generating debug archive")

        // Parallel lists: files[i] is stored under filenames[i], so the database always appears as
        // debug.db whatever its real name.
        val files = listOf(dbPath, extraJSONPath.path)
        val filenames = listOf("debug.db", "extra.json")
        val archivePath = File(reactApplicationContext.getExternalFilesDir(null), archiveName)

        val zipOutputStream =
            ZipOutputStream(BufferedOutputStream(FileOutputStream(archivePath)))

        for (i in files.indices) {
            val origin = BufferedInputStream(FileInputStream(files[i]))
            val entry = ZipEntry(filenames[i])
            zipOutputStream.putNextEntry(entry)
            // Copies into the currently open entry in 1024-byte chunks; the next putNextEntry
            // closes this entry first.
            origin.copyTo(zipOutputStream, 1024)
            origin.close()
        }

        // add logs
        val logSourceDirs: List<Triple<File, String, String>> = listOf(
            Triple(reactApplicationContext.cacheDir, "rn_", "rn.log"),
            Triple(reactApplicationContext.filesDir, "kt_", "kt.log"),

        )

        for ((sourceDir, prefix, logTypeText) in logSourceDirs) {
            // Keeps only regular files named with the prefix and ending in .log, for example
            // kt_1.log in filesDir but not kt_1.txt or rn_1.log there. listFiles returns null when
            // the folder cannot be listed.
            val files = sourceDir.listFiles { file ->
                file.isFile && file.name.startsWith(prefix) && file.name.endsWith(".log")
            };
            logger.info("total $logTypeText files: ${files?.size ?: 0}")

            if (files === null) {
                continue
            }

            // A log file that fails to read is logged and skipped so the remaining logs still go
            // in. Entries from both folders land under logs/ in one shared directory.
            for (file in files) {
                try {
                    val origin = BufferedInputStream(FileInputStream(file))
                    // Add each file to the ZIP, placing them inside a "logs" folder in the archive
                    val entry = ZipEntry("logs/${file.name}")
                    zipOutputStream.putNextEntry(entry)
                    origin.copyTo(zipOutputStream, 1024)
                    origin.close()
                } catch (e: Exception) {
                    logger.error("Error adding log file ${file.name}: ${e.message}", e)
                }
            }
        }


        // Closing finishes the last entry and writes the zip's central directory; the archive is
        // not a valid zip until this runs.
        zipOutputStream.close()
        logger.info("done generating, saved to: ${archivePath.path}")

        val writableMap = Arguments.createMap();
        writableMap.putString("path", archivePath.path)
        writableMap.putString("dbPath", dbPath)
        promise.resolve(writableMap)
    }
}
