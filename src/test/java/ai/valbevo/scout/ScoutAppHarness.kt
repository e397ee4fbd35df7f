/*
 * Shared base for the UI tests. Each test gets a fresh local robot server and a MainActivity
 * launched under Robolectric in a landscape phone configuration. A rule chain orders setup so that
 * static singletons are cleared and the robot is listening before the activity starts, and the
 * robot is shut down after the activity closes. Helpers let real time pass while pumping the main
 * looper and Compose, so network replies and UI updates land, and they wrap finding, tapping and
 * waiting on screen text, icons and robot log lines.
 */
package ai.valbevo.scout

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.RobotStandIn

/**
 * The app as it starts (MainActivity, the real ScoutApp) beside the robot stand-in on 127.0.0.1,
 * on a phone held sideways, as for driving.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w854dp-h480dp-land")
abstract class ScoutAppHarness {
    /**
     * A new robot for each test, since JUnit makes a new instance per test; it listens only once
     * the rule chain starts it.
     */
    protected val robot = RobotStandIn()
    protected val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The outer rule runs before the Compose rule launches the activity and after it closes it.
     * This keeps the app from starting against stale singletons or a robot that is not yet
     * listening.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() { freshProcess(); robot.start() }
        override fun after() { robot.shutdown() }
    }).around(compose)

    /**
     * Robolectric gives each test a new Application but keeps static state, so the process-wide
     * singletons that hold the first one are cleared, as a new process would have them.
     */
    private fun freshProcess() {
        fun Class<*>.field(name: String) = getDeclaredField(name).apply { isAccessible = true }
        // Nulls the static instance of the shared AndroidViewModelFactory, so the next lookup
        // builds one for the new Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.field("_instance").set(null, null)
        // Reaches the delegate behind the top-level `dataStore` in the KnownRobotsStore file class
        // and clears its cached INSTANCE. These names are read by reflection, so renaming them
        // makes this line fail at run time.
        val dataStore = Class.forName("ai.valbevo.scout.discovery.KnownRobotsStoreKt").field("dataStore\$delegate").get(null)
        dataStore.javaClass.field("INSTANCE").set(dataStore, null)
    }

    protected val app: ScoutApp get() = ApplicationProvider.getApplicationContext()

    /** Lets real time pass for the network and the main thread run what is due, until [done]. */
    protected fun await(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
        // Uses wall-clock time, because the servers answer on their own threads.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            // done is checked first, so a condition that is already true returns at once. A
            // timeout throws IllegalStateException naming what was awaited.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(5)
            // Work posted to the main thread runs only when the looper is idled like this; Compose
            // then settles any recomposition.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            compose.waitForIdle()
        }
    }

    /** Lets the app and the network run for [ms] of real time. */
    protected fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        // Waits through await with a time-only condition, so the looper and Compose keep running
        // meanwhile.
        await("$ms ms to pass") { System.currentTimeMillis() > end }
    }

    /**
     * Throws if no session exists yet, so it is used only after connecting.
     */
    protected val session get() = app.sessionHolder.session.value!!

    /**
     * Matches log lines that start with [line], so a request with a body or query after it also
     * counts.
     */
    protected fun awaitLog(line: String) = await(line) { robot.received(line).isNotEmpty() }

    protected fun click(description: String) = compose.onNodeWithContentDescription(description).performClick()

    /** Taps [text] once any notice has gone, as the snackbar covers the bottom of the screen. */
    protected fun tap(text: String) {
        // This advances the Compose test clock, not real time, so only clock-driven UI such as the
        // notice timeout moves on.
        compose.mainClock.advanceTimeBy(5_000)
        // Scrolls first so that items below the visible part of a list can be tapped.
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    /**
     * Matches exact text unless [substring] is set, and is true when at least one node matches.
     */
    protected fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    protected fun awaitText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
        await("\"$text\"", timeoutMs) { shows(text, substring) }

    /**
     * Connects by host and port on the Connect screen and waits for the Drive screen and for the
     * reads that going Live starts, the last of which seeds the record toggle from the status.
     */
    protected fun connectByIp(port: Int = robot.port) {
        compose.onNodeWithText("Host or IP").performTextInput("127.0.0.1")
        // Replaces whatever the port field holds, whereas the host field is typed into.
        compose.onNodeWithText("Port").performTextReplacement(port.toString())
        // More than one node carries the text Connect; the last one in the tree is the one
        // clicked.
        compose.onAllNodesWithText("Connect").onLast().performClick()
        // STOP appears once the Drive screen is up.
        awaitText("STOP")
        awaitLog("GET /api/v1/status")
        settle(300) // for its answer
    }
}
