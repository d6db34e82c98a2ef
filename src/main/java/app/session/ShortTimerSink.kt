/*
 * Handles scheduled timepoints by passing them to TimepointActions.runTimepoint unchanged, with
 * one RingtoneTimepointStore built per sink and reused for every call.
 */
package app.session

import android.content.Context
import co.jalnolia.focusmeter.TimepointActions

class ShortTimerSink(val context: Context) : TimepointHandler {
    val storage = RingtoneTimepointStore(context)

    override suspend fun scheduleAlarm(
        requestCode: Int,
        baseTime: Double,
        duration: Double,
        phase: Int,
    ) {
        TimepointActions.runTimepoint(context, storage, phase, requestCode, baseTime, duration)
    }
}
