/*
 * Offers a static hook that ignores its arguments and does nothing.
 */
package co.jalnolia.focusmeter;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper {
  static public void initializeFlipper(Context context, ReactInstanceManager instanceManager) { }
}
