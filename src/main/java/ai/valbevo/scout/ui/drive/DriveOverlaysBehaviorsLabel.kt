/*
 * Composable slot lambda that draws the fixed label "Behaviors".
 */
package ai.valbevo.scout.ui.drive

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val DriveOverlaysBehaviorsLabel: @Composable () -> Unit = {
    Text("Behaviors")
}
