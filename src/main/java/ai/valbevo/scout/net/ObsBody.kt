/*
 * Named list of float values posted as an autonomy observation.
 */
package ai.valbevo.scout.net

data class ObsBody(val name: String, val values: List<Float>)
