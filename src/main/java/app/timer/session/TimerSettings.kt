/*
 * Reads timer and app settings from a key-value store that holds each value as a string under a
 * "Settings."-prefixed key, and gives a fixed default when the key is absent. Most getters go
 * through getRawSetting, which awaits superStorage.getItem. The string is then returned as is, or
 * parsed by getInt or getBoolean. Grouped getters such as getReminderSettings and getAutoNextState
 * call several single getters in turn and bundle the results. Apart from storage, the only state
 * is the 24-hour flag taken from the system when the object is built.
 */
package app.timer.session

import android.content.Context
import android.text.format.DateFormat
import app.session.AsyncStorage
import app.session.AsyncStorageAccessor

/**
 * Accessors for all the settings values which have defaults.
 * This prevents a lot of duplicated defaults (superStorage is just a key-value store).
 */

class TimerSettings(private val superStorage: AsyncStorage, context: Context) {

    /**
     * Filled by getReminderSettings, in constructor order: interval, number of times, then the
     * save-extra-time flag.
     */
    data class ReminderSettings(
        val reminderInterval: Int,
        val reminderTimes: Int,
        val saveExtraTime: Boolean
    )

    companion object {
        /**
         * Storage comes from AsyncStorageAccessor.obtain, while the constructor still accepts
         * any other AsyncStorage.
         */
        fun create(context: Context): TimerSettings {
            val superStorage = AsyncStorageAccessor.obtain(context)
            return TimerSettings(superStorage, context)
        }
    }

    /**
     * Mutable holder whose starting values (false, 0) are always overwritten by getAutoNextState
     * before it is returned.
     */
    class AutoNextState {
        var autoNext = false
        var transitionSecs = 0
    }


    private var use24HourFormat = true

    /**
     * Read once here, so a change to the system clock format after construction is not seen by
     * this instance. A stored Settings.TimeFormat value still takes precedence in getTimeFormat.
     */
    init {
        // system setting is the default when no time format has been stored
        use24HourFormat = DateFormat.is24HourFormat(context)
    }


    suspend fun getTimerCompletedReminderInterval(): Int =
        getInt("Settings.TimerCompletedReminderInterval", 60)

    suspend fun getTimerCompletedReminderNumTimes(): Int =
        getInt("Settings.TimerCompletedReminderNumTimes", 10)

    /**
     * Three separate awaited reads run one after another, and each falls back to its own default.
     * A result can therefore mix stored and default values, for example a stored interval of 30
     * with the default 10 times and true.
     */
    suspend fun getReminderSettings(): ReminderSettings =
        ReminderSettings(
        getTimerCompletedReminderInterval(),
        getTimerCompletedReminderNumTimes(),
        getEnableTimerCompletedReminderSaveExtraTime()
    )


    suspend fun getTimerExtendTimeAmount(): Int = getInt("Settings.TimerExtendTimeAmount", 60)
    suspend fun getTimerMaxExtension(): Int = getInt("Settings.TimerMaxExtension", 5)
    suspend fun getNextTimerTransitionTimeSecs(): Int =
        getInt("Settings.NextTimerTransitionTimeSecs", 5)


    suspend fun getRestartModeWhenStopped(): Boolean =
        getBoolean("Settings.RestartModeWhenStopped", false)

    suspend fun getShowTagsInSystemCountdown(): Boolean =
        getBoolean("Settings.ShowTagsInSystemCountdown", true)

    suspend fun getFloatingTimerStyle(): String =
        getRawSetting("Settings.FloatingTimerStyle") ?: "Theme.Dark"

    suspend fun getEnableRestDoNotDisturb(): Boolean =
        getBoolean("Settings.EnableRestDoNotDisturb", true)

    suspend fun getEnableWorkDoNotDisturb(): Boolean =
        getBoolean("Settings.EnableWorkDoNotDisturb", true)

    suspend fun getEnableFloatingTimer(): Boolean =
        getBoolean("Settings.EnableFloatingTimer", false)

    suspend fun getDisableDoNotDisturbDuringPause(): Boolean =
        getBoolean("Settings.DisableDoNotDisturbDuringPause", false)

