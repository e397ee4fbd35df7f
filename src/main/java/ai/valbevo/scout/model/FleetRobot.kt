/*
 * Describes one robot in a fleet snapshot, where pose, autonomy, error and age can each be null.
 */
package ai.valbevo.scout.model

import com.google.gson.annotations.SerializedName

data class FleetRobot(
    val url: String,
    val pose: FleetPose?,
    val autonomy: AutonomyState?,
    val error: String?,
    @SerializedName("age_s") val ageS: Float?,
    val pushed: Map<String, List<Float>> = emptyMap(),
)
