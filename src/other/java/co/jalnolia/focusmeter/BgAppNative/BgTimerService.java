package co.jalnolia.focusmeter.BgAppNative;

import android.content.Context;
import android.util.Log;

import co.jalnolia.focusmeter.BgAppRunner.Runner;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Date;

/**
 * Ticks the active session read from RN async storage: emits timepoint events
 * (natively or via JS) and pushes notification updates.
 */
@Deprecated
public class BgTimerService {
  final String TAG = "BgTimerService";

  Context mContext;

  FirebaseCrashlytics mCrashlytics;

  Runner.EventHandlers mHandlers;

  NotificationHelpers notificationHelpers;
  UserSettingsValues userSettings;

  int mMethod;

  boolean callJsMethodsAtTimepoints = false;

  ActiveSession mSession;

  // debugging bits
  int callJsCounter = 0;
  long lastCallJsTime = 0;
  /**
   * Starts with native timepoint handling. Call refreshSession before tick, since tick reads
   * mSession.
   */
  public BgTimerService(Context context, FirebaseCrashlytics crashlytics) {
    // context: android App context
    // crashlytics: Crashlytics instance
    this.mContext = context;
    this.mCrashlytics = crashlytics;

    notificationHelpers = new NotificationHelpers();
    userSettings = new UserSettingsValues();

    eventListener = new TimepointsEventListener(context);

    mMethod = TimepointHandlerMethod.UseNative;
  }

  public void setEventHandler(Runner.EventHandlers handler) {
    mHandlers = handler;
  }

  public void refreshSession() {
    // resync the state from storage
    RNAsyncStorage storage = RNAsyncStorage.Companion.getInstance(mContext);

    String activeSession = storage.get("activeSession");
    String timeFormat = storage.get("Settings.TimeFormat");

    mSession = ActiveSession.Parse(activeSession);

    if (timeFormat == null) {
      timeFormat = "12hr"; // default
    }

    userSettings.setTimeFormat(timeFormat);

    // reset timers since it could be a different session or just a reset
    lastCallJsTime = 0;
  }

  public void tick(boolean isSystemTick) {
    // mSession stays null until refreshSession has run.
    if (mSession.inTransition) {
      // transition time has it's own tick thing
      tickTransitionTimer(isSystemTick);
    } else {
      // regular time
      tickSessionTimer(isSystemTick);
    }
  }

  void tickSessionTimer(boolean isSystemTick) {
    boolean updateNotification = false;

    ActiveSession s = mSession;

    ElapsedTimeInfo info = this.getSessionElapsedTime(s);

    // timeLeft is already rounded and clamped at 0, so this cast never goes negative.
    int secsRemaining = (int)info.timeLeft;
    int totalDuration = (int)s.duration;

    // parse timepoints
    ArrayList<Integer> candidateTimepoints = mSession.eventTimepoints;
    ArrayList<Integer> presentlyEmittedTimepoints = getEmittedTimepoints(candidateTimepoints);
    ArrayList<Integer> timepointsToEmit = getTimepointsToEmit(
        presentlyEmittedTimepoints,
        candidateTimepoints,
        secsRemaining,
        totalDuration
    );

    if (timepointsToEmit.size() > 0) {
      // call js event emitter or handle native event
      debugLog("To emit: " + timepointsToEmit);

      switch (mMethod) {
        case TimepointHandlerMethod.UseNative:
          boolean sessionEnded = false;
          for (int timepoint : timepointsToEmit) {
            // Timepoint 0 marks the session end and wins over any other timepoint due in the same
            // tick.
            if (timepoint == 0) {
              sessionEnded = true;
            }
          }

          if (!sessionEnded) {
            // Non-system ticks still mark timepoints as emitted, but without firing their events.
            if (isSystemTick) {
              int sessionType = mSession.sessionType;
              for (int timepoint : timepointsToEmit) {
                eventListener.handleTimepoint(timepoint, totalDuration, sessionType);
              }
            }

            // now we should update the presently emitted timepoints
            RNAsyncStorage storage = RNAsyncStorage.Companion.getInstance(mContext);
            // Stored marks make later ticks skip these non-negative timepoints.
            for (Integer p: timepointsToEmit) {
              // update internal store
              addEmittedTimepoint(storage, p);
            }

            updateNotification = true;
          } else {
            // session is over!
            sessionTimerCompleted(mSession, info.endTime.getTime());

            return;
          }
          break;
        case TimepointHandlerMethod.UseJS:
          long now = nowTime();

          // At most one JS call per 4 seconds.
          if (now - lastCallJsTime < 4 * 1000) {
            debugLog("skipping call for js update");
            break;
          }

          debugLog("calling js update " + callJsCounter);
          callJsCounter++;
          lastCallJsTime = now;
          break;
      }
    } else {
      // no timepoints to emit, refresh the notification
      updateNotification = true;
    }

     if (updateNotification) {
       // present accurate info about timer
       NotificationHelpers.NotificationPayload payload= notificationHelpers
           .GetSessionNotificationInfo(s, info, userSettings);

      String serializedActions = payload.notificationActions.toString();

      mHandlers.onNotificationUpdate(
          payload.title,
          payload.message,
          payload.notificationType,
          payload.sessionIconColor,
          serializedActions,
          mContext
      );
     }
  }

