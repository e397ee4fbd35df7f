/*
 * Reports whether recording is active, with a clip id that can be null.
 */
package ai.valbevo.scout.model

import com.google.gson.annotations.SerializedName

data class RecordingState(
    val active: Boolean,
    @SerializedName("clip_id") val clipId: String?
)
