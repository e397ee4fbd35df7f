/*
 * Composable RowScope lambda whose output matches DriveOverlaysTakeControlLabel, kept as its own
 * separate value.
 */
package ai.valbevo.scout.ui.drive

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val DriveOverlaysTakeControlLabelSecond: @Composable RowScope.() -> Unit = {
    Text("Take control")
}
