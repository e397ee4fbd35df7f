/*
 * Describes a whole fleet snapshot read from JSON: the route number, field mode, coordinate field,
 * stations as float lists, and one entry per robot.
 */
package ai.valbevo.scout.model

import com.google.gson.annotations.SerializedName

data class FleetState(
    val route: Int,
    @SerializedName("field_mode") val fieldMode: String,
    @SerializedName("coord_field") val coordField: List<Float>,
    val stations: List<List<Float>>,
    val robots: List<FleetRobot>,
)
