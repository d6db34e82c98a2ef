/*
 * Tests the sound modules called from JS. It covers picking a sound through the system picker,
 * playing and stopping sounds and ambient tracks, managing copied sound files, and the sound and
 * vibration a running session plays at stored timepoints. The events helper keeps only the lines
 * reported as events sent to JS. pickChime is the shared first step that leaves Chime.wav in app
 * storage.
 */
package co.jalnolia.focusmeter

import android.os.Vibrator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SoundsTest {
    private val app = StartedApp()

    private fun events(name: String) = app.output.filter { it.startsWith("event to JS: $name") }

    /**
     * The second line answers the picker with RESULT_OK and a content URI, as the picker activity
     * would.
     */
    private fun pickChime() = app.run("call RingtoneService selectRingtone [\"\", \"focus-end\"]", "result OK content://phone.media/Chime.wav")

    @Test
    fun pickedSoundIsCopiedAndACancelledPickSelectsNothing() {
        pickChime()
        // Cuts each event down to its status value, the text after "status":" up to the next
        // quote. The pick reports LOADING, then COMPLETED.
        assertEquals(listOf("LOADING", "COMPLETED"), events("RINGTONE_SELECT_STATUS").map { it.substringAfter("\"status\":\"").substringBefore('"') })
        // uriString is just the file name of the copy in app storage, while originalUri keeps the
        // picked content URI, its slashes escaped as \/ in the JSON.
        assertTrue(app.output.last(), app.output.last().endsWith("{\"uriString\":\"Chime.wav\",\"name\":\"Chime.wav\",\"didSelect\":true,\"originalUri\":\"content:\\/\\/phone.media\\/Chime.wav\"}"))
        app.run("call RingtoneService selectRingtone [\"\", \"focus-end\"]", "result CANCELED")
        // A cancelled pick answers with didSelect false and no other keys.
        assertTrue(app.output.last().endsWith("{\"didSelect\":false}"))
    }

    @Test
    fun soundsPlayAndStopAndAMissingFileFallsBackOnlyWhenAllowed() {
        pickChime()
        app.run("call RingtoneService playRingtone [\"end\", \"Chime.wav\", 1, -1, false]", "call RingtoneService stopRingtone [\"end\"]")
        assertEquals(1, events("RINGTONE_PLAYING").size)
        assertEquals(1, events("RINGTONE_STOPPED").size)

        // gone.wav was never copied, yet with the last argument true the request still reports
        // playing.
        app.run("call RingtoneService playRingtone [\"a\", \"gone.wav\", 1, -1, true]")
        assertTrue(events("RINGTONE_PLAYING").last().contains("gone.wav"))
        app.run("call RingtoneService stopAllRingtones []", "call RingtoneService playRingtone [\"b\", \"gone.wav\", 1, -1, false]")
        // The instance key sits inside the event as an escaped JSON string, so the search looks
        // for \"b\".
        assertTrue(events("RINGTONE_PLAYING").none { it.contains("\\\"b\\\"") })
        // With the last argument false, the missing file gives RINGTONE_FILE_ERROR for b instead
        // of playing.
        assertTrue(events("RINGTONE_FILE_ERROR").any { it.contains("\\\"b\\\"") })

        // A play request with no sound named plays the default sound where that is allowed.
        app.run("service RingtonePlayerService TYPE=play-ringtone INSTANCE_KEY=c CAN_PLAY_DEFAULT_RINGTONE=true", "wait 0.5")
        assertTrue(events("RINGTONE_PLAYING").any { it.contains("\\\"c\\\"") })
    }

    @Test
    fun ambientSoundFromJsAndDuringASession() {
        app.run("call RingtoneService playAmbient [\"rain\", 40]", "call RingtoneService stopAmbient []")
        assertEquals(1, events("RINGTONE_STOPPED").count { it.contains("track:rain") })
        app.run("call RingtoneService playAmbient [\"no-such-track\", 40]")
        assertTrue(app.output.any { it.endsWith("rejected: AMBIENT_TRACK_NOT_FOUND No playable audio found for ambient track key: no-such-track") })

        app.run("storage Settings.AmbientSoundFocusEnabled true", "storage Settings.AmbientSoundFocusSelection cafe")
        // With ambient sound enabled for focus, starting the session alone plays the selected cafe
        // track, and pausing stops it.
        app.startSession()
        assertTrue(events("RINGTONE_PLAYING").any { it.contains("track:cafe") })
        app.run("call BgServiceWrapper requestTimerAction [\"ACTION_PAUSE\"]", "wait 1")
        assertTrue(events("RINGTONE_STOPPED").any { it.contains("track:cafe") })
    }

    @Test
    fun copiedSoundFilesAreCheckedListedAndDeleted() {
        pickChime()
        app.run("call RingtoneService checkRingtoneFilesExists [[\"Chime.wav\", null, \"gone.wav\"]]")
        // One answer per name, in order: the null entry stays null, the copied file gives true and
        // the missing one false.
        assertTrue(app.output.last().endsWith("resolved: [true,null,false]"))
        app.run("call RingtoneService deleteStorageFile [\"Chime.wav\"]", "call RingtoneService listStorageFiles []")
        // result holds the file list as a JSON string, so an empty folder shows as the string [].
        assertTrue(app.output.last().endsWith("{\"result\":\"[]\"}"))
    }

    @Test
    fun systemSoundsAndAnUnknownCollection() {
        app.run("call RingtoneService getDefaultRingtone []")
        assertTrue(app.output.last().contains("\"uriString\":\"content:\\/\\/settings\\/system\\/notification_sound\""))
        app.run("call RingtoneService listRingtones [\"other\"]")
        assertTrue(app.output.last().endsWith("rejected: UNKNOWN_COLLECTION Unknown collection type: other"))
    }

    @Test
    fun timepointsOfASessionPlayTheirSoundAndVibrateAndTheSoundStopsWithTheTimer() {
        pickChime()
        app.run(
            "storage RingTone.TimepointList {\"timepoint-0:1\":{\"enabled\":true,\"uriString\":\"Chime.wav\"}}",
            "storage Vibration.TimepointList {\"timepoint-0:1\":{\"enabled\":1}}",
        )
        app.startSession(focusSecs = 2)
        app.run("wait 2")
        assertTrue(events("RINGTONE_PLAYING").any { it.contains("Chime.wav") })
        val vibrator = shadowOf(app.host.app.getSystemService(Vibrator::class.java))
        // The vibrator got exactly this on-off pattern, in milliseconds.
        assertTrue(vibrator.pattern.contentEquals(longArrayOf(100, 250, 100, 250, 100, 600)))

        app.run("call BgServiceWrapper requestTimerAction [\"ACTION_STOP\"]", "wait 1")
        assertTrue(events("RINGTONE_STOPPED").any { it.contains("Chime.wav") })
    }

    @Test
    fun aSessionEndsWhenTheStoredTimepointsAreMalformed() {
        // Stored text that is not JSON at all must not keep the two-second session from ending.
        app.run("storage RingTone.TimepointList {not json")
        app.startSession(focusSecs = 2)
        app.run("wait 2")
        assertTrue(app.output.toString(), app.output.any { it.startsWith("notification 3: Focus | Ended") })
    }
}
