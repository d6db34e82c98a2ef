package app.session

import android.content.Context

class VibrationAction(context: Context) : BaseAction(context) {
    init {
        // Every instance gets this fixed tag and the vibrate action.
        setTag("Vibration.TimepointList")
        setAction("vibrate")
    }
}
