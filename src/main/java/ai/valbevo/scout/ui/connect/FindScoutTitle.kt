/*
 * Renders the fixed heading "Find Scout"; no scope receiver is required.
 */
package ai.valbevo.scout.ui.connect

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable fun FindScoutTitle() = Text("Find Scout")
