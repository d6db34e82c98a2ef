/*
 * Static helpers that turn a timepoint into an action: the condition and a fallback are looked up
 * in a store, and the stored JSON decides whether a ringtone plays or the device vibrates. The
 * ringtone path runs runTimepoint, playRingtoneForCondition, then triggerRingtone, which reads the
 * global volume and audio profile from async storage and hands a play-ringtone intent to
 * RingtonePlayer.dispatch. The vibration path runs vibrateTimepoint then vibrateForCondition with
 * a fixed pattern. The two paths read the enabled flag differently: ringtones need a JSON boolean,
 * vibrations a JSON integer 1.
 */
package co.jalnolia.focusmeter

import android.content.Context
import android.content.Intent
import app.session.AsyncStorageAccessor
import app.session.TimepointsEventListener
import app.session.RingtoneTimepointStore
import app.session.TimerCondition
import app.session.VibrationAction
import org.json.JSONException
import org.json.JSONObject

abstract class TimepointActions {
    companion object {
        private val logger = LoggerFactory.createLogger("TimepointActions")
        fun getLogger() = logger
        val ACTIONS_TAG = "TimepointActions"

        fun log(s: String) {
            getLogger().info(s)
        }

        /**
         * Joins the parts with dashes using Double's toString, so code 3 with 1.5 gives
         * "timepoint-3-1.5" and with 2.0 gives "timepoint-3-2.0".
         */
        fun buildTimepointKey(conditionCode: Int, value: Double): String {
            return "timepoint-" + conditionCode + "-" + value;
        }

        /**
         * False when json is null, the key is missing, or the value cannot be read as a boolean,
         * since the JSONException is caught and enabled keeps its default.
         */
        fun isEnabled(json: JSONObject?): Boolean {
            var enabled = false;
            try {
                if (json != null && json.has("enabled")) {
                    enabled = json.getBoolean("enabled");
                }
            } catch (e: JSONException) {
                e.printStackTrace();
            }
            return enabled;
        }

        /**
         * True only when "enabled" reads as the integer 1; a missing key or a boolean true makes
         * getInt throw, and the caught exception leaves 0, giving false.
         */
        fun isEnabledAsInt(json: JSONObject?): Boolean {
            var enabledInt = 0;
            try {
                if (json != null) {
                    enabledInt = json.getInt("enabled");
                }
            } catch (e: JSONException) {
                e.printStackTrace();
            }
            return enabledInt == 1;
        }

        suspend fun runTimepoint(
            context: Context,
            timepointStore: RingtoneTimepointStore,
            operation: Int,
            conditionType: Int,
            value: Double,
            offset: Double
        ) {
            // The ringtone path with the condition not inverted.
            playRingtoneForCondition(
                context,
                timepointStore,
                operation,
                conditionType,
                value,
                offset,
                false
            )
        }

        suspend fun playRingtoneForCondition(
            context: Context,
            timepointStore: RingtoneTimepointStore,
            operation: Int,
            conditionType: Int,
            value: Double,
            offset: Double,
            invertedCondition: Boolean
        ) {
            // The fallback condition carries only the operation id, with value 0.0, and is used
            // when the exact condition has no stored entry.
            val timerCondition = TimerCondition(value = 0.0, id = operation)
            // The instance key uses offset, not value: operation 2 with offset 30.0 gives
            // "timepoint-2-30.0".
            val key = buildTimepointKey(conditionCode = operation, value = offset)
            val condition = TimepointsEventListener.createTimepoint(
                conditionType,
                value,
                offset,
                operation,
                invertedCondition
            )

            val json =
                timepointStore.loadTimepointWithFallback(condition, timerCondition)

            log("play ringtone for condition: $timerCondition $condition $json")

            // No stored entry for either the condition or its fallback means nothing plays.
            if (json == null) {
                return
            }

            triggerRingtone(context, json, key)
        }

        /**
         * Plays only when the JSON has enabled true as a boolean and a non-empty uriString; a
         * uriString that fails to read leaves ringtone null and stops here.
         */
        suspend fun triggerRingtone(context: Context, json: JSONObject, instanceKey: String) {
            var ringtone: String? = null

            if (json.has("uriString")) {
                try {
                    ringtone = json.getString("uriString")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            val isEnabled = TimepointActions.isEnabled(json)

            log("Trigger ringtone: $ringtone $isEnabled")

            if (!isEnabled || ringtone == null || ringtone == "") {
                return
            }

            val asyncStorageAccessor = AsyncStorageAccessor.obtain(context)

            val audioVolumeKey = "Settings.AudioGlobalVolume"
            val audioUsageTypeKey = "Settings.AudioProfile"

            val keys = arrayListOf<String>()

            keys.add(audioVolumeKey)
            keys.add(audioUsageTypeKey)

            // Results come back in key order, each as a key and value pair, so items[0][1] is the
            // volume and items[1][1] the profile.
            val items = asyncStorageAccessor.multiGet(keys = keys)

            // A missing volume defaults to "-1" and a missing profile to "1"; a stored value that
            // is not an integer string makes toInt throw.
            val audioVolumeString: String = items[0][1] ?: "-1"
            val audioUsageTypeString: String = items[1][1] ?: "1"

            val audioVolume: Int = audioVolumeString.toInt()
            val audioUsageType: Int = audioUsageTypeString.toInt()

            val intent = Intent(context, RingtonePlayerService::class.java)

            intent.putExtra("TYPE", "play-ringtone")
            intent.putExtra("RINGTONE_PATH", ringtone)
            intent.putExtra("INSTANCE_KEY", instanceKey)

            intent.putExtra("AUDIO_USAGE_TYPE", audioUsageType)
            intent.putExtra("AUDIO_VOLUME", audioVolume)

            intent.putExtra("CAN_PLAY_DEFAULT_RINGTONE", true)

            // The intent targets RingtonePlayerService and is handed to RingtonePlayer.dispatch
            // rather than started here.
            RingtonePlayer.dispatch(context, intent);
        }

        suspend fun vibrateTimepoint(
            context: Context,
            timepointStore: VibrationAction,
            operation: Int,
            conditionType: Int,
            value: Double,
            offset: Double,
        ) {
            // The vibration path with the condition not inverted; the store parameter is a
            // VibrationAction despite its name.
            vibrateForCondition(
                context,
                timepointStore,
                operation,
                conditionType,
                value,
                offset,
                false
            )
        }

        suspend fun vibrateForCondition(
            context: Context,
            timepointStore: VibrationAction,
            operation: Int,
            conditionType: Int,
            value: Double,
            offset: Double,
            invertedCondition: Boolean,
        ) {
            val timerCondition = TimerCondition(value = 0.0, id = operation)
            val condition = TimepointsEventListener.createTimepoint(
                conditionType,
                value,
                offset,
                operation,
                invertedCondition
            )

            val json =
                timepointStore.loadTimepointWithFallback(condition, timerCondition)

            // Needs a stored entry whose enabled is the integer 1; the six durations, 1400 in
            // total, are passed as-is to VibrationHelper.vibrate.
            if (json != null && isEnabledAsInt(json)) {
                VibrationHelper.vibrate(
                    context = context,
                    pattern = longArrayOf(
                        100,
                        250,
                        100,
                        250,
                        100,
                        600,
                    )
                )
            }
        }
    }
}
