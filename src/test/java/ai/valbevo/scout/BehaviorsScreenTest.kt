/*
 * Exercises the Behaviors screen against the harness's robot: sentry arming, behaviour toggles,
 * patrol waypoints and base recall, phone-GPS follow-me, observation uploads and the Fleet link.
 * Each test connects, waits for the first telemetry and opens the screen from the More menu.
 * Requests are checked in the robot's log. Refusals are provoked by adding a path to
 * robot.failPaths or by clearing its policy or autonomy flags. GPS fixes are injected through
 * Robolectric's LocationManager shadow after the main looper's clock has moved on.
 */
package ai.valbevo.scout

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.google.gson.JsonParser
import java.time.Duration
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The Behaviors screen, reached from the Drive menu. */
class BehaviorsScreenTest : ScoutAppHarness() {
    /**
     * The screen scrolls, so each node is brought into view before it is checked or tapped.
     */
    private fun node(text: String) = compose.onNodeWithText(text).performScrollTo()

    private fun openBehaviors() {
        connectByIp()
        // The menu is used only once telemetry is in the session, so every test opens the screen
        // from the same state.
        await("telemetry") { app.sessionHolder.session.value?.telemetry?.value != null }
        click("More")
        awaitText("Behaviors & route")
        compose.onNodeWithText("Behaviors & route").performClick()
        awaitText("Scout mode (patrol)")
    }