    suspend fun getNotificationFixEnable(): Boolean =
        getBoolean("Settings.NotificationFixEnable", false)
    // 1 = work reminder, 2 = rest reminder, anything else has no setting
    suspend fun isTimerCompletedReminderEnabled(whichReminder: Int): Boolean? = when (whichReminder) {
        1 -> getBoolean("Settings.EnableTimerCompletedReminderWork", false)
        2 -> getBoolean("Settings.EnableTimerCompletedReminderRest", false)

        else
        -> null
    }
    suspend fun getEnableTimerCompletedReminderSaveExtraTime() : Boolean =
        getBoolean("Settings.EnableTimerCompletedReminderSaveExtraTime", true)

    suspend fun getTimerBringToForegroundOnComplete(): Boolean =
        getBoolean("Settings.TimerBringToForegroundOnComplete", true)

    suspend fun getAppNotificationDisplayVersion(): Int =
        getInt("Settings.AppNotificationDisplayVersion", 2)

    suspend fun getAmbientSoundFocusEnabled(): Boolean =
        getBoolean("Settings.AmbientSoundFocusEnabled", false)

    suspend fun getAmbientSoundFocusSelection(): String =
        getString("Settings.AmbientSoundFocusSelection", "rain")

    suspend fun getAmbientSoundFocusVolume(): Int =
        getInt("Settings.AmbientSoundFocusVolume", 50)


    suspend fun getAmbientSoundRestEnabled(): Boolean =
        getBoolean("Settings.AmbientSoundRestEnabled", false)

    suspend fun getAmbientSoundRestSelection(): String =
        getString("Settings.AmbientSoundRestSelection", "rain")

    suspend fun getAmbientSoundRestVolume(): Int =
        getInt("Settings.AmbientSoundRestVolume", 50)

    suspend fun getLanguage(): String =
        "Java"

    suspend fun getTimerDisplayFormat(): String =
        getRawSetting("Settings.TimerDisplayFormat") ?: "hours-minutes"


    /**
     * Example: with no stored value and a system set to 12-hour time, this returns "12hr". Any
     * stored string, even an unexpected one, is returned unchanged.
     */
    suspend fun getTimeFormat(): String =
        getRawSetting("Settings.TimeFormat") ?: (if (use24HourFormat) "24hr" else "12hr")

    suspend fun getAutoNextTimer(): Boolean = getBoolean("Settings.AutoNextTimer", false)

    /**
     * With nothing stored, the result is autoNext = false and transitionSecs = 5, from the
     * defaults of the two getters it calls.
     */
    suspend fun getAutoNextState(): AutoNextState {
        val autoNextState = AutoNextState()
        autoNextState.autoNext = getAutoNextTimer()
        autoNextState.transitionSecs = getNextTimerTransitionTimeSecs()
        return autoNextState

    }

    suspend fun getCanExtendTimer(): Boolean = getBoolean("Settings.CanExtendTimer",true)

    private suspend fun getInt(key: String, default: Int): Int {
        var value = default
        // A null result means the key is absent, and only then is the default kept without
        // parsing.
        val str = getRawSetting(key)
        if (str != null) {
            try {
                // toInt throws NumberFormatException for text such as "abc", " 60" or
                // "99999999999" (out of Int range). The catch swallows it, so value keeps the
                // default, for example 60 for the reminder interval.
                value = str.toInt()
            } catch (e: Exception) {
            }
        }
        return value
    }

    private suspend fun getBoolean(key: String, default: Boolean): Boolean {
        var value = default
        val str = getRawSetting(key)
        if (str != null) {
            try {
                // toBoolean does not throw. It returns true only for "true" in any letter case, so
                // a stored "yes" or "1" gives false rather than the default. For keys that default
                // to true, such as EnableRestDoNotDisturb, such a value turns the setting off.
                value = str.toBoolean()
            } catch (e: Exception) {
            }
        }
        return value
    }

    /**
     * Only a missing key (null) is replaced. A stored empty string is returned as is, and the same
     * holds for the direct ?: fallbacks on getRawSetting.
     */
    private suspend fun getString(key: String, default: String): String =
        getRawSetting(key) ?: default

    private suspend fun getRawSetting(key: String): String? = superStorage.getItem(key)


}
