package ai.valbevo.scout.ui.connect

import ai.valbevo.scout.model.DiscoveredScout
import ai.valbevo.scout.ui.ScoutViewModel

/** Connect action for a robot row that also offers a forget action. */
internal class ConnectRobotAction(
    private val vm: ScoutViewModel,
    private val robot: DiscoveredScout,
) : () -> Unit {
    /**
     * Holds the robot passed at construction, so later list changes cannot retarget it.
     */
    override fun invoke() {
        vm.connect(robot)
    }
}
