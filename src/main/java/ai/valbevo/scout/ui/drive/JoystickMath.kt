package ai.valbevo.scout.ui.drive

import ai.valbevo.scout.model.DriveInput

object JoystickMath {
    const val DEADZONE = 0.08f

    fun toDrive(nx: Float, ny: Float): DriveInput {
        val magnitude = Math.hypot(nx.toDouble(), ny.toDouble()).toFloat()
        if (magnitude < DEADZONE) {
            return DriveInput.ZERO
        }
        // Rescale the stick travel past the deadzone to 0..1, then square it for finer control near center.
        val amount = ((magnitude - DEADZONE) / (1.0f - DEADZONE)).coerceIn(0.0f, 1.0f)
        // Scaling both axes by amount / magnitude keeps the stick direction, e.g. magnitude 0.54
        // gives amount 0.5 and scale about 0.93.
        val scale = amount / magnitude
        val x = (nx * scale).coerceIn(-1.0f, 1.0f)
        return DriveInput(squared(-(ny * scale).coerceIn(-1.0f, 1.0f)), squared(-x))
    }

    private fun squared(v: Float): Float {
        // Sign-preserving square: -0.5 becomes -0.25.
        return v * Math.abs(v)
    }
}
