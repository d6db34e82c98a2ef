/*
 * Reads user preferences from an RNAsyncStorage instance and turns their stored strings into typed
 * values, falling back to a default when a key is missing or its value cannot be used. Each getter
 * does its own getItem call on the shared storage field, with no caching, and returns a
 * CompletableFuture that completes after the storage read. getAutoNextTimerInfo starts two of
 * these reads together and combines their results into one NextTimerTransitionSetting. The
 * UserSettings constants supply the storage keys.
 */
package co.jalnolia.focusmeter.BgAppNative.Services;

import co.jalnolia.focusmeter.BgAppNative.RNAsyncStorage;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

public class UserSettingsService2 {

    /**
     * Set once by the constructor; every getter reads through it.
     */
    RNAsyncStorage AsyncStorage;

    public UserSettingsService2(RNAsyncStorage rnAsyncStorage) {
        AsyncStorage = rnAsyncStorage;
    }

    public CompletableFuture<NextTimerTransitionSetting> getAutoNextTimerInfo()  {

        CompletableFuture<Boolean> autoNextTimer = this.getAutoNextTimer();
        CompletableFuture<Integer> transTime = this.getNextTimerTransitionDuration();
        // Both reads are started before joining, so they can run at the same time; if either
        // future fails, allOf fails and this lambda is skipped, so the returned future fails too.
        return CompletableFuture.allOf(autoNextTimer,transTime).thenApply(i -> {
            try {
                // allOf has already completed here, so these get calls return at once without
                // waiting.
                boolean autoNextTimerVal =  autoNextTimer.get();
                int transitionDuration = transTime.get();
                NextTimerTransitionSetting setting = new NextTimerTransitionSetting();
                setting.autoNextTimer = autoNextTimerVal;
                setting.transitionDuration = transitionDuration;
                return setting;
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        });
    }

    public CompletableFuture<Boolean> getAutoNextTimer() {
        return this.AsyncStorage.getItem(UserSettings.AutoNextTimer).thenApply(val -> {
                if(val == null)
                    return false;
                try {
                    // parseBoolean gives true only for "true" in any letter case, so "yes" or "1"
                    // both give false.
                    return Boolean.parseBoolean(val);
                }catch(Exception ex) {
                    ex.printStackTrace();
                    return false;
                }
        });
    }

    public CompletableFuture<Integer> getNextTimerTransitionDuration() {
        // A missing or non-integer value gives 5: "abc" gives 5 and "12" gives 12.
        return this.AsyncStorage.getItem(UserSettings.NextTimerTransitionTimeSecs).thenApply(val -> {
            if(val == null)
                return 5; //5 sec default
            try {
                return Integer.parseInt(val);
            }catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return 5;
        });
    }

    public CompletableFuture<Boolean> getNotificationFixEnable() {
        return this.AsyncStorage.getItem(UserSettings.NotificationFixEnable).thenApply(val -> {
            if(val == null)
                return false;
            try {
                // Same rule as getAutoNextTimer: only "true", ignoring case, gives true.
                return Boolean.valueOf(val);
            }catch(Exception ex) {
                ex.printStackTrace();
                return false;
            }
        });
    }

    //Defaults to "24hr" when not set
    public CompletableFuture<String> getDisplayTimeFormat() {
        // Any stored value other than null is returned as it is, without checking it.
        return this.AsyncStorage.getItem(UserSettings.DisplayTimeFormat).thenApply(val -> {
                if(val == null)
                    return "24hr";
                return val;
        });
    }

    public CompletableFuture<String> getBgAppServiceType() {
        return this.AsyncStorage.getItem(UserSettings.BgAppServiceType).thenApply(val -> {
            if(val == null)
                return "Java";
            // The match is case-sensitive, so "java" or "JavaScript" falls through and gives
            // "Java".
            if(val.equals("Java") || val.equals("Javascript"))
                return val;
            return "Java";
        });
    }

    /**
     * A non-static inner class, so each instance belongs to an enclosing UserSettingsService2;
     * getAutoNextTimerInfo creates one through its own implicit this.
     */
    public class NextTimerTransitionSetting {
        public boolean autoNextTimer;
        public int transitionDuration;
    }

    /**
     * Key strings passed to getItem; DisplayTimeFormat maps to the key "Settings.TimeFormat", not
     * a key named after the constant.
     */
    public class UserSettings {
        public static final String AutoNextTimer = "Settings.AutoNextTimer";
        public static final String NextTimerTransitionTimeSecs = "Settings.NextTimerTransitionTimeSecs";
        public static final String TimeSelectionIntervalRest = "Settings.TimeSelectionIntervalRest";
        public static final String TimeSelectionMaxTimeRest = "Settings.TimeSelectionMaxTimeRest";
        public static final String TimeSelectionInterval = "Settings.TimeSelectionInterval";
        public static final String DisplayTags = "Settings.DisplayTags";
        public static final String TimeSelectionMaxTime = "Settings.TimeSelectionMaxTime";
        public static final String WeekStartDay = "Settings.WeekStartDay";
        public static final String DisplayTimeFormat = "Settings.TimeFormat";
        public static final String ChartDisplayType = "Settings.ChartDisplayType";
        public static final String CompletedDisplayUnit = "Settings.CompletedDisplayUnit";
        public static final String KeepScreenOn = "Settings.KeepScreenOn";
        public static final String NotificationFixEnable = "Settings.NotificationFixEnable";
        public static final String AudioGlobalVolume = "Settings.AudioGlobalVolume";
        public static final String AudioProfile = "Settings.AudioProfile";
        public static final String BgAppServiceType = "Settings.BgAppServiceType";
        public static final String CalendarPanHandlerFixEnable = "Settings.CalendarPanHandlerFixEnable";
    }
}
