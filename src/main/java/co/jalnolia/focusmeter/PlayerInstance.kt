/*
 * Pairs a playback handle with its ringtone path.
 */
package co.jalnolia.focusmeter

data class PlayerInstance(
  val handle: PlaybackHandle,
  val ringtonePath: String,
)
