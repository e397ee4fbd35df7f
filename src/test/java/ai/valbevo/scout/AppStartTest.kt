/*
 * Boots MainActivity under Robolectric with the real application class and checks that the first
 * screen is the connect screen by finding its two section labels.
 */
package ai.valbevo.scout

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start: MainActivity in its host with the real ScoutApp opens on the Connect screen, in
 * landscape as the manifest asks (Robolectric doesn't apply the manifest's orientation).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w854dp-h480dp-land")
class AppStartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun startShowsConnectScreen() {
        // The test runs against whatever application class Robolectric created from the manifest,
        // so this fails if that class isn't ScoutApp.
        assertTrue(ApplicationProvider.getApplicationContext<android.app.Application>() is ScoutApp)
        compose.onNodeWithText("On your Wi-Fi").assertIsDisplayed()
        compose.onNodeWithText("Add by IP").assertIsDisplayed()
        // Prints the whole semantics tree to the test output; Int.MAX_VALUE lifts the depth limit
        // so nested nodes are included.
        println(compose.onRoot().printToString(maxDepth = Int.MAX_VALUE))
    }
}
