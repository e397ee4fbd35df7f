/*
 * Tests the drive screen against the harness's robot: joystick frames and their rate, stopping,
 * tilt and headlight, the HUD, handing control over, sentry, recovery, heading hold, follow-me and
 * the overflow menu. Control frames are read back from the robot's log, where each line is "ws "
 * followed by the JSON frame. Checks that depend on timing step Robolectric's main looper in 10 ms
 * slices, so the app's periodic senders run about as they would in real time.
 */
package ai.valbevo.scout

import ai.valbevo.scout.ui.drive.JoystickMath
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import com.google.gson.JsonParser
import java.time.Duration
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DriveScreenTest : ScoutAppHarness() {
    /**
     * Parses every logged frame of one type; the prefix match needs type to be the first key of
     * each frame.
     */
    private fun frames(type: String) = robot.received("ws {\"type\":\"$type\"").map { JsonParser.parseString(it.removePrefix("ws ")).asJsonObject }
    /**
     * (vx, wz) pairs of the drive frames, in the order they were sent.
     */
    private fun drives() = frames("drive").map { it["vx"].asFloat to it["wz"].asFloat }
    private fun isZero(line: String) = JsonParser.parseString(line.removePrefix("ws ")).asJsonObject.let { it["vx"].asFloat == 0f && it["wz"].asFloat == 0f }
    private fun showsIcon(description: String) = compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()

    /** Runs the main thread for [ms] of its clock. */
    private fun runFor(ms: Long) {
        // Each 10 ms idle runs the main-looper tasks due by then; the short sleeps give other
        // threads time to deliver, and the final 200 ms lets the last frames reach the robot's
        // log.
        repeat((ms / 10).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(1) }
        Thread.sleep(200)
    }

    /** Drags the joystick from its centre by ([dx], [dy]) px, holds it for [holdMs], and releases. */
    private fun dragJoystick(dx: Float, dy: Float, holdMs: Long) {
        val root = compose.onAllNodes(isRoot()).onFirst()
        val height = root.fetchSemanticsNode().size.height
        // The joystick centre is taken as 124 dp in from the root's left edge and from its bottom
        // edge.
        val centre = with(compose.density) { Offset(124.dp.toPx(), height - 124.dp.toPx()) }
        // The drag moves in two equal steps after touching down at the centre.
        root.performTouchInput { down(centre); moveBy(Offset(dx / 2, dy / 2)); moveBy(Offset(dx / 2, dy / 2)) }
        runFor(holdMs)
        root.performTouchInput { up() }
        // 1.5 s after release covers the zero frames and the ping that follow.
        runFor(1_500)
    }

    @Test fun joystickSendsDriveFramesAtTwentyHertzThenZerosThenPings() {
        connectByIp()
        dragJoystick(30f, -60f, holdMs = 1_000)
        val moving = drives().filter { it != 0f to 0f }
        // Deflection is the drag divided by a 100 dp radius: at density 2 the radius is 200 px, so
        // the drag becomes (0.15, -0.3).
        val radius = with(compose.density) { 100.dp.toPx() }
        val expected = JoystickMath.toDrive(30f / radius, -60f / radius)
        // At 20 Hz a one-second hold gives about 20 frames; 18 to 23 allows for timing at either
        // end.
        assertTrue("${moving.size} frames in 1 s", moving.size in 18..23)
        assertEquals(expected.vx, moving.last().first, 0.001f)
        assertEquals(expected.wz, moving.last().second, 0.001f)
        assertTrue(expected.vx > 0 && expected.wz < 0) // up is forward; right turns with a negative wz
        val sent = robot.received("ws ").filterNot { it.contains("\"hello\"") }
        // Takes everything sent after the last non-zero drive frame.
        val afterRelease = sent.drop(sent.indexOfLast { it.contains("\"drive\"") && drives().isNotEmpty() && !isZero(it) } + 1)
        assertTrue(afterRelease.take(3).all { it.contains("\"drive\"") && isZero(it) })
        // Release sends exactly three zero frames, and the fourth frame after it is a ping.
        assertTrue(afterRelease[3].contains("\"ping\""))
    }

    @Test fun flippedRobotGetsNoDriveFrames() {
        // Flipped before connecting, so the robot is upside down from the first telemetry.
        robot.flip()
        connectByIp()
        awaitText("Scout is upside down")
        dragJoystick(0f, -60f, holdMs = 500)
        // Drive frames may still go out, but every one must be zero.
        assertTrue(drives().none { it != 0f to 0f })
    }

    @Test fun hudShowsTelemetryLatencyAndRecording() {
        robot.batteryPct = 9f
        robot.charging = true
        robot.rssiDbm = -61
        connectByIp()
        awaitText("⚡🔋 9%")
        assertTrue(shows("📶 -61dBm"))
        // Latency reads "--ms" until a round trip has been measured.
        await("latency") { shows("⏱", substring = true) && !shows("⏱ --ms") }
        assertFalse(shows("● REC"))
        click("Record clip")
        awaitText("● REC")
    }

    @Test fun tiltSliderAndHeadlightSendCommands() {
        connectByIp()
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1f) }
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0f) }
        await("tilt") { frames("tilt").size == 2 }
        // The slider's ends map to ±60°: progress 1 sends 60 and 0 sends -60.
        assertEquals(listOf(60f, -60f), frames("tilt").map { it["deg"].asFloat })
        click("Headlight")
        click("Headlight")
        await("light") { frames("light").size == 2 }
        // Two taps send full on (level 1), then off (level 0).
        assertEquals(listOf(1f, 0f), frames("light").map { it["level"].asFloat })
    }

    @Test fun stopSendsBurstAndStopCall() {
        connectByIp()
        compose.onNodeWithText("STOP").performClick()
        awaitText("Emergency stop sent")
        awaitLog("POST /api/v1/stop")
        runFor(500)
        // The joystick was never touched, so exactly three zero frames are the stop burst.
        assertEquals(3, drives().count { it == 0f to 0f })
    }

    @Test fun stopWithoutConfirmationSaysSoAndAsksForTheDriverRoleAgain() {
        robot.policyLoaded = true
        connectByIp()
        click("Follow me")
        awaitText("Following you")
        // The stop call fails; the app still reports the stop as sent, with a warning.
        robot.failPaths += "/api/v1/stop"
        compose.onNodeWithText("STOP").performClick()
        awaitText("Emergency stop sent — couldn't confirm with Scout, check the robot")
        // Stopping ends follow-me, so the app says hello again as driver.
        await("hello as driver") { frames("hello").last()["role"].asString == "driver" }
    }

    @Test fun anotherDriverCanBeTakenBackFrom() {
        connectByIp()
        await("control") { session.isDriver.value }
        // A second WebSocket client plays another app taking control.
        val other = OkHttpClient().newWebSocket(Request.Builder().url("${robot.baseUrl}/ws/control").build(), object : WebSocketListener() {})
        other.send("""{"type":"hello","client_id":"other","client":"test","role":"driver"}""")
        other.send("""{"type":"take_control"}""")
        awaitText("Another client is driving")
        compose.onNodeWithText("Take control").performClick()
        await("banner gone") { !shows("Another client is driving") }
        // The count holds the other client's take_control and the app's own.
        assertEquals(2, frames("take_control").size)
        other.cancel()
    }

    @Test fun sentryArmsAndDisarmsAndShowsRefusal() {
        connectByIp()
        await("telemetry") { app.sessionHolder.session.value?.telemetry?.value != null }
        click("Sentry")
        awaitLog("POST /api/v1/sentry {\"armed\":true}")
        // Waiting on telemetry between taps makes each tap toggle from the state the robot
        // reported.
        await("armed in telemetry") { session.telemetry.value?.sentry?.armed == true }
        click("Sentry")
        awaitLog("POST /api/v1/sentry {\"armed\":false}")
        await("disarmed in telemetry") { session.telemetry.value?.sentry?.armed == false }
        robot.failPaths += "/api/v1/sentry"
        click("Sentry")
        awaitText("Couldn't arm sentry")
    }

    @Test fun rollMeOverRecoversAFlippedRobot() {
        robot.flip()
        connectByIp()
        awaitText("Scout is upside down")
        compose.onNodeWithText("Roll me over").performClick()
        awaitLog("POST /api/v1/recover")
        await("upright") { !shows("Scout is upside down") }
        robot.flip()
        awaitText("Scout is upside down")
        // With recover failing, the button's error must show.
        robot.failPaths += "/api/v1/recover"
        compose.onNodeWithText("Roll me over").performClick()
        awaitText("Couldn't send recover to Scout")
    }

    @Test fun headingHoldFollowsTheRobotsAnswer() {
        connectByIp()
        await("behaviours") { showsIcon("Heading hold") }
        click("Heading hold")
        awaitLog("POST /api/v1/behaviors {\"name\":\"heading_hold\",\"enabled\":true}")
        // A short pause lets the robot's answer arrive before toggling back.
        runFor(200)
        click("Heading hold")
        awaitLog("POST /api/v1/behaviors {\"name\":\"heading_hold\",\"enabled\":false}")
    }

    @Test fun followMeSwitchesRoleAndTakeControlEndsIt() {
        robot.policyLoaded = true
        connectByIp()
        click("Follow me")
        awaitText("Following you")
        awaitLog("POST /api/v1/autonomy {\"enabled\":true}")
        // Follow-me hands driving to the robot, so the app rejoins as an observer.
        await("hello as observer") { frames("hello").last()["role"].asString == "observer" }
        // With autonomy-off failing, Take control must leave follow-me shown.
        robot.failPaths += "/api/v1/autonomy"
        compose.onNodeWithText("Take control").performClick()
        awaitText("Couldn't turn autonomy off")
        assertTrue(shows("Following you"))
        robot.failPaths.clear()
        compose.onNodeWithText("Take control").performClick()
        await("pill gone") { !shows("Following you") }
        awaitLog("POST /api/v1/autonomy {\"enabled\":false}")
        await("hello as driver") { frames("hello").last()["role"].asString == "driver" }
    }

    @Test fun followMeRefusedSaysSo() {
        robot.policyLoaded = true
        connectByIp()
        await("follow toggle") { showsIcon("Follow me") }
        // The policy is cleared after the toggle appears, so the robot refuses.
        robot.policyLoaded = false
        click("Follow me")
        awaitText("Robot refused autonomy (no policy loaded?)")
        assertFalse(shows("Following you"))
    }

    @Test fun overflowMenuOpensEachScreenAndDisconnects() {
        connectByIp()
        // Each menu item opens a screen showing its title, and Back returns to the drive screen
        // before the next item.
        for ((item, title) in listOf("Clips & media" to "Clips", "Behaviors & route" to "Behaviors", "Fleet" to "Fleet", "Settings" to "Settings")) {
            click("More")
            compose.onNodeWithText(item).performClick()
            awaitText(title)
            compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
            awaitText("STOP")
        }
        click("More")
        compose.onNodeWithText("Disconnect").performClick()
        awaitText("On your Wi-Fi")
        // Disconnect leaves no session.
        assertEquals(null, app.sessionHolder.session.value)
    }
}
