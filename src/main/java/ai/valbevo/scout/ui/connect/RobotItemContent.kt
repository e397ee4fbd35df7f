package ai.valbevo.scout.ui.connect

import ai.valbevo.scout.model.DiscoveredScout
import ai.valbevo.scout.ui.ScoutViewModel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Lazy list item showing a robot row that can only be connected. */
class RobotItemContent(
    private val items: List<DiscoveredScout>,
    private val vm: ScoutViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // i must lie within items, or List.get throws before any row is drawn.
        val scout = items[i]
        // No forget action here, unlike RobotItemContentWithForget.
        RobotRow(scout, onConnect = ConnectRobotFromCardAction(vm, scout), onForget = null)
    }
}
