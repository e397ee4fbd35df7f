/*
 * Composable slot lambda that draws the fixed label "Clips".
 */
package ai.valbevo.scout.ui.drive

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val DriveOverlaysClipsLabel: @Composable () -> Unit = {
    Text("Clips")
}
