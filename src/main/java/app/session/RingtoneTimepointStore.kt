/*
 * Sets up a TimepointRepository with its ringtone storage key and raw name.
 */
package app.session

import android.content.Context

class RingtoneTimepointStore(context: Context) : TimepointRepository(context) {
    init {
        this.storageKey = "RingTone.TimepointList"
        this.rawTimepoints = "ringtone"
    }
}
