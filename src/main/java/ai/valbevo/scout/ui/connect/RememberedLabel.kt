/*
 * Renders the fixed text "Remembered", callable only within a lazy list item.
 */
package ai.valbevo.scout.ui.connect

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable fun LazyItemScope.RememberedLabel() = Text("Remembered")
