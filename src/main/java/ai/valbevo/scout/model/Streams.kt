/*
 * Holds four stream URLs read from JSON under snake_case keys: one for WHEP playback, one for WHIP
 * talkback, and two RTSP addresses.
 */
package ai.valbevo.scout.model

import com.google.gson.annotations.SerializedName

data class Streams(
    @SerializedName("whep_url") val whepUrl: String,
    @SerializedName("whip_talkback_url") val whipTalkbackUrl: String,
    @SerializedName("rtsp_url") val rtspUrl: String,
    @SerializedName("rtsp_lo_url") val rtspLoUrl: String,
)
