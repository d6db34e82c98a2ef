/*
 * A timepoint repository set up with a vibration storage key and raw timepoints.
 */
package app.session

import android.content.Context

class VibrationAction(context: Context) : TimepointRepository(context) {
    init {
        storageKey = "Vibration.TimepointList"
        rawTimepoints = "vibrate"
    }
}
