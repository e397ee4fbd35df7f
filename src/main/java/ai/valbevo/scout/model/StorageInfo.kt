/*
 * Byte counts, as Long values, for stored clips and for remaining free space.
 */
package ai.valbevo.scout.model

import com.google.gson.annotations.SerializedName

data class StorageInfo(
    @SerializedName("clips_bytes") val clipsBytes: Long,
    @SerializedName("free_bytes") val freeBytes: Long,
)
