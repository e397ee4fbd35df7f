/*
 * Reads the JSON key clip_id into the clipId field.
 */
package ai.valbevo.scout.model

import com.google.gson.annotations.SerializedName

data class RecordingStartResponse(
    @SerializedName("clip_id") val clipId: String
)
