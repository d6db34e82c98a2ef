/*
 * When a call leaves the idle state, stops any vibration and ringtone; in every case it copies the
 * idle flag into both the controller and its bgApp.
 */
package co.jalnolia.focusmeter

/**
 * Handles call state changes, stopping vibrations and ringtones if necessary.
 */
internal class CallStateHandler(private val controller: BgServiceController) : BgPhoneStateListener.CallStateCallback {

    override fun onCallStateChanged(isInIdle: Boolean) {
        if (!isInIdle) {
            VibrationService.stopVibrations(controller.context)
            RingtoneService.stopAllRingtonesIfActive(controller.context)
        }
        controller.mIsInCallIdleState = isInIdle
        controller.bgApp.mIsInCallIdleState = isInIdle
    }
}
