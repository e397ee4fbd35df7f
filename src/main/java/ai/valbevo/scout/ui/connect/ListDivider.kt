/*
 * Horizontal divider with 8 dp of padding above and below it.
 */
package ai.valbevo.scout.ui.connect

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The LazyItemScope receiver means it can only be called inside an item block of a lazy list.
 */
@Composable
fun LazyItemScope.ListDivider() = HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
