/*
 * Starts the headless JS task "RequestTimerAction" with the intent's extras as data, or null when
 * there are none. It logs each start under the "ReactNative" tag.
 */
package co.jalnolia.focusmeter;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public class JsTimerAction extends HeadlessJsTaskService {

    @Override
    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        Bundle extras = intent.getExtras();
        Log.i("ReactNative", "Calling headless task - RequestTimerAction");
        // The task gets a 3000 ms timeout, and true allows it to run while the app is in the
        // foreground.
        return new HeadlessJsTaskConfig(
                "RequestTimerAction",
                extras != null ? Arguments.fromBundle(extras) : null,
                3000,
                true
        );
    }
}
