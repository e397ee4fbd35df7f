/*
 * Composable lambda with a RowScope receiver that draws the text "Take control" for row-content
 * slots.
 */
package ai.valbevo.scout.ui.drive

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val DriveOverlaysTakeControlLabel: @Composable RowScope.() -> Unit = {
    Text("Take control")
}
