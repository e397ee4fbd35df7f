/*
 * Holds a fleet robot's x and y position with its yaw heading.
 */
package ai.valbevo.scout.model

data class FleetPose(val x: Float, val y: Float, val yaw: Float)
