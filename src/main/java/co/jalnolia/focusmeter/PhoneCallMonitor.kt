/*
 * Tracks whether the device is in a call and reports changes to one CallStateCallback. attach must
 * run first to supply the context and callback. startListening then registers an AudioManager mode
 * listener on API 31+ or a legacy PhoneStateListener below that. Both feed reportCallState, which
 * drops repeated values, and stopListening unregisters whichever listener is active.
 */
package co.jalnolia.focusmeter

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import androidx.annotation.RequiresApi

class PhoneCallMonitor {
    private val logger = LoggerFactory.createLogger("BgPhoneStateListener")
    private fun log(text: String) {
        logger.info(text)
    }

    private var telephonyManager: TelephonyManager? = null

    // Legacy API (API < 31) listener
    @Suppress("DEPRECATION")
    private var phoneStateListener: LegacyCallStateListener? = null

    // Modern API (API 31+) listener
    @RequiresApi(Build.VERSION_CODES.S)
    private var modeListener: AudioModeListener? = null

    private var callback: CallStateCallback? = null
    private var context: Context? = null

    /**
     * Last value delivered to the callback; it is null until the first report, so the first report
     * always goes through.
     */
    private var lastCallState: Boolean? = null

    // True when the audio mode is neither ringing nor in a call or communication.
    companion object {
        /**
         * For example, MODE_NORMAL counts as idle, while MODE_RINGTONE does not.
         */
        fun isIdleState(state: Int): Boolean {
            return (state != AudioManager.MODE_RINGTONE) &&
                (state != AudioManager.MODE_IN_CALL) &&
                (state != AudioManager.MODE_CALL_SCREENING) &&
                (state != AudioManager.MODE_IN_COMMUNICATION)
        }
    }

    interface CallStateCallback {
        fun onCallStateChanged(isIdle: Boolean)
    }

    fun attach(
        context: Context,
        callback: CallStateCallback?
    ) {
        this.callback = callback
        this.context = context
        telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    }

    fun reportCallState(isIdle: Boolean) {
        log("on call state changed :$isIdle")
        // A change between two non-idle modes, such as ringtone to in-call, gives no second
        // callback.
        if (lastCallState != null && lastCallState == isIdle) {
            return
        }

        // lastCallState is set only after the callback returns, so if the callback throws, the
        // same value is delivered again next time.
        callback!!.onCallStateChanged(isIdle)
        lastCallState = isIdle
    }

    /**
     * Needs attach first, because context and telephonyManager are dereferenced with !!.
     */
    fun startListening() {
        log("waiting for change in phone state")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // API 31+ path: observe AudioManager for call-state changes.
            modeListener = AudioModeListener()
            val am = context!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.addOnModeChangedListener(
                context!!.mainExecutor,
                modeListener!!
            )
            // Seed the initial state so consumers don't wait for the first change event.
            reportCallState(isIdleState(am.mode))
        } else {
            // API < 31 path: legacy PhoneStateListener.
            phoneStateListener = LegacyCallStateListener()
            // Unlike the API 31+ branch, no initial state is reported here.
            @Suppress("DEPRECATION")
            telephonyManager!!.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
        }
    }

    /**
     * Does nothing when no listener is registered. lastCallState is kept, so after a restart a
     * report equal to the last one is dropped.
     */
    fun stopListening() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (modeListener != null) {
                val am = context!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                am.removeOnModeChangedListener(modeListener!!)
                modeListener = null
            }
        } else if (phoneStateListener != null) {
            @Suppress("DEPRECATION")
            telephonyManager!!.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
            phoneStateListener = null
        }
    }

    // Modern listener based on AudioManager mode changes (API 31+)
    @RequiresApi(Build.VERSION_CODES.S)
    private inner class AudioModeListener : AudioManager.OnModeChangedListener {
        override fun onModeChanged(mode: Int) {
            val idle = isIdleState(mode)
            reportCallState(idle)
        }
    }

    // Legacy listener for API < 31 devices
    @Suppress("DEPRECATION")
    private inner class LegacyCallStateListener : PhoneStateListener() {
        override fun onCallStateChanged(
            state: Int,
            ignored: String?
        ) {
            // Both ringing and off-hook map to not idle.
            val isIdle = state == TelephonyManager.CALL_STATE_IDLE
            reportCallState(isIdle)
        }
    }
}
