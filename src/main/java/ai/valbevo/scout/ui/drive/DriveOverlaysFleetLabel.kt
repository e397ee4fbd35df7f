/*
 * Composable slot lambda that draws the fixed label "Fleet".
 */
package ai.valbevo.scout.ui.drive

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val DriveOverlaysFleetLabel: @Composable () -> Unit = {
    Text("Fleet")
}
