/*
 * Composable slot lambda that draws the fixed label "Settings".
 */
package ai.valbevo.scout.ui.drive

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val DriveOverlaysSettingsLabel: @Composable () -> Unit = {
    Text("Settings")
}
