/*
 * Composable lambda drawing the same filled-circle icon as the push-to-talk icon, but described as
 * "Record" and likewise untinted.
 */
package ai.valbevo.scout.ui.drive

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val DriveOverlaysRecordIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.FiberManualRecord, contentDescription = "Record")
}
