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

/** The start: MainActivity in its host with the real ScoutApp opens on the Connect screen. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun startShowsConnectScreen() {
        assertTrue(ApplicationProvider.getApplicationContext<android.app.Application>() is ScoutApp)
        compose.onNodeWithText("On your Wi-Fi").assertIsDisplayed()
        compose.onNodeWithText("Add by IP").assertIsDisplayed()
        println(compose.onRoot().printToString(maxDepth = Int.MAX_VALUE))
    }
}
