/*
 * Starts the headless JS task "JsEventEmitter" with the intent's extras converted to a JS map, or
 * null without extras.
 */
package co.jalnolia.focusmeter;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public class JsEventEmitter extends HeadlessJsTaskService {

  @Override
  protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
    Bundle extras = intent.getExtras();
    // The task has a 500 ms timeout and may also run in the foreground.
    return new HeadlessJsTaskConfig(
        "JsEventEmitter",
        extras != null ? Arguments.fromBundle(extras) : null,
        500,
        true
    );
  }
}
