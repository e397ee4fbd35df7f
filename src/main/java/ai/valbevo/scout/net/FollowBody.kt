/*
 * JSON body that turns follow mode on or off.
 */
package ai.valbevo.scout.net

data class FollowBody(val enabled: Boolean)
