/*
 * Reply to an observation post: an ok flag, a name and an integer dim.
 */
package ai.valbevo.scout.net

data class ObsAck(val ok: Boolean, val name: String, val dim: Int)
