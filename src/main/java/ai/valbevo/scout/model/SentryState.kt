/*
 * Two flags, armed and recording, used in both RobotStatus and Telemetry.
 */
package ai.valbevo.scout.model

data class SentryState(val armed: Boolean, val recording: Boolean)
