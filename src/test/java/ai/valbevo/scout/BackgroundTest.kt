/*
 * Checks what the app does when the user leaves a live session, how the foreground service follows
 * the session, and how crash reports are written, pruned and delivered to the robot. The tests
 * drive the app through the shared harness. Crashes are simulated by calling the current default
 * uncaught-exception handler directly, with no thread dying. Delivery is checked in the robot's
 * received reports and in the files left in the crashes folder.
 */
package ai.valbevo.scout

import ai.valbevo.scout.crash.CrashReporter
import ai.valbevo.scout.session.ScoutSessionService
import android.app.PictureInPictureParams
import androidx.test.platform.app.InstrumentationRegistry
import com.google.gson.JsonParser
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Picture-in-picture STOP, the foreground service and crash reports. */
class BackgroundTest : ScoutAppHarness() {
    /**
     * callActivityOnUserLeaving runs the activity's user-leave hook on the main thread, the step
     * Android takes when the user presses Home.
     */
    private fun leaveApp() = InstrumentationRegistry.getInstrumentation().runOnMainSync {
        InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(compose.activity)
    }

    @Test fun leavingWhileLiveEntersPipWhoseStopEndsTheSession() {
        leaveApp()
        assertFalse(compose.activity.isInPictureInPictureMode) // not Live: no PiP
        connectByIp()
        leaveApp()
        assertTrue(compose.activity.isInPictureInPictureMode)
        // The test delivers the PiP mode change itself so the UI reacts to it; the check below
        // waits for the controls to hide.
        compose.runOnUiThread { compose.activity.onPictureInPictureModeChanged(true, compose.activity.resources.configuration) }
        await("controls hidden") { !shows("STOP") }

        // pipParams is private, so it is reached by reflection to inspect the one action the PiP
        // window offers.
        val params = MainActivity::class.java.getDeclaredMethod("pipParams").apply { isAccessible = true }
            .invoke(compose.activity) as PictureInPictureParams
        val stop = params.actions.single()
        assertEquals("STOP", stop.title)
        // Firing the action's PendingIntent plays the user tapping STOP in the PiP window.
        stop.actionIntent.send()
        awaitLog("POST /api/v1/stop")
        await("disconnected") { app.sessionHolder.session.value == null }
        // The wait needs at least three drive frames, and the next check asserts exactly three, so
        // the stop burst sends no more than that.
        await("stop burst") { robot.received("ws {\"type\":\"drive\"").size >= 3 }
        assertEquals(3, robot.received("ws {\"type\":\"drive\"").size)
    }

    @Test fun foregroundServiceNamesTheRobotWhileLive() {
        connectByIp()
        // The first service start recorded after connecting must be the session service.
        val started = shadowOf(app).nextStartedService
        assertEquals(ScoutSessionService::class.java.name, started.component!!.className)
        // The service is built from the recorded intent and run through onCreate and
        // onStartCommand to get its foreground notification.
        val service = Robolectric.buildService(ScoutSessionService::class.java, started).create().startCommand(0, 1).get()
        assertEquals("Connected to 127.0.0.1", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
        app.sessionHolder.disconnect()
        assertEquals(ScoutSessionService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    /**
     * Folder where the crash reporter writes one JSON file per report.
     */
    private val crashes get() = File(app.filesDir, "crashes")

    @Test fun uncaughtThrowablesAreKeptNewestFiveAndReachThePreviousHandler() {
        val seen = mutableListOf<Throwable>()
        // A recording handler is installed first so CrashReporter finds it as the previous handler
        // it must pass each throwable on to.
        Thread.setDefaultUncaughtExceptionHandler { _, t -> seen += t }
        CrashReporter.install(app)
        repeat(7) { i ->
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom $i"))
            // A few milliseconds between crashes keep their recorded times apart, so name order
            // follows crash order.
            Thread.sleep(3)
        }
        assertEquals(7, seen.size)
        // Of seven crashes five files remain; sorting by name puts the oldest first, so the last
        // must hold crash 6.
        val kept = crashes.listFiles()!!.sortedBy { it.name }
        assertEquals(5, kept.size)
        val newest = JsonParser.parseString(kept.last().readText()).asJsonObject
        assertTrue(newest["stack"].asString.contains("boom 6"))
        assertEquals("1.8.0 (12)", newest["app_version"].asString)
        assertTrue(newest.has("device") && newest.has("android") && newest.has("thread") && newest.has("crashed_at_ms"))
    }

    @Test fun pendingReportsAreSentOldestFirstWhenLive() {
        // No reporter is installed here, so these crashes go to the handler already in place when
        // the harness started the app.
        repeat(2) { i ->
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom $i"))
            Thread.sleep(3)
        }
        // A file that sorts before the real reports and holds text that isn't JSON; the checks
        // below show it is never sent and is left on disk.
        File(crashes, "crash-0.json").writeText("not json")
        connectByIp()
        await("two reports") { robot.crashReports.size == 2 }
        assertTrue(robot.crashReports[0]["stack"].asString.contains("boom 0"))
        assertTrue(robot.crashReports[1]["stack"].asString.contains("boom 1"))
        // Delivered reports are deleted, leaving only the unparseable file.
        await("delivered ones deleted") { crashes.listFiles()!!.size == 1 }
        assertEquals("crash-0.json", crashes.listFiles()!!.single().name)
    }

    @Test fun rejectedReportsAreKept() {
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        // The robot now refuses uploads, so the one report must survive.
        robot.acceptCrashReports = false
        connectByIp()
        awaitLog("POST /api/v1/app-crash")
        // Nothing signals that the refused upload has been handled, so a fixed pause gives the app
        // time before the file is checked.
        Thread.sleep(300)
        assertEquals(1, crashes.listFiles()!!.size)
    }
}