    /** Plays GPS: a fix with 5 m accuracy, a second after the last one. */
    private fun fix(lat: Double, lon: Double) {
        // idleFor also runs whatever is queued on the main thread before the fix arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = lon; accuracy = 5f
                // The fix carries the current wall-clock and boot-clock times, so it reads as new,
                // not stale.
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            }
        )
    }

    @Test fun sentryCardArmsAndShowsRecording() {
        openBehaviors()
        tap("Sentry mode")
        awaitLog("POST /api/v1/sentry {\"armed\":true}")
        // Waiting on telemetry, not just the request, makes the switch check below see the state
        // the robot reported.
        await("armed") { app.sessionHolder.session.value!!.telemetry.value!!.sentry.armed }
        node("Sentry mode").assertIsOn()
        // Motion at the robot makes the armed card show that it is recording.
        robot.motion()
        awaitText("● Recording motion")
        tap("Sentry mode")
        awaitLog("POST /api/v1/sentry {\"armed\":false}")
    }

    @Test fun behaviourTogglesFollowTheRobotAndRefusalsReRead() {
        openBehaviors()
        tap("Auto recover")
        awaitLog("POST /api/v1/behaviors {\"name\":\"auto_recover\",\"enabled\":true}")
        // The switch follows the robot's answer, so it is polled until it turns on instead of
        // being asserted once.
        await("on") { runCatching { node("Auto recover").assertIsOn() }.isSuccess }
        // With the behaviors path failing, the next toggle is refused, the switch stays off and
        // the list is read again.
        robot.failPaths += "/api/v1/behaviors"
        tap("Heading hold")
        awaitText("Couldn't set heading_hold")
        node("Heading hold").assertIsOff()
        assertEquals(2, robot.received("GET /api/v1/behaviors").size) // once on Live, once after the refusal
    }

    @Test fun patrolIsUnavailableWithoutAPolicy() {
        openBehaviors()
        node("Not available — this robot has no policy configured.")
    }

    @Test fun patrolWaypointsStartAndStop() {
        robot.policyLoaded = true
        openBehaviors()
        tap("Start patrol")
        awaitText("Add at least one waypoint first")
        tap("Drop waypoint at robot")
        // Dropping at the robot uses its current pose, which starts at the origin.
        awaitText("#1  (0.00, 0.00)")
        node("x (m)").performTextInput("1.5")
        node("y (m)").performTextInput("-2")
        tap("Add")
        awaitText("#2  (1.50, -2.00)")
        tap("Drop waypoint at robot")
        awaitText("#3  (0.00, 0.00)")
        // Removing #3 leaves two waypoints, which is why the start request below carries exactly
        // two.
        compose.onAllNodesWithContentDescription("Remove waypoint 3").onFirst().performClick()
        // The only slider on this screen is the arrive radius; SetProgress sets it straight to
        // 0.5.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        awaitText("Arrive radius: 0.50 m")
        tap("Start patrol")
        // The exact body checks waypoint order, that 0 and -2 are sent as 0.0 and -2.0, and the
        // arrive_radius key.
        awaitLog("POST /api/v1/scout_mode {\"enabled\":true,\"waypoints\":[[0.0,0.0],[1.5,-2.0]],\"arrive_radius\":0.5}")
        awaitText("Patrolling 2 waypoints · lap 0 · at #", substring = true)
        // While patrolling, the app says hello again as an observer on the control link.
        await("hello as observer") { robot.received("ws {\"type\":\"hello\"").last().contains("\"observer\"") }
        robot.failPaths += "/api/v1/scout_mode"
        tap("Stop patrol")
        // A refused stop must leave the patrol shown as running.
        awaitText("Couldn't stop patrol")
        assertTrue(shows("Patrolling 2 waypoints", substring = true))
        robot.failPaths.clear()
        tap("Stop patrol")
        // Stop sends an empty waypoint list, yet the local list survives, as the next checks show.
        awaitLog("POST /api/v1/scout_mode {\"enabled\":false,\"waypoints\":[]}")
        awaitText("Start patrol")
        assertTrue(shows("#2  (1.50, -2.00)"))
        tap("Clear waypoints")
        await("cleared") { !shows("#1  (0.00, 0.00)") }
    }

    @Test fun patrolRulesAndRefusal() {
        robot.policyLoaded = true
        openBehaviors()
        // With status failing the app has no pose, so dropping a waypoint is refused.
        robot.failPaths += "/api/v1/status"
        tap("Drop waypoint at robot")
        awaitText("No pose from robot — can't drop a waypoint")
        robot.failPaths.clear()
        node("x (m)").performTextInput("1")
        node("y (m)").performTextInput("1")
        tap("Add")
        // The policy is removed after the screen opened; the robot refuses to start, and the card
        // then switches to its no-policy text.
        robot.policyLoaded = false
        tap("Start patrol")
        awaitText("Robot refused scout mode (no policy loaded?)")
        awaitText("Not available — this robot has no policy configured.")
    }

    @Test fun baseIsSetFromThePoseAndRecalled() {
        robot.policyLoaded = true
        openBehaviors()
        node("x (m)").performTextInput("2")
        node("y (m)").performTextInput("0")
        tap("Add")
        tap("Start patrol")
        // The patrol heads for (2, 0) until the robot is past x 0.3, so the base set below differs
        // from the origin.
        await("moving") { robot.pose().first > 0.3f }
        tap("Stop patrol")
        awaitText("Start patrol") // the patrol card is back to its set-up, so the cards below stay put
        tap("Set base here")
        awaitText("Base set to here")
        // The robot is stopped, so its pose read now matches the base the app stored.
        val (x, y) = robot.pose()
        awaitText("Base at (%.2f, %.2f)".format(x, y))
        tap("Recall to base")
        // The third scout_mode post, after start and stop, is the recall.
        await("recall") { robot.received("POST /api/v1/scout_mode").size == 3 }
        // Each log line is the method and path, a space, then the body; everything from the first
        // brace is parsed as JSON.
        val recall = JsonParser.parseString(robot.received("POST /api/v1/scout_mode").last().substringAfter(" {").let { "{$it" }).asJsonObject
        // The recall sends a single waypoint at the base, compared within 1 mm.
        assertEquals(x, recall["waypoints"].asJsonArray[0].asJsonArray[0].asFloat, 0.001f)
        assertEquals(y, recall["waypoints"].asJsonArray[0].asJsonArray[1].asFloat, 0.001f)
    }

    @Test fun followMeUsesThePhoneAsBeacon() {
        robot.policyLoaded = true
        openBehaviors()
        tap("Start follow-me")
        // Without the permission, the first tap has to ask for fine location.
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(compose.activity).lastRequestedPermission.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // With the permission granted, the second tap starts follow-me.
        tap("Start follow-me")
        awaitLog("POST /api/v1/follow {\"enabled\":true}")
        awaitText("Waiting for a GPS fix…")
        await("observer") { robot.received("ws {\"type\":\"hello\"").last().contains("\"observer\"") }
        fix(51.5, -0.1)
        // The first fix becomes the anchor, sent as target x 0.
        awaitText("GPS fix ±5 m · confidence 100%")
        fix(51.5 + 10 / 111_195.0, -0.1) // 10 m north: straight ahead
        await("two targets") { robot.followTargets.size == 2 }
        assertEquals(0f, robot.followTargets[0]["x"].asFloat, 0.01f)
        // The second target must read x ≈ 10 m within 5 cm: 10 / 111 195 degrees of latitude at
        // about 111 195 m per degree.
        assertEquals(10f, robot.followTargets[1]["x"].asFloat, 0.05f)
        assertEquals(1f, robot.followTargets[1]["confidence"].asFloat, 0f)
        // Recenter makes the next fix the new anchor, so a fix 0.1° further north still goes out
        // as x 0.
        tap("Recenter")
        fix(51.6, -0.1)
        await("re-anchored") { robot.followTargets.size == 3 }
        assertEquals(0f, robot.followTargets[2]["x"].asFloat, 0.01f)
        tap("Stop")
        awaitLog("POST /api/v1/follow {\"enabled\":false}")
        // Stopping follow-me says hello again as driver.
        await("driver") { robot.received("ws {\"type\":\"hello\"").last().contains("\"driver\"") }
    }

    @Test fun aDoubleStartAndAnEmergencyStopLeaveNoBeaconRunning() {
        robot.policyLoaded = true
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        openBehaviors()
        // A half-second reply delay lets the second tap land while the first request is still
        // pending.
        robot.replyDelayMs = 500
        tap("Start follow-me")
        tap("Start follow-me")
        await("two follow requests") { robot.received("POST /api/v1/follow {\"enabled\":true}").size == 2 }
        awaitText("Waiting for a GPS fix…")
        robot.replyDelayMs = 0
        // Back returns to the drive screen, where STOP is.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        awaitText("STOP")
        compose.onNodeWithText("STOP").performClick()
        awaitText("Emergency stop sent")
        // After the emergency stop a fix and a second of settling must produce no follow target
        // from either start.
        fix(51.5, -0.1)
        settle(1_000)
        assertTrue(robot.received("POST /api/v1/follow/target").isEmpty())
    }

    @Test fun followMeNeedsAPolicy() {
        // Permission is granted beforehand, so the robot's missing policy is the only thing in the
        // way.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        openBehaviors()
        tap("Start follow-me")
        awaitText("This robot has no policy — follow-me isn't available")
    }

    @Test fun observationIsSentOrReportedAsFailed() {
        openBehaviors()
        node("Name").performTextInput("lidar")
        // The text splits into three numbers, and the integer 1 goes out as 1.0 in the JSON.
        node("Values (comma-separated)").performTextInput("0.5, 1, 2.25")
        tap("Send observation")
        awaitText("Sent lidar (3 values)")
        awaitLog("POST /api/v1/autonomy/obs {\"name\":\"lidar\",\"values\":[0.5,1.0,2.25]}")
        // With autonomy off at the robot, the same send must report failure.
        robot.autonomyAvailable = false
        tap("Send observation")
        awaitText("Failed to send lidar (autonomy not configured?)")
    }

    @Test fun fleetButtonOpensFleet() {
        openBehaviors()
        tap("Fleet")
        awaitText("Looking for a fleet commander…")
    }
}
