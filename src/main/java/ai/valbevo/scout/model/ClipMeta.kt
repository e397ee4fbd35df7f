/*
 * Metadata for one recorded clip; Gson maps snake_case JSON keys such as started_at onto these
 * fields.
 */
package ai.valbevo.scout.model

import com.google.gson.annotations.SerializedName

data class ClipMeta(
    val id: String,
    @SerializedName("started_at") val startedAt: Double,
    @SerializedName("duration_s") val durationS: Float,
    val trigger: String,
    @SerializedName("size_bytes") val sizeBytes: Long,
)
