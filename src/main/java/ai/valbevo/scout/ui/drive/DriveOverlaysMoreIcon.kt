/*
 * Composable lambda drawing the vertical three-dot MoreVert icon with the accessibility
 * description "More" and a white tint that replaces the content color it would otherwise inherit.
 */
package ai.valbevo.scout.ui.drive

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val DriveOverlaysMoreIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.MoreVert,
        contentDescription = "More",
        tint = Color.White,
    )
}
