/*
 * Identifies a robot by device id, name, API number, version string and profile, and variant
 * defaults to "standard" in Kotlin calls.
 */
package ai.valbevo.scout.model

import com.google.gson.annotations.SerializedName

data class RobotInfo(
    @SerializedName("device_id") val deviceId: String,
    val name: String,
    @SerializedName("api_version") val apiVersion: Int,
    val version: String,
    val profile: String,
    val variant: String = "standard",
)
