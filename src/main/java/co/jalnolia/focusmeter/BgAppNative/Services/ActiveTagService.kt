/*
 * Top-level helper that writes info-level messages to Logcat under the ReactNative tag.
 */
package co.jalnolia.focusmeter.BgAppNative.Services

import android.util.Log

fun log(message: String){
  Log.i("ReactNative", message)
}
