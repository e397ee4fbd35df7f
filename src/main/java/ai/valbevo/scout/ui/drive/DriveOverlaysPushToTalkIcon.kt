/*
 * Composable lambda drawing the filled-circle FiberManualRecord icon described as "Push to talk";
 * with no tint given, it takes the surrounding content color.
 */
package ai.valbevo.scout.ui.drive

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val DriveOverlaysPushToTalkIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.FiberManualRecord, contentDescription = "Push to talk")
}
