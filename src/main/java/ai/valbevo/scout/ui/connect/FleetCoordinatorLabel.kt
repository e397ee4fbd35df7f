/*
 * Renders "Fleet coordinator →" with the arrow in the string, only within RowScope content.
 */
package ai.valbevo.scout.ui.connect

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable fun RowScope.FleetCoordinatorLabel() = Text("Fleet coordinator →")
