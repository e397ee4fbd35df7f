/*
 * Holds roll, pitch and yaw angles plus a flag marking a flipped orientation.
 */
package ai.valbevo.scout.model

data class Orientation(val roll: Float, val pitch: Float, val yaw: Float, val flipped: Boolean)
