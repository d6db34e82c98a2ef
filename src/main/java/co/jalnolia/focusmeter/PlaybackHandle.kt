/*
 * Controls one sound playback: stop, release, volume, playing state.
 */
package co.jalnolia.focusmeter

interface PlaybackHandle {
  fun release()
  fun stop()
  fun setVolume(volume: Float)
  fun isPlaying(): Boolean
  /**
   * Default ignores delayMillis, stops immediately, then calls onComplete.
   */
  fun stopAfter(delayMillis: Long, onComplete: () -> Unit) {
    stop()
    onComplete()
  }
}
