/*
 * Composable lambda with a RowScope receiver that draws "STOP" in bold, fitting slots typed as row
 * content.
 */
package ai.valbevo.scout.ui.drive

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal val DriveOverlaysStopLabel: @Composable RowScope.() -> Unit = {
    Text("STOP", fontWeight = FontWeight.Bold)
}
