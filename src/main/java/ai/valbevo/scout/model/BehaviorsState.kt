package ai.valbevo.scout.model

import com.google.gson.annotations.SerializedName

/**
 * The behavior-manager snapshot. [autoRecover] is the recovery opt-in,
 * [recovering] flags an active recovery maneuver, and [headingHold] is the
 * drift correction while driving straight.
 */
data class BehaviorsState(
    @SerializedName("heading_hold") val headingHold: Boolean,
    @SerializedName("auto_recover") val autoRecover: Boolean,
    val recovering: Boolean,
)
