/*
 * Integer codes telling how a timer completed, with reminders or extensions.
 */
package co.jalnolia.focusmeter.BgAppNative.Services

object CompletedType {
    const val Completed = 1
    const val CompletedWithReminders = 2
    const val CompletedWithExtensionsOngoing = 3
    const val CompletedWithExtensionsEnded = 4
  }
