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
 * ExoPlayer-backed [PlaybackHandle] for looping ambient audio.
 *
 * Must be used from a thread with a prepared Looper; all player
 * interactions occur on that Looper-bound thread.
 *
 * A 500ms linear fade-in from 0 to the target volume is applied after
 * onIsPlayingChanged(true), using a Handler-driven ramp loop.
 */
class AmbientPlayer : PlaybackHandle {
    private var player: ExoPlayer? = null
    private var handler: Handler? = null
    /**
     * The fade-in target, and the start volume stopAfter falls back to if reading the player
     * throws.
     */
    private var volume: Float = 1.0f
    /**
     * Never reset, so only the first time playback starts in this instance fades in. Later pause
     * and resume do not.
     */
    private var fadeInStarted = false
    private var isPlaying = false

    override fun release() {
        // Drops pending ramp steps so none runs afterwards.
        handler?.removeCallbacksAndMessages(null)
        try {
            player?.release()
        } catch (e: Exception) {
            return
        } finally {
            player = null
        }
    }

    override fun setVolume(level: Float) {
        try {
            player?.volume = level
        } catch (e: Exception) {
            // ExoPlayer may be disposed; ignore
        }
    }

    override fun stopAfter(
        durationMs: Long,
        onComplete: () -> Unit,
    ) {
        // With no player, this completes at once without ramping.
        val currentPlayer =
            player ?: run {
                isPlaying = false
                onComplete()
                return
            }
        val startVolume =
            try {
                currentPlayer.volume
            } catch (e: Exception) {
                volume
            }
        // onComplete runs on the handler thread after the last ramp step.
        rampVolume(startVolume, 0f, durationMs) {
            isPlaying = false
            try {
                currentPlayer.stop()
            } catch (e: Exception) {
                // best-effort
            }
            onComplete()
        }
    }

    override fun isPlaying(): Boolean = isPlaying

    override fun stop() {
        // This also cancels a pending stopAfter ramp, whose onComplete then never runs.
        handler?.removeCallbacksAndMessages(null)
        isPlaying = false
        try {
            player?.stop()
        } catch (e: Exception) {
            // best-effort
        }
    }

    /**
     * Linear volume ramp using Handler-driven loop.
     * Steps every 50ms for [durationMs], with at least one step to prevent
     * divide-by-zero. Silently swallows exceptions if player is released.
     * Without a handler or player, [onDone] is invoked right away.
     *
     * @param fromVolume starting volume
     * @param toVolume ending volume
     * @param durationMs total duration
     * @param onDone optional callback when ramp completes
     */
    fun rampVolume(
        fromVolume: Float,
        toVolume: Float,
        durationMs: Long,
        onDone: (() -> Unit)? = null,
    ) {
        val h = handler
        if (h != null && player != null) {
            // A new ramp cancels any ramp in progress, together with its onDone.
            h.removeCallbacksAndMessages(null)
            // 500 ms gives 10 steps, one every 50 ms. The first step is posted immediately, so the
            // last one lands at about 450 ms. Durations under 100 ms, including zero or negative,
            // give a single step.
            val steps = (durationMs / 50L).coerceAtLeast(1L).toInt()
            var step = 0

            h.post(
                object : Runnable {
                    override fun run() {
                        step++
                        val fraction = (step.toFloat() / steps).coerceIn(0f, 1f)
                        val currentVolume = fromVolume + (toVolume - fromVolume) * fraction
                        try {
                            player?.volume = currentVolume
                        } catch (e: Exception) {
                            // player might be released; ignore
                        }
                        if (step < steps) {
                            h.postDelayed(this, 50L)
                        } else {
                            onDone?.invoke()
                        }
                    }
                },
            )
            return
        }
        onDone?.invoke()
    }

    fun prepareAndPlay(
        context: Context,
        uri: Uri,
        audioAttributes: AudioAttributes,
        initialVolume: Float,
        onError: () -> Unit,
    ) {
        // Defensive: ensure we're on a thread with a Looper (caller's responsibility)
        if (Looper.myLooper() == null) {
            throw IllegalStateException(
                "ExoPlayerHandle must be used from a thread with a prepared Looper"
            )
        }

        try {
            val exoPlayer = ExoPlayer.Builder(context).build()
            this.player = exoPlayer
            // Ramps and listener callbacks run on the calling thread's Looper.
            this.handler = Handler(Looper.myLooper()!!)
            this.volume = initialVolume
            exoPlayer.setAudioAttributes(audioAttributes, false)
            exoPlayer.repeatMode = Player.REPEAT_MODE_ONE // repeat the current item
            exoPlayer.volume = 0f // start silent; fade-in ramps to the target volume
            Log.d(
                "AmbientExoPlayer",
                "prepareAndPlay: uri=$uri volume=$initialVolume",
            )
            exoPlayer.addListener(
                object : Player.Listener {
                    override fun onPlayerError(error: PlaybackException) {
                        isPlaying = false
                        Log.e(
                            "AmbientExoPlayer",
                            "onPlayerError: ${error.errorCodeName}",
                            error,
                        )
                        onError()
                    }

                    override fun onIsPlayingChanged(isPlayingFlag: Boolean) {
                        isPlaying = isPlayingFlag
                        Log.d(
                            "AmbientExoPlayer",
                            "onIsPlayingChanged: $isPlayingFlag, volume=${exoPlayer.volume}",
                        )
                        // The fade targets the volume in effect when playback first starts.
                        if (isPlayingFlag && !fadeInStarted) {
                            fadeInStarted = true
                            // Start fade-in ramp from 0 to targetVolume
                            rampVolume(0f, volume, 500L)
                        }
                    }

                    override fun onPlaybackStateChanged(playbackState: Int) {
                        Log.d(
                            "AmbientExoPlayer",
                            "onPlaybackStateChanged: ${playbackStateName(playbackState)}",
                        )
                    }
                },
            )
            exoPlayer.setMediaItem(MediaItem.fromUri(uri))
            exoPlayer.prepare()
            // Set before the listener reports. The error paths reset it.
            isPlaying = true
            exoPlayer.playWhenReady = true
        } catch (e: Exception) {
            Log.e("AmbientExoPlayer", "prepareAndPlay threw", e)
            isPlaying = false
            // player is null after a failure, so later calls on this instance do nothing and
            // stopAfter completes at once.
            player = null
            onError()
        }
    }

    private fun playbackStateName(state: Int): String =
        when (state) {
            1 -> "IDLE"
            2 -> "BUFFERING"
            3 -> "READY"
            4 -> "ENDED"
            else -> "UNKNOWN($state)"
        }
}
