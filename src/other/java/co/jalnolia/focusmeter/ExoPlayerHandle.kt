/*
 * Plays one looping audio URI for background alerts, with linear volume fades driven by a Handler
 * on the calling thread's Looper. prepareAndPlay builds the player and starts it silent. The
 * fade-in begins the first time the player reports that it is playing. stopWithFade ramps the
 * volume down before stopping, while stop cancels any fade and stops at once. The playing flag is
 * set when prepare is called and then kept in line by player callbacks and errors. ExoPlayer is
 * tied to the thread that built it, so all calls belong on that Looper thread.
 */
package co.jalnolia.focusmeter

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Minimal PlaybackHandle suitable for background alerting.
 *
 * Must be used from a Looper-prepared thread. ExoPlayer is created in [prepareAndPlay].
 *
 * Implements a linear volume fade-in on start and an optional fade-out on stop.
 */
internal class ExoPlayerHandle : PlaybackHandle {
    companion object {
        // Shared internals
        private const val DEBUG_TAG = "AmbientExoPlayer"
        const val SEEK_NEAR_LOOP_END_FOR_TESTING_MS = 0L

        const val AMBIENT_FADE_IN_MS = 500L
        const val AMBIENT_FADE_OUT_MS = 500L
        /**
         * With 500 ms fades and 50 ms steps, each fade runs in 10 volume steps.
         */
        const val AMBIENT_FADE_STEP_MS = 50L
    }

    private var player: ExoPlayer? = null
    private var playing: Boolean = false
    private var fadeHandler: Handler? = null
    /**
     * This is the level the fade-in ramps to. stopWithFade also starts from it if reading the
     * current volume throws.
     */
    private var targetVolume: Float = 1.0f
    /**
     * This is never reset, so the fade-in runs only on the first change to playing, not after
     * later pauses or rebuffering.
     */
    private var hasStartedFadeIn: Boolean = false
    private var hasSeekedNearLoopEndForTesting: Boolean = false

    fun prepareAndPlay(
        context: Context,
        uri: Uri,
        audioAttributes: AudioAttributes,
        volume: Float,
        onError: () -> Unit
    ) {
        // The fade Handler binds to this Looper, so a thread without one fails here with
        // IllegalStateException, before the try block.
        check(Looper.myLooper() != null) { "ExoPlayerHandle must be used from a thread with a prepared Looper" }

        try {
            val exoPlayer = ExoPlayer.Builder(context).build()
            player = exoPlayer
            fadeHandler = Handler(Looper.myLooper()!!)
            targetVolume = volume

            exoPlayer.setAudioAttributes(audioAttributes, false)
            // The single item loops forever, so playback ends only through stop, stopWithFade,
            // release or a player error.
            exoPlayer.repeatMode = Player.REPEAT_MODE_ALL
            // Playback starts silent so the fade-in from 0 has no jump.
            exoPlayer.volume = 0f
            Log.d(DEBUG_TAG, "prepareAndPlay: uri=$uri volume=$volume")

            exoPlayer.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    val name = stateName(playbackState)
                    Log.d(DEBUG_TAG, "onPlaybackStateChanged: $name")
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    playing = isPlaying
                    Log.d(DEBUG_TAG, "onIsPlayingChanged: $isPlaying, volume=${exoPlayer.volume}")
                    if (isPlaying && !hasStartedFadeIn) {
                        hasStartedFadeIn = true
                        fadeVolume(0f, targetVolume, AMBIENT_FADE_IN_MS)
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    playing = false
                    Log.e(DEBUG_TAG, "onPlayerError: ${error.errorCodeName}", error)
                    onError()
                }
            })

            exoPlayer.setMediaItem(MediaItem.fromUri(uri))
            exoPlayer.prepare()
            // The handle is marked playing before the player confirms it, so isPlaying is true
            // during buffering until the listener updates it.
            playing = true
            exoPlayer.playWhenReady = true
        } catch (e: Exception) {
            // On failure the player reference is cleared so later fade, stop and release calls
            // skip it, and the caller learns of it through onError.
            Log.e(DEBUG_TAG, "prepareAndPlay threw", e)
            playing = false
            player = null
            onError()
        }
    }

    private fun fadeVolume(from: Float, to: Float, durationMs: Long, onComplete: (() -> Unit)? = null) {
        val fh = fadeHandler
        val p = player
        // With no handler or player there is nothing to fade, so completion runs at once.
        if (fh == null || p == null) {
            onComplete?.invoke()
            return
        }
        // Cancels any running fade, and anything else posted on this handler, so two ramps never
        // set the volume against each other.
        fh.removeCallbacksAndMessages(null)
        // The step count is the duration divided by 50 ms, with a minimum of 1. For example, 500
        // ms gives 10 steps, while 30 ms gives 1 step, so the volume jumps straight to the target.
        val steps = (durationMs / AMBIENT_FADE_STEP_MS).coerceAtLeast(1).toInt()
        var i = 0
        val r = object : Runnable {
            override fun run() {
                i++
                val t = (i.toFloat() / steps).coerceIn(0f, 1f)
                // Fading from 0 to 0.8 in 10 steps sets 0.08, 0.16 and so on up to exactly 0.8 on
                // the last step.
                val v = from + (to - from) * t
                try { player?.volume = v } catch (_: Exception) {}
                // The runnable reschedules itself until the last step, then calls onComplete once.
                // A cancelled fade never calls it.
                if (i < steps) {
                    fh.postDelayed(this, AMBIENT_FADE_STEP_MS)
                } else {
                    onComplete?.invoke()
                }
            }
        }
        fh.post(r)
    }

    override fun start() {
        // Players are started automatically via prepare + playWhenReady.
        // No-op to satisfy interface.
    }

    override fun stop() {
        // This also cancels a fade started by stopWithFade, whose onComplete then never runs.
        fadeHandler?.removeCallbacksAndMessages(null)
        playing = false
        try {
            player?.stop()
        } catch (_: Exception) { }
    }

    override fun stopWithFade(durationMs: Long, onComplete: () -> Unit) {
        val p = player
        if (p == null) {
            playing = false
            onComplete()
            return
        }
        // The fade starts from the actual volume, so stopping during the fade-in ramps down from
        // where the volume is rather than from the target.
        val currentVolume = try { p.volume } catch (_: Exception) { targetVolume }
        fadeVolume(currentVolume, 0f, durationMs) {
            playing = false
            try { p.stop() } catch (_: Exception) { }
            onComplete()
        }
    }

    override fun release() {
        fadeHandler?.removeCallbacksAndMessages(null)
        try {
            player?.release()
        } catch (_: Exception) {
        } finally {
            // The reference is cleared even if release throws, so later calls see no player.
            player = null
        }
    }

    /**
     * Returns the tracked flag rather than asking the player.
     */
    override fun isPlaying(): Boolean = playing

    override fun setVolume(volume: Float) {
        // Sets the volume directly without changing targetVolume, so a running fade overwrites it
        // on its next step.
        try { player?.volume = volume } catch (_: Exception) { }
    }

    /**
     * Gives log lines a readable state name; unknown codes keep their number.
     */
    private fun stateName(state: Int): String {
        return when (state) {
            Player.STATE_IDLE -> "IDLE"
            Player.STATE_BUFFERING -> "BUFFERING"
            Player.STATE_READY -> "READY"
            Player.STATE_ENDED -> "ENDED"
            else -> "UNKNOWN($state)"
        }
    }
}
