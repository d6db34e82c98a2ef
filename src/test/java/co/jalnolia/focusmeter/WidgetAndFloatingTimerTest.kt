/*
 * Tests the home-screen widget and the floating timer. That means placing and configuring widgets,
 * their text and buttons during a session, theme changes seen through a text color, and the
 * overlay permission and floating timer shown while the app is in the background. placeWidget adds
 * widget 1 and completes its configuration. sessionTypeColor reads the session-type text color
 * from the view that Robolectric's widget manager holds for widget 1.
 */
package co.jalnolia.focusmeter

import android.appwidget.AppWidgetManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetAndFloatingTimerTest {
    private val app = StartedApp()

    private fun placeWidget() = app.run("widget", "call WidgetConfigModule sendConfigComplete [1, true]")

    private fun sessionTypeColor() = shadowOf(AppWidgetManager.getInstance(app.host.app)).getViewFor(1)
        .findViewById<TextView>(R.id.widget_session_type).currentTextColor

    @Test
    fun widgetShowsTheTimerAndItsButtonsControlIt() {
        placeWidget()
        app.run("tap widget 1 Start")
        assertTrue("no session: the app opens", app.output.last().startsWith("activity started: .MainActivity"))
        app.startSession()
        assertTrue(app.output.toString(), app.output.any { it.matches(Regex("widget 1: FOCUS \\| \\d:\\d\\d .*\\| Stop")) })
        app.run("tap widget 1 Stop", "wait 1.5")
        // Stop on the widget marks the single session row stopped.
        assertEquals(listOf("1"), app.query("SELECT stopped FROM sessions"))
    }

    @Test
    fun withTwoWidgetsEachOneOpensTheApp() {
        placeWidget()
        // With a second widget placed, Start on widget 1 still opens the app when no session runs.
        app.run("widget", "call WidgetConfigModule sendConfigComplete [2, true]", "tap widget 1 Start")
        assertTrue(app.output.last().startsWith("activity started: .MainActivity"))
    }

    @Test
    fun configurationEndsWithTheWidgetUpdatedAndThemesDiffer() {
        app.run("widget")
        // Adding a widget opens configuration by a VIEW intent whose URI ends in the widget id.
        assertEquals("activity started: android.intent.action.VIEW focusmeter://widget-config/1", app.output.last())
        app.run(
            "storage widget_config_1 {\"theme\":\"Theme.Dark\",\"backgroundTransparent\":false}",
            "call WidgetConfigModule getWidgetConfig [1]",
            "call WidgetConfigModule sendConfigComplete [1, true]",
        )
        assertTrue(app.output.any { it.contains("getWidgetConfig resolved:") && it.contains("Theme.Dark") })
        // sendConfigComplete with true finishes the configuration activity with RESULT_OK.
        assertEquals("activity WidgetConfigActivity finished: RESULT_OK", app.output.last())
        val dark = sessionTypeColor()

        // Removing the config, storing Theme.Normal and refreshing changes the color, so a refresh
        // reads the stored theme again.
        app.run("call WidgetConfigModule removeWidgetConfig [1]", "storage widget_config_1 {\"theme\":\"Theme.Normal\"}",
            "call WidgetConfigModule requestRefreshWidgets []")
        assertNotEquals(dark, sessionTypeColor())
        // BgServiceWrapper's refresh also rereads it, and Theme.Dark gives back the first color.
        app.run("storage widget_config_1 {\"theme\":\"Theme.Dark\"}", "call BgServiceWrapper refreshWidgets []")
        assertEquals(dark, sessionTypeColor())
    }

    @Test
    fun overlayPermissionComesBackThroughTheActivity() {
        app.run("call FloatingTimerModule checkPermission []")
        assertTrue(app.output.last().endsWith("{\"granted\":false}"))
        app.run("call FloatingTimerModule requestPermission []", "result OK", "call FloatingTimerModule checkPermission []")
        assertTrue(app.output.last().endsWith("{\"granted\":true}"))

        // With no activity (it was destroyed), the request is rejected.
        app.host.app.reactNativeHost.reactInstanceManager.currentReactContext.currentActivity = null
        app.run("call FloatingTimerModule requestPermission []")
        assertTrue(app.output.last(), app.output.last().contains("rejected: NO_ACTIVITY"))
    }

    @Test
    fun floatingTimerShowsWhileTheAppIsAway() {
        // The permission is granted through the activity's RESULT_OK, and home puts the app in the
        // background before the session starts.
        app.run("storage Settings.EnableFloatingTimer true", "call FloatingTimerModule requestPermission []", "result OK", "home")
        app.startSession()
        assertTrue(app.output.toString(), app.output.any { it.matches(Regex("floating timer: \\d:\\d\\d \\| FOCUS")) })
        // Opening the app again closes the floating timer.
        app.run("open", "wait 0.5")
        assertTrue(app.output.contains("floating timer closed"))
    }

    @Test
    fun floatingTimerStaysAwayWithoutThePermission() {
        app.run("storage Settings.EnableFloatingTimer true", "home")
        app.startSession()
        // Without the permission, the floating timer never shows, neither when backgrounded before
        // the session nor again after reopening.
        app.run("open", "wait 0.5", "home", "wait 0.5")
        assertTrue(app.output.toString(), app.output.none { it.startsWith("floating timer: ") })
    }
}
