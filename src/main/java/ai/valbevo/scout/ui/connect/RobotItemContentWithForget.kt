package ai.valbevo.scout.ui.connect

import ai.valbevo.scout.model.DiscoveredScout
import ai.valbevo.scout.ui.ScoutViewModel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Lazy list item showing a robot row that can be connected or forgotten. */
class RobotItemContentWithForget(
    private val items: List<DiscoveredScout>,
    private val vm: ScoutViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // i must lie within items, or List.get throws.
        val scout = items[i]
        // Both actions hold the same scout, so connect and forget always target one robot.
        RobotRow(scout, onConnect = ConnectRobotAction(vm, scout), onForget = ForgetRobotAction(vm, scout))
    }
}
