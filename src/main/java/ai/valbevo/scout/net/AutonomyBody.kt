/*
 * JSON body with one flag, sent to both autonomy endpoints.
 */
package ai.valbevo.scout.net

data class AutonomyBody(val enabled: Boolean)
