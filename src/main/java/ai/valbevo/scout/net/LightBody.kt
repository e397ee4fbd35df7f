/*
 * JSON body carrying a single light level as a float.
 */
package ai.valbevo.scout.net

data class LightBody(val level: Float)
