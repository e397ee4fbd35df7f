/*
 * Pairs the left and right motor values as two floats.
 */
package ai.valbevo.scout.model

data class Motors(val left: Float, val right: Float)
