/*
 * Plays and cancels a vibration pattern through the system Vibrator, tagged with alarm usage audio
 * attributes. On API 26 and later the pattern is wrapped in a VibrationEffect waveform, and older
 * devices use the pattern overload.
 */
package co.jalnolia.focusmeter

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

abstract class VibrationHelper {
    companion object {
        @SuppressLint("MissingPermission")
        fun vibrate(context: Context, pattern: LongArray?) {
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

            val audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(
                        VibrationEffect.createWaveform(pattern, -1),
                        audioAttributes
                )
            } else {
                vibrator.vibrate(
                        pattern,
                        -1,
                        audioAttributes
                )
            }
        }

        /**
         * Stops whatever vibration is currently playing through the Vibrator service.
         */
        fun cancel(context: Context) {
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vibrator.cancel()
        }

    }
}
