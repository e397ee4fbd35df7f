/*
 * JSON body giving a follow target's source, x/y position and confidence.
 */
package ai.valbevo.scout.net

data class FollowTargetBody(
    val source: String,
    val x: Float,
    val y: Float,
    val confidence: Float
)
