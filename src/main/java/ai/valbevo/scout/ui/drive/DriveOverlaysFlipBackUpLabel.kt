/*
 * Composable lambda with a RowScope receiver, so it fits row-content slots, drawing "Flip back
 * up".
 */
package ai.valbevo.scout.ui.drive

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val DriveOverlaysFlipBackUpLabel: @Composable RowScope.() -> Unit = {
    Text("Flip back up")
}
