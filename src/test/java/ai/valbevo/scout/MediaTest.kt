/*
 * Checks the Drive screen's media features against the local robot server. These are the WHEP
 * video pull and its retries, push-to-talk over a WHIP publish with the mic permission and audio
 * mode it needs, snapshots and recordings saved to the media store, and the Clips screen. Tests
 * set the robot's flags and failing paths before or between steps, then watch the screen text, the
 * session state, and what the robot logged or stored. Saved files are read back from the media
 * store and compared byte for byte with what the robot serves.
 */
package ai.valbevo.scout

import ai.valbevo.scout.model.ConnectionState
import android.Manifest
import android.content.Context
import android.media.AudioManager
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.webrtc.AudioTrack
import standin.RobotStandIn

/** Live video, push-to-talk, snapshots, recordings and the Clips screen. */
class MediaTest : ScoutAppHarness() {
    private val audio get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * GETs a robot path, or POSTs to it with an empty body, and returns the reply bytes without
     * checking the status code.
     */
    private fun fetch(path: String, post: Boolean = false) = OkHttpClient().newCall(
        Request.Builder().url(robot.baseUrl + path).apply { if (post) post(ByteArray(0).toRequestBody()) }.build()
    ).execute().use { it.body!!.bytes() }
    /**
     * Reads media item 1 of the given kind (images or video) through the content resolver; the
     * tests expect it to be the one file the app saved.
     */
    private fun gallery(kind: String) = app.contentResolver.openInputStream(Uri.parse("content://media/external/$kind/media/1"))!!.use { it.readBytes() }
    /** The published mic track's enabled flag; null before the first publish. */
    private fun micEnabled(): Boolean? {
        // getDeclaredField finds only fields declared on the object's own runtime class, not
        // inherited ones; access checks are lifted so non-public fields can be read.
        fun Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
        // A null `whip` means nothing has been published yet. Otherwise its `audioTrack` is cast
        // to a WebRTC AudioTrack and its enabled flag is reported.
        return ((session.field("whip") ?: return null).field("audioTrack") as AudioTrack).enabled()
    }

    @Test fun liveVideoReachesTheScreen() {
        connectByIp()
        // Video may already be attached by the time connecting returns, so either the placeholder
        // or a track is accepted.
        assertTrue(shows("Connecting video…") || session.videoTrack.value != null)
        await("first frame") { !shows("Connecting video…") }
        assertTrue(robot.received("POST /whep").isNotEmpty())
        assertTrue(session.videoTrack.value != null)
    }

    @Test fun noVideoStreamDegradesAndIsRetriedUntilLive() {
        // With the camera off, the streams reply carries an empty WHEP URL, so the app has nothing
        // to pull.
        robot.cameraOn = false
        connectByIp()
        await("degraded") { session.state.value == ConnectionState.Degraded(ConnectionState.Degraded.What.VIDEO) }
        assertTrue(shows("Connecting video…"))
        // Only later streams replies carry the URL again, so reaching Live shows that the app asks
        // again.
        robot.cameraOn = true
        await("live with video") { session.state.value == ConnectionState.Live && !shows("Connecting video…") }
    }

    @Test fun failedVideoConnectionDegradesAndIsRetried() {
        robot.failPaths += "/whep"
        connectByIp()
        await("degraded") { session.state.value is ConnectionState.Degraded }
        // A second WHEP POST is the retry; the check accepts two or more, so a faster retry cycle
        // still passes.
        await("retried") { robot.received("POST /whep").size >= 2 }
        robot.failPaths -= "/whep"
        await("live with video") { session.state.value == ConnectionState.Live && !shows("Connecting video…") }
    }

    @Test fun talkWithoutMicPermissionAsksForIt() {
        connectByIp()
        click("Talk")
        // Pressing Talk without RECORD_AUDIO must request it and must publish nothing.
        assertTrue(Manifest.permission.RECORD_AUDIO in shadowOf(compose.activity).lastRequestedPermission.requestedPermissions)
        assertTrue(robot.whipOffers.isEmpty())
    }

