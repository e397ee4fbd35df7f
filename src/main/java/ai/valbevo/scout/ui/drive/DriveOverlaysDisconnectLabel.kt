/*
 * Composable slot lambda that draws the fixed label "Disconnect".
 */
package ai.valbevo.scout.ui.drive

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val DriveOverlaysDisconnectLabel: @Composable () -> Unit = {
    Text("Disconnect")
}
