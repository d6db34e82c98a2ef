package co.jalnolia.focusmeter

import android.content.Context
import androidx.preference.PreferenceManager
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.slf4j.Logger

/**
 * Helper class for Firebase Crashlytics logging and user identification.
 *
 * This is a singleton-style class that can be injected into other classes.
 * Use LogHelperProvider to manage the singleton instance within your application or service.
 *
 * When no instance id is given, the stored instance id is used as the Crashlytics user id.
 */
class LogHelper(context: Context, instanceId: String?) {
    val INSTANCE_ID_KEY: String = "APP_INSTANCEID"
    val NO_INSTANCE_ID: String = "NO_INSTANCEID"
    private val logger: Logger = LoggerFactory.createLogger("LogHelper")

    private var crashlytics: FirebaseCrashlytics

    /**
     * FirebaseApp.initializeApp(context) runs before FirebaseCrashlytics.getInstance(); keep that order.
     */
    init {
        FirebaseApp.initializeApp(context)
        crashlytics = FirebaseCrashlytics.getInstance()
        // An explicit id wins. Otherwise the stored one is used, and getString returns
        // NO_INSTANCE_ID when the key is absent.
        val userId = instanceId ?: getStoredInstanceId(context)
        crashlytics.setUserId(userId!!)
    }

    // Retrieve the stored instanceId, defaulting to NO_INSTANCE_ID if not found
    private fun getStoredInstanceId(context: Context): String? {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val instanceId = sharedPreferences.getString(INSTANCE_ID_KEY, NO_INSTANCE_ID)
        return instanceId
    }

    fun getCrashlytics(): FirebaseCrashlytics {
        return crashlytics
    }

    fun logInfo(tag: String, value: String) {
        crashlytics.log("$tag: $value")
        logger.info("$tag: $value")
    }

    fun logException(
        tag: String,
        t: Throwable?
    ) {
        logger.error("$tag: ${t?.message}", t)
        crashlytics.log("$tag: log exception")
        t?.let { crashlytics.recordException(it) }
    }

    fun logError(tag: String, value: String) {
        crashlytics.log("$tag: $value")
        logger.error("$tag: $value")
    }

    fun logKeyValue(key: String, value: String?) = setCrashKey(key, value)

    fun setCrashKey(
        tag: String,
        value: String?
    ) {
        // Null is stored as a marker string so the key still shows up in crash reports.
        if (null == value) {
            crashlytics.setCustomKey(tag, "[null value]")
        } else {
            crashlytics.setCustomKey(tag, value)
        }
    }

    companion object LogHelperProvider {
        var instance: LogHelper? = null

        /**
         * The arguments only matter on the first call. Later calls return the existing instance
         * and ignore both context and instanceId.
         */
        fun getOrCreate(context: Context, instanceId: String? = null): LogHelper {
            if (instance == null) {
                instance = LogHelper(context, instanceId)
            }
            return instance!!
        }
    }
}
