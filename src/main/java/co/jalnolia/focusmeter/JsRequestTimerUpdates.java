/*
 * Starts the headless JS task "RequestTimerUpdate" from the intent's extras, passing null when
 * there are no extras.
 */
package co.jalnolia.focusmeter;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public class JsRequestTimerUpdates extends HeadlessJsTaskService {

  @Override
  protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
    Bundle extras = intent.getExtras();
    // The timeout is 3000 ms, longer than the alarm and event tasks, and running in the foreground
    // is allowed.
    return new HeadlessJsTaskConfig(
        "RequestTimerUpdate",
        extras != null ? Arguments.fromBundle(extras) : null,
        3000,
        true
    );
  }
}
