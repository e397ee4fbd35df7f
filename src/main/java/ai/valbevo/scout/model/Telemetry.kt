/*
 * A snapshot that adds motors but leaves out RobotStatus's storage, recording, pose and uptime.
 */
package ai.valbevo.scout.model

data class Telemetry(
    val battery: Battery,
    val wifi: WifiInfo,
    val orientation: Orientation,
    val motors: Motors,
    val control: ControlInfo,
    val sentry: SentryState,
)
