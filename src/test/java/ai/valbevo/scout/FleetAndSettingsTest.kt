/*
 * Drives the Fleet and Settings screens of the running app against a local robot server and, in
 * the fleet tests, a fleet server that lists that robot plus an address where nothing listens. The
 * fleet is found in one of two ways: by firing the NSD discovery and resolve callbacks by hand
 * through Robolectric's shadow NsdManager, or by typing a host and port. Each test then checks the
 * screen text and what the servers recorded. The Settings tests set the robot's flags before
 * connecting, and one reopens the screen to show that it reads from the robot again.
 */
package ai.valbevo.scout

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.net.InetAddress
import java.net.ServerSocket
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import standin.FleetStandIn

/** The Fleet screen (from the Connect screen) and the Settings screen (from the Drive menu). */
class FleetAndSettingsTest : ScoutAppHarness() {
    /**
     * Opens a server socket on a free port and closes it at once, so nothing listens at this
     * address and every request to it fails to connect.
     */
    private val deadRobot = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
    /**
     * Started lazily, only in tests that touch it. It reports the live robot with its pose and
     * then the dead address with a connect error, in that order.
     */
    private val fleet by lazy { FleetStandIn(listOf(robot.baseUrl, deadRobot)).start() }

    private fun openFleet() {
        compose.onNodeWithText("Fleet").performClick()
        awaitText("Looking for a fleet commander…")
    }

    @Test fun discoveredFleetShowsStateAndTakesRouteAndAutonomy() {
        robot.policyLoaded = true
        openFleet()
        val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
        // The app must have registered its discovery listener for this service type before a found
        // service can be delivered; a null or empty list means it has not done so yet.
        await("fleet scan") { !nsd.getDiscoveryListeners("_scout-fleet._tcp.").isNullOrEmpty() }
        val found = NsdServiceInfo().apply { serviceName = "fleet"; serviceType = "_scout-fleet._tcp." }
        nsd.getDiscoveryListeners("_scout-fleet._tcp.")!!.single().onServiceFound(found)
        nsd.getResolveListeners(found)!!.single().onServiceResolved(NsdServiceInfo().apply {
            serviceName = "fleet"; host = InetAddress.getByName("127.0.0.1"); port = fleet.port
        })
        awaitText("Fleet commander: ${fleet.baseUrl}")
        // The fleet reports route 0 and field mode "stations"; the screen numbers stations from 1.
        awaitText("Route: station 1 · stations")
        assertTrue(shows("Station 3 (2.00, 2.00)"))
        assertTrue(shows(robot.baseUrl) && shows("Pose x=0.00 y=0.00 yaw=0.00"))
        assertTrue(shows("Autonomy off · policy loaded") && shows("Updated 0.0 s ago"))
        // The unreachable robot's row shows OkHttp's connect failure text, which begins with this
        // phrase.
        assertTrue(shows("Error: Failed to connect to", substring = true))

        // Station 3 is index 2 of the fleet's list, at (2, 2), so the route becomes 2 and is shown
        // as station 3.
        tap("Station 3 (2.00, 2.00)")
        awaitText("Route: station 3 · stations")
        assertEquals(2, fleet.route)
        // The autonomy switch is the only toggleable node. The fleet forwards the command to each
        // robot, and the live robot accepts it because its policy is loaded, which the next read
        // shows.
        compose.onNode(isToggleable()).performClick()
        awaitText("Autonomy on · policy loaded")
        assertTrue(fleet.log.contains("POST /api/v1/fleet/autonomy {\"enabled\":true}"))
        // One fleet read on connect and one after each of the two commands; any extra read in this
        // span, such as polling, breaks the count.
        assertEquals(3, fleet.log.count { it.startsWith("GET /api/v1/fleet") })

        // From here the route POST answers 500 while fleet reads still succeed.
        fleet.failPaths += "/api/v1/fleet/route"
        tap("Station 2 (2.00, 0.00)")
        awaitText("Route change failed")
        // With the fleet server gone, a refresh must show the app's own connection error to the
        // fleet.
        fleet.shutdown()
        click("Refresh")
        awaitText("Error: Failed to connect to", substring = true)
    }

    @Test fun fleetByHostAndPortAndItsErrors() {
        openFleet()
        compose.onNodeWithText("Host[:port]").performTextInput(deadRobot.removePrefix("http://"))
        tap("Connect")
        awaitText("Fleet commander: $deadRobot")
        // The address appears as a Java InetAddress with no host name prints it, hence the slash
        // before the IP.
        awaitText("Error: Failed to connect to /127.0.0.1:${deadRobot.substringAfterLast(':')}", substring = true)
    }

    private fun openSettings() {
        connectByIp()
        click("More")
        awaitText("Settings")
        compose.onNodeWithText("Settings").performClick()
        awaitText("Robot")
    }

    @Test fun settingsShowRobotInfoAutonomyAndApp() {
        robot.policyLoaded = true
        // Turns autonomy on at the robot directly, before the app connects, so Settings reads it
        // as already following.
        OkHttpClient().newCall(Request.Builder().url("${robot.baseUrl}/api/v1/autonomy")
            .post("""{"enabled":true}""".toRequestBody()).build()).execute().close()
        openSettings()
        awaitText("Name: Stand-in Scout")
        // Name, device ID, chassis, scoutd version, profile and API version come from the robot's
        // info reply, with variant "standard" shown capitalised. The last two lines are not in
        // that reply and come from the app itself.
        for (line in listOf("Device ID: standin-1", "Chassis: Standard", "scoutd version: standin-1.0", "Profile: indoor",
            "API version: 1", "Autonomy: policy loaded, following", "Version: 1.8.0 (build 12)", "Package: ai.valbevo.scout")) {
            assertTrue(line, shows(line))
        }
        // The teach entry leads to a screen that offers the patrol mode.
        compose.onNodeWithText("Teach the robot…").performClick()
        awaitText("Scout mode (patrol)")
    }

    @Test fun settingsShowDashesAndNoAutonomyWhenTheRobotDoesNotAnswer() {
        // Autonomy reads now answer 404, which the screen shows as not available.
        robot.autonomyAvailable = false
        openSettings()
        // Info fails only after the first visit, so the connect and the first Settings load are
        // unaffected. Reopening the screen then shows that Settings reads the info again each time
        // it opens.
        robot.failPaths += "/api/v1/info"
        // The back dispatcher must be called on the UI thread. Going back leaves Settings for the
        // screen where More is offered.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        click("More")
        awaitText("Settings")
        compose.onNodeWithText("Settings").performClick()
        awaitText("Name: —")
        assertTrue(shows("Device ID: —") && shows("API version: —"))
        assertTrue(shows("Autonomy: not available on this robot"))
    }
}
