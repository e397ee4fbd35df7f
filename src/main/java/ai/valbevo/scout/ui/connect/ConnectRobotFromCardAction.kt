package ai.valbevo.scout.ui.connect

import ai.valbevo.scout.model.DiscoveredScout
import ai.valbevo.scout.ui.ScoutViewModel

/** Connect action for a robot row without a forget action. */
internal class ConnectRobotFromCardAction(
    private val vm: ScoutViewModel,
    private val robot: DiscoveredScout,
) : () -> Unit {
    /**
     * Connects the robot held since construction, whatever the list index becomes later.
     */
    override fun invoke() {
        vm.connect(robot)
    }
}
