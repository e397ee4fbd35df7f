package ai.valbevo.scout.net

import com.google.gson.annotations.SerializedName

/**
 * Turns scout mode (patrol) on with its waypoints, each [x, y] in metres, or off; a null radius is
 * left out of the JSON.
 */
data class ScoutModeBody(
    val enabled: Boolean,
    val waypoints: List<List<Float>> = emptyList(),
    @SerializedName("arrive_radius") val arriveRadius: Float? = null,
)
