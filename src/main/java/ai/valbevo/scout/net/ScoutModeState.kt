package ai.valbevo.scout.net

import com.google.gson.annotations.SerializedName

/**
 * Scout mode as the robot runs it: the waypoints, laps completed, the index of the waypoint it
 * is heading for and the arrive radius in metres.
 */
data class ScoutModeState(
    val enabled: Boolean,
    val waypoints: List<List<Float>>,
    val laps: Int,
    val index: Int,
    @SerializedName("arrive_radius") val arriveRadius: Float,
)
