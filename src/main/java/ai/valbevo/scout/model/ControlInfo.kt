package ai.valbevo.scout.model

import com.google.gson.annotations.SerializedName

/** Who holds the control link. */
data class ControlInfo(
    @SerializedName("driver_client_id") val driverClientId: String?,
    val failsafe: Boolean,
)
