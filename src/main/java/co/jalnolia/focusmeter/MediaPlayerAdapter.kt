/*
 * Wraps a MediaPlayer as a PlaybackHandle, forwarding each call directly; setVolume applies the
 * one value to both left and right channels.
 */
package co.jalnolia.focusmeter

import android.media.MediaPlayer

/**
 * [PlaybackHandle] adapter over an [android.media.MediaPlayer].
 */
class MediaPlayerAdapter(
    private val player: MediaPlayer,
) : PlaybackHandle {
    override fun isPlaying(): Boolean = player.isPlaying

    override fun setVolume(volume: Float) {
        player.setVolume(volume, volume)
    }

    override fun stop() = player.stop()

    override fun release() = player.release()
}