  void tickTransitionTimer(boolean isSystemTick) {
    ActiveSession s = mSession;

    ElapsedTimeInfo txInfo = getTransitionElapsedTime(s);

    int secsRemaining = (int)txInfo.timeLeft;

    if (secsRemaining <= 0) {
      debugLog("tick transition timer reached 0, request Js update");
    }
  }

  long nowTime() {return new Date().getTime();}

  ElapsedTimeInfo getSessionElapsedTime(ActiveSession s) {
    // states 2 and 5 deplete from the current time, others stop at the pause start
    long now = (s.state != 2 && s.state != 5)
        ? s.startPauseTime
        : nowTime();

    // timeline on native occurs independently.
    // so apply tick rate here to modify the depletion speed
    double tickScaleFactor = s.tickScaleFactor;

    // changing the tick multiple makes it go faster
    double elapsedSecs = (now - s.startTime - s.totalPausedTime)
        * 1.0
        / 1000
        / tickScaleFactor;

    // Example: duration 60, tickScaleFactor 0.5 and 10 s of wall time give 20 s elapsed and 40 s
    // left.
    long secsRemaining = Math
        .max(Math.round(s.duration - elapsedSecs), 0);

    // At factor 0.5 a 60 s session ends 30 s after startTime plus paused time.
    long endDate = (long)(s.startTime
        + s.totalPausedTime
        + s.duration * 1000 * tickScaleFactor);

    ElapsedTimeInfo info = new ElapsedTimeInfo();
    info.timeLeft = secsRemaining;
    info.endTime = new Date(endDate);

    return info;
  }

  ElapsedTimeInfo getTransitionElapsedTime(ActiveSession s) {
    double tickScaleFactor = s.tickScaleFactor;
    long txStart = s.transitionStartTime;
    long fakeNow = nowTime();

    double elapsedSecs = (fakeNow - txStart)
        * 1.0
        / 1000
        / tickScaleFactor;

    // Truncates instead of rounding as the session timer does, so 2.7 s left reports 2.
    long secsRemaining = (long)Math.max(s.transitionDuration - elapsedSecs, 0);

    long endDate = (long)(txStart + s.transitionDuration * 1000 * tickScaleFactor);

    ElapsedTimeInfo info = new ElapsedTimeInfo();
    info.timeLeft = secsRemaining;
    info.endTime = new Date(endDate);

    return info;
  }

  void addEmittedTimepoint(RNAsyncStorage storage, double timepoint) {
    // The key has to match getEmittedTimepoints, which builds "timepoint-" plus the int.
    String key = "timepoint-" + NumberHelper.DoubleString(timepoint);

    storage.set(key, "1");
    debugLog("updated emit value: " + key);
  }

  ArrayList<Integer> getEmittedTimepoints(ArrayList<Integer> candidateTiempoints) {
    RNAsyncStorage storage = RNAsyncStorage.Companion.getInstance(mContext);

    ArrayList<Integer> presentlyEmittedTimepoints = new ArrayList<>();

    try {
      for (int i = 0; i < candidateTiempoints.size(); i++) {
        int timepoint = candidateTiempoints.get(i);

        String storageKey = "timepoint-" + timepoint;

        String value = storage.get(storageKey);

        // Only the exact value "1" counts as emitted.
        if (value != null && value.equals("1")) {
          presentlyEmittedTimepoints.add(timepoint);
        }
      }
    } catch (Exception e){
      // On a read error only the timepoints found so far count as emitted, so the rest may fire
      // again.
      debugLog("Error while parsing emitted timepoints: " + e.getMessage());
    }

    return presentlyEmittedTimepoints;
  }

  ArrayList<Integer> getTimepointsToEmit(
      ArrayList<Integer> presentlyEmittedTimepoints,
      ArrayList<Integer> candidateTimepoints,
      int secsRemaining,
      int totalSecs
  ) {
    ArrayList<Integer> timepoints = new ArrayList<>();
    // simple algo right now: non-negative timepoints count down from the end,
    // negative ones are offsets from the start

    for (int i = 0 ; i < candidateTimepoints.size(); i++) {
      int candidate = candidateTimepoints.get(i);
      // True when the timepoint is not yet stored as emitted.
      boolean pastDue = presentlyEmittedTimepoints.indexOf(candidate) == -1;
      // A negative timepoint is due once elapsed time reaches its magnitude, e.g. with totalSecs
      // 1500, -300 is due at 1200 s left or less, until it is stored as emitted.
      boolean isQueued = pastDue && candidate < 0 && secsRemaining <= totalSecs + candidate;

      // A non-negative timepoint fires once time left drops to it, e.g. 60 at 60 s left or below.
      if ((pastDue && secsRemaining <= candidate) || isQueued ) {
        timepoints.add(candidate);
      }
    }

    return  timepoints;
  }

  /**
   * fakeNow is the computed end time in milliseconds; session is not read here.
   */
  void sessionTimerCompleted(ActiveSession session, long fakeNow) {
    SessionTimerCompletedHandler handler = new SessionTimerCompletedHandler();
    handler.handle(mContext, fakeNow);
  }

  /**
   * Methods for using JS or native at timepoints.
   */
  class TimepointHandlerMethod {
    static final int UseJS = 1;
    static final int UseNative = 2;
  }

  private void debugLog(String msg) {
    Log.i(TAG, msg);

    String cmsg = TAG + ": " + msg;

    mCrashlytics.log(cmsg);
  }

  // native based timer emitter handler
  TimepointsEventListener eventListener;
}
