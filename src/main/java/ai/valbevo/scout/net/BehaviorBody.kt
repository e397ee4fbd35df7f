/*
 * JSON body naming one behavior and whether to enable it.
 */
package ai.valbevo.scout.net

data class BehaviorBody(val name: String, val enabled: Boolean)
