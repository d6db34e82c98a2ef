/*
 * Covers what outlives a session's end. That includes reminder notifications after a completed
 * timer (also after the process is killed), alarms set from JS that come back as headless
 * AlarmUpdate tasks, and a running session restored by a boot broadcast. The reminder tests store
 * a 2-second interval and four reminders before the session starts.
 */
package co.jalnolia.focusmeter

import android.app.AlarmManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemindersAlarmsBootTest {
    private val app = StartedApp()

    @Test
    fun remindersComeAfterTheSessionUntilStopped() {
        app.run(
            "storage Settings.EnableTimerCompletedReminderWork true",
            "storage Settings.TimerCompletedReminderInterval 2",
            "storage Settings.TimerCompletedReminderNumTimes 4",
        )
        app.startSession(focusSecs = 2)
        app.waitFor { app.output.any { it.startsWith("notification 3: Focus | Ended") } }
        // The first reminder comes one interval (2 s) after the end.
        app.run("wait 2.8")
        // Notification 4 is the reminder, with Silence and Stop buttons, beside notification 3 of
        // the ended session.
        assertTrue(app.output.toString(), app.output.contains("notification 4: Focus timer completed | Reminder alerts until action is taken. | Silence | Stop []"))
        // Tapping the reminder opens the timer screen.
        val tapped = app.output.size
        app.run("tap 4 content")
        assertTrue(app.since(tapped).contains("activity started: .MainActivity focusmeter://android_app/timer-screen"))
        // Pressing Stop on the reminder cancels notification 4.
        app.run("tap 4 Stop", "wait 1.5")
        assertTrue(app.output.contains("notification 4 cancelled"))
        val mark = app.output.size
        // Four seconds spans two more 2-second intervals, so any reminder still scheduled would
        // appear after mark.
        app.run("wait 4")
        assertTrue(app.since(mark).none { it.startsWith("notification 4") })
    }

    @Test
    fun remindersGoOnAfterTheProcessEnds() {
        app.run(
            "storage Settings.EnableTimerCompletedReminderWork true",
            "storage Settings.TimerCompletedReminderInterval 2",
            "storage Settings.TimerCompletedReminderNumTimes 4",
        )
        app.startSession(focusSecs = 2)
        // The kill comes after the 2-second focus has ended.
        app.run("wait 5", "kill")
        val mark = app.output.size
        app.run("wait 10")
        // Ten more seconds reach the last reminder, which has only a Silence button.
        assertTrue(app.output.toString(), app.since(mark).contains("notification 4: Focus timer completed | This is the last reminder. | Silence []"))
        // Stop on notification 3, the ended session's, stops BgService.
        app.run("tap 3 Stop", "wait 1.5")
        assertTrue(app.since(mark).contains("service stopped: BgService"))
    }

    @Test
    fun alarmsFromJsReachJsAndWakeTheService() {
        // Alarm 8 is set far in the future and cancelled at once. Alarm 7's end time of 1000 ms
        // after the epoch is already past, so it fires within the one-second wait.
        app.run(
            "call BgServiceWrapper addAlarmClock [8, 4102444800000, null]",
            "call BgServiceWrapper cancelAlarm [8]",
            "call BgServiceWrapper addAlarmClock [7, 1000, \"due\"]",
            "wait 1",
        )
        // Exactly one AlarmUpdate task, so the cancelled alarm 8 never reaches JS.
        assertEquals(1, app.output.count { it.startsWith("headless JS task: AlarmUpdate") })
        assertTrue(app.output.contains("headless JS task: AlarmUpdate {\"AlarmService.Payload\":\"due\",\"AlarmService.EndTime\":1000,\"AlarmService.Id\":7}"))
        assertTrue("the watchdog starts the service", app.output.contains("notification 1: Loading... []"))
    }

    @Test
    fun aRunningSessionHasAlarmsAndAPausedOneNone() {
        app.startSession()
        val alarms = shadowOf(app.host.app.getSystemService(AlarmManager::class.java))
        assertTrue(alarms.scheduledAlarms.isNotEmpty())
        app.run("call BgServiceWrapper requestTimerAction [\"ACTION_PAUSE\"]", "wait 1")
        // Pausing removes every scheduled alarm and stores an empty id list under
        // AlarmWatchdog.Ids.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals("[]", app.stored("AlarmWatchdog.Ids"))
    }

    @Test
    fun bootRestoresTheRunningSession() {
        app.startSession()
        app.run("call BgServiceWrapper forceStopBgService []", "wait 0.5")
        assertFalse(BgService.isRunning)
        val mark = app.output.size
        // With the service force-stopped, the boot broadcast alone brings back notification 1 with
        // a running Focus countdown.
        app.run("broadcast android.intent.action.BOOT_COMPLETED", "wait 1.5")
        assertTrue(app.since(mark).any { it.matches(Regex("notification 1: \\d:\\d\\d \\| Focus .*")) })
    }
}