    @Test fun pushToTalkPublishesOnceAndGatesTheMic() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        connectByIp()
        // Connecting takes full audio focus but leaves the audio mode normal until someone talks.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).lastAudioFocusRequest.durationHint)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        val talk = compose.onNodeWithContentDescription("Talk")
        // down holds the press until the matching up, like a finger held on a push-to-talk button.
        talk.performTouchInput { down(center) }
        await("WHIP publish") { micEnabled() == true }
        // The single offer the robot received must carry an audio media section.
        assertTrue(robot.whipOffers.single().contains("m=audio"))
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        talk.performTouchInput { up() }
        // Releasing mutes the published track rather than dropping it, and the audio mode returns
        // to normal.
        await("mic off") { micEnabled() == false && audio.mode == AudioManager.MODE_NORMAL }
        talk.performTouchInput { down(center) }
        await("mic on again") { micEnabled() == true }
        talk.performTouchInput { up() }
        assertEquals(1, robot.whipOffers.size) // published on first use only
    }

    @Test fun failedTalkbackPublishLeavesTheAppMuted() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Only the talkback publish fails with 500; video and the REST calls carry on.
        robot.failPaths += "/whip/talkback"
        connectByIp()
        val talk = compose.onNodeWithContentDescription("Talk")
        talk.performTouchInput { down(center) }
        awaitLog("POST /whip/talkback")
        talk.performTouchInput { up() }
        await("talk ended") { audio.mode == AudioManager.MODE_NORMAL }
        // No `whip` object is left after the failed publish, and the session stays Live, so a
        // talkback failure does not degrade the connection.
        assertEquals(null, micEnabled())
        assertEquals(ConnectionState.Live, session.state.value)
    }

    @Test fun snapshotIsSavedToTheGallery() {
        connectByIp()
        click("Snapshot")
        awaitText("Snapshot saved to Gallery")
        // The robot's snapshot depends only on its light and tilt, which are unchanged here, so
        // fetching it again gives the same bytes the app saved.
        assertArrayEquals(fetch("/api/v1/snapshot"), gallery("images"))
        robot.failPaths += "/api/v1/snapshot"
        click("Snapshot")
        // The failure text carries the HTTP status code.
        awaitText("Snapshot failed: HTTP 500")
    }

    @Test fun recordingStartsStopsAndSavesTheClip() {
        connectByIp()
        // Record clip is one toggle: the first tap starts recording, and the second stops it and
        // saves the clip.
        click("Record clip")
        awaitText("● REC")
        click("Record clip")
        awaitText("Clip saved to Gallery")
        assertFalse(shows("● REC"))
        // Stopping created exactly one clip on the robot, and the app downloaded it and saved the
        // same bytes.
        val clip = robot.clips.single()
        assertArrayEquals(clip.data, gallery("video"))
    }

    @Test fun recordingFailuresAreReported() {
        // Set before connecting, and only the start path fails.
        robot.failPaths += "/api/v1/recordings/start"
        connectByIp()
        click("Record clip")
        awaitText("Couldn't start recording")
        robot.failPaths.clear()
        click("Record clip")
        awaitText("● REC")
        robot.failPaths += "/api/v1/recordings/stop"
        click("Record clip")
        awaitText("Couldn't stop recording")
    }

    @Test fun recordToggleStartsFromTheRobotsState() {
        // Starts a recording on the robot before the app connects. The status read while going
        // Live reports it active, so the toggle begins in the recording state and one tap stops
        // it.
        fetch("/api/v1/recordings/start", post = true)
        connectByIp()
        awaitText("● REC")
        click("Record clip")
        awaitText("Clip saved to Gallery")
        // The saved clip was fetched through its download path, by id.
        assertTrue(robot.received("GET /api/v1/clips/${robot.clips.single().id}/download").isNotEmpty())
    }

    private fun openClips() {
        click("More")
        compose.onNodeWithText("Clips & media").performClick()
        awaitText("Clips")
    }

    @Test fun clipsScreenListsDownloadsAndDeletes() {
        // c2 starts 100 s after c1 and the robot lists newest first, so c2 is the first row.
        // 3_145_728 bytes is 3 × 1024 × 1024 and is shown as 3.0 MB, 2048 bytes is shown as 2 KB,
        // and 12.34 s is shown as 12.3s.
        robot.clips += RobotStandIn.Clip("c1", 1_700_000_000.0, 3f, "motion", ByteArray(2048))
        robot.clips += RobotStandIn.Clip("c2", 1_700_000_100.0, 12.34f, "manual", ByteArray(3_145_728))
        // Only c1's thumbnail fails, so exactly one preview appears.
        robot.failPaths += "/api/v1/clips/c1/thumbnail"
        connectByIp()
        openClips()
        awaitText("manual · 12.3s")
        assertTrue(shows("motion · 3.0s"))
        assertTrue(shows("· 3.0 MB", substring = true) && shows("· 2 KB", substring = true))
        await("one thumbnail") { compose.onAllNodesWithContentDescription("Clip preview").fetchSemanticsNodes().size == 1 }

        // The first Download icon belongs to c2, hence a saved video of 3_145_728 bytes.
        compose.onAllNodesWithContentDescription("Download").onFirst().performClick()
        awaitText("Saved to Gallery")
        assertEquals(3_145_728, gallery("video").size)

        compose.onAllNodesWithContentDescription("Delete").onFirst().performClick()
        // Cancel in the confirm dialog must leave both clips on the robot.
        compose.onNodeWithText("Cancel").performClick()
        assertEquals(2, robot.clips.size)
        compose.onAllNodesWithContentDescription("Delete").onFirst().performClick()
        // The dialog's Delete button is found by its text, unlike the row icons, which are found
        // by content description. Confirming removes c2 and leaves c1.
        compose.onNodeWithText("Delete").performClick()
        await("deleted") { !shows("manual · 12.3s") }
        assertEquals(listOf("c1"), robot.clips.map { it.id })
    }

    @Test fun clipsLoadFailureOffersRetry() {
        // Paths match exactly, so only the list read fails and the clip sub-paths still work.
        robot.failPaths += "/api/v1/clips"
        connectByIp()
        openClips()
        // "Server Error" is the reason phrase MockWebServer gives 5xx codes.
        awaitText("Error: HTTP 500 Server Error")
        robot.failPaths.clear()
        compose.onNodeWithText("Retry").performClick()
        awaitText("No clips yet.")
        // After a good load the Retry button is gone, and an empty list shows its own message.
        assertFalse(shows("Retry"))
    }
}
