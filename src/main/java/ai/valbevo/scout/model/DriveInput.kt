package ai.valbevo.scout.model

import kotlin.math.abs

/**
 * What the steering UI wants to express: forward throttle and turn rate.
 * Near-zero on both axes = stop.
 */
data class DriveInput(
    val vx: Float = 0f, // forward throttle
    val wz: Float = 0f, // turn rate
) {
    /**
     * Both axes must be under 0.001 in magnitude; vx 0.0005 with wz 0.2 is not idle.
     */
    val isIdle: Boolean get() = abs(vx) < 0.001f && abs(wz) < 0.001f

    companion object {
        val ZERO = DriveInput()
    }
}
