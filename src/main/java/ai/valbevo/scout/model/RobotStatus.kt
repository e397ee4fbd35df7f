/*
 * Holds one whole status snapshot that Gson builds from JSON, with @SerializedName mapping
 * snake_case keys such as uptime_s onto the Kotlin properties.
 */
package ai.valbevo.scout.model

import com.google.gson.annotations.SerializedName

data class RobotStatus(
    val battery: Battery,
    val wifi: WifiInfo,
    val orientation: Orientation,
    val sentry: SentryState,
    val control: ControlInfo,
    val storage: StorageInfo,
    val recording: RecordingState,
    val pose: Pose? = null,
    @SerializedName("uptime_s") val uptimeS: Float,
)
