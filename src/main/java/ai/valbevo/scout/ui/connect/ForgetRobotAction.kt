package ai.valbevo.scout.ui.connect

import ai.valbevo.scout.model.DiscoveredScout
import ai.valbevo.scout.ui.ScoutViewModel

/** Forget action for a saved robot row. */
internal class ForgetRobotAction(
    private val vm: ScoutViewModel,
    private val robot: DiscoveredScout,
) : () -> Unit {
    override fun invoke() {
        // Forgets by deviceId only; other fields of the robot play no part.
        vm.forget(robot.deviceId)
    }
}
