/*
 * Exposes device and permission queries to React Native as promise-returning methods: battery
 * level and charging source from the sticky battery broadcast, the SDK level, night mode,
 * battery-optimization exemption and exact-alarm permission. Two methods open system settings
 * screens with startActivityForResult and park their promise in mPromise. The activity listener
 * registered in init matches the returned request code and settles that promise by re-running the
 * matching check. Because mPromise holds one promise, a second settings request issued before the
 * first returns replaces it, so the listener settles only the later one.
 */
package co.jalnolia.focusmeter

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap

class BatteryInfoService(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    private val TAG = "BatteryInfoService"
    private val logger = LoggerFactory.createLogger("BatteryInfoService")
    /**
     * Promise waiting on a settings screen; written by showRequestIgnoreBatteryOptimization and
     * requestScheduleExactAlarmPermission, and read by the listener when the activity result
     * arrives.
     */
    private var mPromise: Promise? = null
    private val mActivityResultListener: ActivityEventListener = object : BaseActivityEventListener() {
        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?) {
            // Dispatches on the request code from the companion constants, so results from other
            // activities, including the code 0 used by grantIgnoreBatteryOptimization, fall
            // through both branches; resultCode and intent are ignored and the answer comes from
            // re-running the check.
            if (requestCode == IGNORE_BATTERY_OPTIMIZATION && mPromise != null) {
                checkIsIgnoringBatteryOptimization(mPromise!!)
            } else if (requestCode == REQUEST_SCHEDULE_EXACT_ALARM && mPromise != null) {
                checkScheduleExactAlarmPermission(mPromise!!)
            }
        }
    }

    override fun getName(): String {
        return "BatteryInfoService"
    }

    @ReactMethod
    fun getBatteryStatus(promise: Promise) {
        val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)

        // Passing a null receiver registers nothing; the call only returns the last sticky
        // ACTION_BATTERY_CHANGED intent, or null.
        val batteryStatus = reactApplicationContext.registerReceiver(null, ifilter)

        val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // A fraction in 0..1, not a percent: level 45 and scale 100 give 0.45; if the intent is
        // null both default to -1 and the division gives 1.0.
        val batteryPct = level / scale.toFloat()

        val status = batteryStatus!!.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // A full battery counts as charging, so a device at 100% on the charger reports isCharging
        // 1.
        val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
        //How are they charging?
        val chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
        // Only USB and AC are told apart; any other plug value leaves both flags 0.
        val usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB
        val acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC

        logger.info("battery status: $level $scale $batteryPct")

        // Booleans go to JavaScript as 1/0 ints here, unlike the boolean results of the other
        // methods.
        val wMap: WritableMap = Arguments.createMap().apply {
            putInt("isCharging", if (isCharging) 1 else 0)
            putInt("usbCharge", if (usbCharge) 1 else 0)
            putInt("acCharge", if (acCharge) 1 else 0)
            putDouble("percentage", batteryPct.toDouble())
        }

        promise.resolve(wMap)
    }

    @ReactMethod
    fun getSDKVersion(promise: Promise) {
        val wMap: WritableMap = Arguments.createMap().apply {
            putInt("sdk_int", Build.VERSION.SDK_INT)
        }
        promise.resolve(wMap)
    }

    @ReactMethod
    fun isNightModeActivated(promise: Promise) {
        // Masking uiMode keeps only the night bits; UI_MODE_NIGHT_UNDEFINED fails the YES test, so
        // result is true only for an explicit night mode.
        val currentNightMode: Int = reactApplicationContext.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        val result = currentNightMode != Configuration.UI_MODE_NIGHT_NO && currentNightMode == Configuration.UI_MODE_NIGHT_YES

        val wMap: WritableMap = Arguments.createMap().apply {
            putBoolean("result", result)
        }

        promise.resolve(wMap)
    }

    @ReactMethod
    fun grantIgnoreBatteryOptimization() {
        val reactContext = reactApplicationContext
        val activity = currentActivity
        val intent = Intent().apply {
            setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            setData(Uri.parse("package:" + reactContext.getPackageName()))
        }
        // Uses request code 0, which the activity listener ignores, and takes no promise, so the
        // caller gets no answer; the !! throws when no activity is current.
        activity!!.startActivityForResult(intent, 0)
    }

    @ReactMethod
    fun showRequestIgnoreBatteryOptimization(promise: Promise?) {
        val activity = currentActivity
        // Stored before the branch so the listener can settle it when the settings screen closes;
        // the else branch resolves it at once with supported false.
        this.mPromise = promise
        if (doesSupportRequestIgnoreBatteryOptimizations()) {
            // Opens the general battery optimization list rather than the per-app request screen
            // that grantIgnoreBatteryOptimization opens.
            val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            activity!!.startActivityForResult(intent, IGNORE_BATTERY_OPTIMIZATION)
        } else {
            val wMap: WritableMap = Arguments.createMap().apply {
                putBoolean("supported", false)
            }
            mPromise!!.resolve(wMap)
        }
    }

    @ReactMethod
    fun doesAppIgnoreBatteryOptimizations(promise: Promise) {
        this.checkIsIgnoringBatteryOptimization(promise)
    }

    @ReactMethod
    fun requestScheduleExactAlarmPermission(promise: Promise) {
        val sdkInt = Build.VERSION.SDK_INT

        // Below API 31 there is no screen to open, so the promise settles with the current check.
        if (sdkInt >= Build.VERSION_CODES.S) {
            val reactContext = reactApplicationContext
            val activity = currentActivity!!

            this.mPromise = promise

            val intent = Intent().apply {
                setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                setData(Uri.parse("package:" + reactContext.getPackageName()))
            }

            activity.startActivityForResult(intent, REQUEST_SCHEDULE_EXACT_ALARM)
        } else {
            checkScheduleExactAlarmPermission(promise)
        }
    }

    @ReactMethod
    fun checkScheduleExactAlarmPermission(promise: Promise) {
        val sdkInt = Build.VERSION.SDK_INT

        val wMap: WritableMap = Arguments.createMap()

        val reactContext = reactApplicationContext
        // Yields PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), and the raw int is passed to
        // JavaScript.
        val permissionStatus = reactContext.checkSelfPermission(Manifest.permission.SCHEDULE_EXACT_ALARM)

        logger.info("Permission status: $permissionStatus")

        wMap.putInt("permissionStatus", permissionStatus)

        // canScheduleExactAlarms exists only from API 31, so on older devices the map carries
        // permissionStatus alone.
        if (sdkInt >= Build.VERSION_CODES.S) {
            val alarmManager = reactContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            wMap.putBoolean("alarmManagerCanScheduleExactAlarms", alarmManager.canScheduleExactAlarms())
        }

        promise.resolve(wMap)
    }

    /**
     * Empty; it accepts the calls React Native's NativeEventEmitter makes on a native module and
     * does nothing with them.
     */
    @ReactMethod
    fun addListener(eventName: String?) {
    }

    @ReactMethod
    fun removeListeners(count: Int?) {
    }

    private fun checkIsIgnoringBatteryOptimization(promise: Promise) {
       val reactContext = reactApplicationContext
        // doesSupportRequestIgnoreBatteryOptimizations returns true, so PowerManager is always
        // queried and supported is always true.
        val supportRequest = doesSupportRequestIgnoreBatteryOptimizations()
        var result = false
        if (supportRequest) {
            val powerManager = reactContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            result = powerManager.isIgnoringBatteryOptimizations(reactContext.getPackageName())
        }

        val wMap: WritableMap = Arguments.createMap().apply {
            putBoolean("result", result)
            putBoolean("supported", supportRequest)
        }

        promise.resolve(wMap)
    }

    private fun doesSupportRequestIgnoreBatteryOptimizations() : Boolean {
        return true
    }

    companion object {
        private const val IGNORE_BATTERY_OPTIMIZATION = 10002
        private const val REQUEST_SCHEDULE_EXACT_ALARM = 10003

    }

    init {
        // Runs at construction so the listener is in place before any settings screen is started
        // from this module.
        reactContext.addActivityEventListener(mActivityResultListener);
    }
}
