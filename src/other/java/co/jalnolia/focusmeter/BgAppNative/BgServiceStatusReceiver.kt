/*
 * Answers a status query by broadcasting BgService.isRunning to BgServiceResponseReceiver, passing
 * the caller's stop request along with it.
 */
package co.jalnolia.focusmeter.BgAppNative

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import co.jalnolia.focusmeter.BgService

class BgServiceStatusReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context?, intent: Intent?) {
    // With a null context nothing is read or sent.
    context?.let {
      val isRunning = BgService.isRunning
      Log.i("ReactNative", "checking service status: ${isRunning}")
      val responseIntent = Intent(context, BgServiceResponseReceiver::class.java)
      responseIntent.putExtra("BgServiceIsRunning", isRunning)
      // Passes the request's flag through unchanged; it is false when the intent is null or lacks
      // the extra.
      responseIntent.putExtra("ShouldStopBgService", intent?.getBooleanExtra("ShouldStopBgService", false) ?: false)
      context.sendBroadcast(responseIntent)
    }
  }
}
