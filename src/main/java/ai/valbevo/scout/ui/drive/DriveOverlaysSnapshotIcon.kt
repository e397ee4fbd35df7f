/*
 * Composable lambda drawing the CameraAlt camera icon described as "Snapshot", tinted with the
 * surrounding content color.
 */
package ai.valbevo.scout.ui.drive

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val DriveOverlaysSnapshotIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.CameraAlt, contentDescription = "Snapshot")
}
