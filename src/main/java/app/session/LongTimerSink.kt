/*
 * Handles scheduled timepoints by passing them to TimepointActions.vibrateTimepoint with one
 * VibrationAction, built once per sink; phase and request code go through unchanged.
 */
package app.session

import android.content.Context
import co.jalnolia.focusmeter.TimepointActions

class LongTimerSink(val context: Context) : TimepointHandler {
    val cache = VibrationAction(context)

    override suspend fun scheduleAlarm(
        requestCode: Int,
        baseTime: Double,
        duration: Double,
        phase: Int,
    ) {
        TimepointActions.vibrateTimepoint(context, cache, phase, requestCode, baseTime, duration)
    }
}
