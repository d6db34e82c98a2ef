/*
 * Marks notification text for tests by adding the settable testPrefix and a part tag, so "Go" as a
 * title becomes "TEST-TITLE-Go". A test can also switch notification updates off and on again.
 */
package co.jalnolia.focusmeter;

public class TestNotificationTransformer extends NotificationTransformer {
  public String testPrefix = "TEST";
  /**
   * Starts true, so updates are allowed until ignoreNotificationUpdates is called.
   */
  boolean canUpdate = true;

  @Override
  public String parseTitle(String in) {
    return testPrefix + "-TITLE-" + in;
  }

  @Override
  public String parseMessage(String in) {
    return testPrefix + "-MSG-" + in;
  }

  @Override
  public String parseButton(String in) {
    return testPrefix + "-BTN-" + in;
  }

  public void ignoreNotificationUpdates() {
    canUpdate = false;
  }

  public void allowNotificationUpdates() {
    canUpdate = true;
  }

  @Override
  public boolean canUpdateNotification() {
    return canUpdate;
  }
}
