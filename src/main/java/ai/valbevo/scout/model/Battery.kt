/*
 * Carries one battery reading: charge level, voltage and charging flag.
 */
package ai.valbevo.scout.model

data class Battery(val pct: Float, val voltage: Float, val charging: Boolean)
