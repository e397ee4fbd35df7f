/*
 * Follow-mode state parsed from JSON; target_lost maps to targetLost.
 */
package ai.valbevo.scout.net

import com.google.gson.annotations.SerializedName

data class FollowState(
    val enabled: Boolean,
    @SerializedName("target_lost") val targetLost: Boolean = false
)
