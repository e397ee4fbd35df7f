package ai.valbevo.scout.model

/**
 * The autonomy subsystem's state: `enabled` is the master toggle, `loaded` is
 * whether autonomy is actually loaded on the robot.
 */
data class AutonomyState(
    val enabled: Boolean,
    val loaded: Boolean,
)
