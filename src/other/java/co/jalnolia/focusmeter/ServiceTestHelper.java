/*
 * Test support for changing the stored session state and timer settings in RN async storage. After
 * writing, it makes the background Runner re-read that state with fetchState or refreshState. Some
 * actions also ask BgServiceCaller for a UI update so the foreground shows the change.
 */
package co.jalnolia.focusmeter;

import android.content.Context;
import android.util.Log;

import co.jalnolia.focusmeter.BgAppNative.RNAsyncStorage;
import co.jalnolia.focusmeter.BgAppNative.Services.ActiveFlowService;
import co.jalnolia.focusmeter.BgAppNative.Services.ActiveSessionService;
import co.jalnolia.focusmeter.BgAppNative.Services.BgServiceCaller;
import co.jalnolia.focusmeter.BgAppRunner.Runner;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceTestHelper {
  Context mContext;
  BgService mService;

  Runner bgApp;

  public ServiceTestHelper(Context context, BgService service, Runner bgApp) {
    this.mContext = context;
    this.mService = service;
    this.bgApp = bgApp;
  }

  /**
   * Only after the storage update completes does the runner re-fetch, so it sees the new rate. A
   * factor of 0.5 makes a 60 s session deplete in 30 s.
   */
  public void overrideCurrentSessionTickRate(double tickScaleFactor) throws JSONException {
    RNAsyncStorage storage = RNAsyncStorage.Companion.getInstance(mContext);
    JSONObject overrideData = new JSONObject();
    overrideData.put("active.tickScaleFactor", tickScaleFactor);

    ActiveSessionService service = new ActiveSessionService(storage);
    service.updateActiveSession(overrideData).thenRun(()-> {
      bgApp.fetchState();

      debugLog("Updating session tick rate to be " + tickScaleFactor);
    });
  }

  public void refreshBgApp() {
    bgApp.refreshState();
  }

  public void clearActiveSession() {
    RNAsyncStorage storage = RNAsyncStorage.Companion.getInstance(mContext);
    ActiveSessionService service = new ActiveSessionService(storage);
    ActiveFlowService flowService = new ActiveFlowService(storage);

    // Runs in order: reset the transition, idle the session, restart the active flow, then refresh
    // the runner and UI.
    service.resetTransition()
        .thenApply(success -> {
          debugLog("Set active session to idle");

          return service.idleSession();
        })
        .thenRun(() -> {
          flowService.restart()
              .thenRun(() -> {
                debugLog("Restart active flow");

                // When no runner was given, only the state fetch is skipped and the UI update
                // request is still sent.
                if (bgApp != null) {
                  bgApp.fetchState();
                }

                BgServiceCaller bgService = new BgServiceCaller(mContext);

                bgService.requestUiUpdate();
              });
        });
  }

  /**
   * Waits 500 ms after sending the stop action, then refreshes. An interrupt prints the stack
   * trace and skips every refresh step.
   */
  public void forceStopSession() {
    bgApp.doNotificationAction(mContext, "ACTION_STOP");

    try {
      Thread.sleep(500);
      bgApp.fetchState();
      bgApp.refreshState();

      BgServiceCaller serviceCaller = new BgServiceCaller(mContext);

      serviceCaller.requestUiUpdate();

      debugLog("Force stop session");
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * The values are stored as strings, giving the next timer a 5-second transition.
   */
  public void setTimerAutoTransition() {
    RNAsyncStorage storage = RNAsyncStorage.Companion.getInstance(mContext);

    storage.set("Settings.AutoNextTimer", "true");
    storage.set("Settings.NextTimerTransitionTimeSecs", "5");

    debugLog("Setting auto transition");

  }

  /**
   * Only the flag is cleared, and the stored transition time is left in place.
   */
  public void disableTimerAutoTransition() {
    RNAsyncStorage storage = RNAsyncStorage.Companion.getInstance(mContext);

    storage.set("Settings.AutoNextTimer", "false");

    debugLog("Disabling auto transition");
  }

  private void debugLog(String msg) {
    Log.i("BgServiceTestHelper", msg);
  }
}
