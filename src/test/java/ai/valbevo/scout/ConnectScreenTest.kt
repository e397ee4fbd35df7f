/*
 * Tests the connect screen: robots found by NSD discovery, the manual host and port form,
 * remembered robots, and reconnecting after the control link drops. Discovery is played through
 * Robolectric's NsdManager shadow. announce waits for the app's scan listener, reports a service,
 * then answers the app's resolve request with host, port and TXT attributes. Connection state is
 * read from the session holder, so backoff delays are checked without the UI.
 */
package ai.valbevo.scout

import ai.valbevo.scout.model.ConnectionState
import android.Manifest
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ConnectScreenTest : ScoutAppHarness() {
    private val nsd get() = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
    /**
     * Listeners the app registered for this service type, written with the trailing dot NSD uses;
     * empty when no scan runs.
     */
    private fun scans() = nsd.getDiscoveryListeners("_scout._tcp.").orEmpty()

    /** Plays the network: the NSD scan finds a service, which resolves to [port] with TXT id/name. */
    private fun announce(id: String, name: String, port: Int = robot.port) {
        await("a discovery scan") { scans().isNotEmpty() }
        val found = NsdServiceInfo().apply { serviceName = "scout-$id"; serviceType = "_scout._tcp." }
        scans().single().onServiceFound(found)
        val resolved = NsdServiceInfo().apply {
            serviceName = found.serviceName
            host = InetAddress.getByName("127.0.0.1")
            this.port = port
            setAttribute("id", id)
            setAttribute("name", name)
        }
        // The last resolve listener is the app's latest request for this service.
        nsd.getResolveListeners(found)!!.last().onServiceResolved(resolved)
        // Lets the list recompose before callers check it.
        compose.waitForIdle()
    }

    private val connectionState get() = app.sessionHolder.session.value?.state?.value

    @Test fun discoveredRobotIsListedAndConnects() {
        announce("bot-1", "Kitchen Scout")
        assertTrue(shows("127.0.0.1:${robot.port}"))
        compose.onAllNodesWithText("Connect").onFirst().performClick()
        awaitText("STOP")
        assertTrue(robot.received("ws {\"type\":\"hello\"").isNotEmpty())
    }

    @Test fun discoveryListsEachIdOnce() {
        announce("bot-1", "Kitchen Scout")
        // Port 9 only gives this robot a distinct address; it is never connected to.
        announce("bot-2", "Garage Scout", port = 9)
        // Repeating bot-1 must not add a second row.
        announce("bot-1", "Kitchen Scout")
        assertEquals(1, compose.onAllNodesWithText("Kitchen Scout").fetchSemanticsNodes().size)
        assertTrue(shows("Garage Scout"))
    }

    @Test fun emptyScanOffersScanAgainAfterTenSeconds() {
        await("a discovery scan") { scans().isNotEmpty() }
        val first = scans().single()
        assertTrue(shows("Looking for Scout…"))
        // Ten seconds of the Compose test clock with nothing found must end the scan in its empty
        // state.
        compose.mainClock.advanceTimeBy(10_000)
        awaitText("No Scout found on this Wi-Fi.")
        compose.onNodeWithText("Scan again").performClick()
        awaitText("Looking for Scout…")
        // The old scan stopped and a new one started.
        assertFalse(first in scans())
        // Exactly one scan listener remains, the new one.
        assertEquals(1, scans().size)
    }

    @Test fun failedDiscoveryShowsItsMessage() {
        await("a discovery scan") { scans().isNotEmpty() }
        // The error code passed here must appear in the message as it stands.
        scans().single().onStartDiscoveryFailed("_scout._tcp.", 3)
        awaitText("Discovery unavailable (mDNS start failed: 3) — connect by IP below.")
    }

    @Test fun connectByHostAndPortShowsProgressThenDrive() {
        // Replies delayed by 800 ms keep the Connecting state on screen long enough to check it.
        robot.replyDelayMs = 800
        compose.onNodeWithText("Host or IP").performTextInput("127.0.0.1")
        compose.onNodeWithText("Port").performTextReplacement(robot.port.toString())
        compose.onAllNodesWithText("Connect").onLast().performClick()
        awaitText("Connecting…")
        assertTrue(shows("✓ Reachable"))
        awaitText("STOP")
        // The log is read under its lock; the app's first two requests must be info, then streams.
        assertEquals(listOf("GET /api/v1/info", "GET /api/v1/streams"), synchronized(robot.log) { robot.log.take(2) })
    }

    @Test fun hostAndPortRules() {
        val connect = { compose.onAllNodesWithText("Connect").onLast() }
        connect().assertIsNotEnabled() // blank host
        compose.onNodeWithText("Host or IP").performTextInput("127.0.0.1")
        // 70000 is above 65535, so the error shows and Connect stays disabled.
        compose.onNodeWithText("Port").performTextReplacement("70000")
        assertTrue(shows("Port must be 1–65535"))
        connect().assertIsNotEnabled()
        compose.onNodeWithText("Port").performTextReplacement("")
        connect().assertIsEnabled().performClick()
        // An empty port is accepted and falls back to 8080.
        assertEquals(8080, app.sessionHolder.target.value?.port)
    }

    @Test fun nothingListeningShowsConnectionLost() {
        // Binding port 0 and closing the socket picks a port that was free a moment ago, so
        // nothing answers there.
        val freePort = ServerSocket(0).use { it.localPort }
        compose.onNodeWithText("Host or IP").performTextInput("127.0.0.1")
        compose.onNodeWithText("Port").performTextReplacement(freePort.toString())
        compose.onAllNodesWithText("Connect").onLast().performClick()
        awaitText("Connection lost:", substring = true)
        assertTrue(shows("Retrying…", substring = true))
    }

    @Test fun rememberedRobotIsListedAndForgotten() {
        connectByIp()
        click("More")
        compose.onNodeWithText("Disconnect").performClick()
        awaitText("Remembered — not on this Wi-Fi")
        assertTrue(shows("127.0.0.1:${robot.port}"))
        // Remembered robots persist in a DataStore preferences file; its raw bytes are searched
        // for the id, not parsed.
        val store = File(app.filesDir, "datastore/known_robots.preferences_pb")
        // A robot added by IP is remembered under an id built from its host.
        assertTrue(String(store.readBytes()).contains("manual-127.0.0.1"))

        click("Forget")
        await("the robot forgotten") { !shows("Remembered — not on this Wi-Fi") }
        // Kept on disk, so it stays forgotten when the app starts again.
        assertFalse(String(store.readBytes()).contains("manual-127.0.0.1"))
    }

    @Test fun lostControlLinkBacksOffAndReconnects() {
        connectByIp()
        robot.offline = true
        val backoffs = mutableListOf<Long>()
        // The five delays sum to 15.5 s, inside the 30 s timeout.
        await("five reconnect attempts", timeoutMs = 30_000) {
            (connectionState as? ConnectionState.Lost)?.let { if (backoffs.lastOrNull() != it.retryInMs) backoffs += it.retryInMs }
            backoffs.size >= 5
        }
        // The delay doubles from 500 ms on each failed attempt: 500, 1 000, 2 000, 4 000, 8 000.
        assertEquals(listOf(500L, 1_000L, 2_000L, 4_000L, 8_000L), backoffs)
        assertTrue(shows("Reconnecting…"))
        robot.offline = false
        // The 20 s timeout leaves room for whichever backoff is already pending when the robot
        // comes back.
        await("Live again", timeoutMs = 20_000) { connectionState == ConnectionState.Live }
        assertTrue(shows("STOP"))
    }

    @Test fun asksForNotificationPermissionAtStart() {
        // The request is made at start, before the user does anything.
        val asked = shadowOf(compose.activity).lastRequestedPermission
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in asked.requestedPermissions)
    }
}
