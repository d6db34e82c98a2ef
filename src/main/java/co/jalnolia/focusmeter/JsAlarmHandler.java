/*
 * Starts the headless JS task "AlarmUpdate" when this service runs. It passes the intent's extras
 * as the task data, or null when the intent has none.
 */
package co.jalnolia.focusmeter;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public class JsAlarmHandler extends HeadlessJsTaskService {

  @Override
  protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
    Bundle extras = intent.getExtras();
    Log.i("ReactNative", "Calling headless task - AlarmUpdate");
    // The task gets a 500 ms timeout, and true lets it run even while the app is in the
    // foreground.
    return new HeadlessJsTaskConfig(
        "AlarmUpdate",
        extras != null ? Arguments.fromBundle(extras) : null,
        500,
        true
    );
  }
}
