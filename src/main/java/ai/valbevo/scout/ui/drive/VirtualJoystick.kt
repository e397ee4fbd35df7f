package ai.valbevo.scout.ui.drive

import ai.valbevo.scout.model.DriveInput
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import kotlin.math.min

/**
 * On-screen joystick. The finger position maps to a drive vector. The knob is
 * clamped to the ring and snaps back to zero as soon as the finger lifts or the
 * gesture is cancelled.
 *
 * [onDrive] is called on EVERY drag event; any rate limiting is up to the caller.
 */
@Composable
fun VirtualJoystick(
    onDrive: (DriveInput) -> Unit,
    modifier: Modifier = Modifier,
    sizeDp: Int = 200,
) {
    // Knob position relative to the ring center, in px.
    var knob by remember { mutableStateOf(Offset.Zero) }
    // Read during composition because the pointerInput block cannot read composition locals.
    val haptic = LocalHapticFeedback.current

    Canvas(
        modifier = modifier
            .size(sizeDp.dp)
            .pointerInput(Unit) {
                // The smaller side sets the radius so the ring fits a non-square canvas, e.g.
                // 200×150 px gives 75.
                val radius = min(size.width, size.height) / 2f
                val center = Offset(size.width / 2f, size.height / 2f)

                // onDragStart moves the knob but sends nothing, so the first drive vector comes
                // from the first onDrag.
                detectDragGestures(
                    onDragStart = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        knob = clampToRadius(it - center, radius)
                    },
                    onDrag = { change, _ ->
                        knob = clampToRadius(change.position - center, radius)
                        // Normalize to [-1, 1] across the usable radius.
                        onDrive(
                            JoystickMath.toDrive(
                                nx = knob.x / radius,
                                ny = knob.y / radius,
                            )
                        )
                    },
                    onDragEnd = {
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        knob = Offset.Zero
                        onDrive(DriveInput.ZERO)
                    },
                    onDragCancel = {
                        knob = Offset.Zero
                        onDrive(DriveInput.ZERO)
                    },
                )
            }
    ) {
        // Must use the same radius and center as the gesture math, or the knob is drawn away from
        // the finger.
        val radius = min(size.width, size.height) / 2f
        val center = Offset(size.width / 2f, size.height / 2f)

        // Ring
        drawCircle(
            color = Color.White.copy(alpha = 0.12f),
            radius = radius,
            center = center,
        )
        drawCircle(
            color = Color.White.copy(alpha = 0.25f),
            radius = radius,
            center = center,
            style = Stroke(width = 4f),
        )
        // Knob
        drawCircle(
            color = Color(0xFF38BDF8),
            radius = radius * 0.28f,
            center = center + knob,
        )
    }
}

private fun clampToRadius(offset: Offset, radius: Float): Offset {
    val len = offset.getDistance()
    // Scaling keeps the direction and caps the length at radius, e.g. (300, 400) with radius 100
    // becomes (60, 80). A zero offset takes the first branch, so len is never a divisor when it is
    // 0.
    return if (len <= radius) offset else offset * (radius / len)
}
