/*
 * Holds a position with a heading, where yaw defaults to zero in Kotlin constructor calls.
 */
package ai.valbevo.scout.model

data class Pose(val x: Float, val y: Float, val yaw: Float = 0f)
