/*
 * Shows a Compose slider turned into a vertical bar and reports its position to the caller as a
 * tilt angle. The position is held in saveable state, so it survives recreation. onTilt fires only
 * when the user moves the slider, not when it is first composed.
 */
package ai.valbevo.scout.ui.drive

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/** Vertical tilt slider; reports the tilt in degrees (-60..60) through [onTilt]. */
@Composable
fun TiltSlider(onTilt: (Float) -> Unit, modifier: Modifier = Modifier) {
    // The default Slider range is 0..1, and 0.5 maps to 0°. For example, 0.75 gives (0.75 - 0.5) *
    // 120 = 30°, and the ends give -60° and 60°.
    var value by rememberSaveable { mutableFloatStateOf(0.5f) }
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Slider(
            value = value,
            onValueChange = { nv ->
                value = nv
                onTilt((nv - 0.5f) * 120f) // degrees
            },
            // Rotated 270° into a vertical bar.
            // Laid out with width and height swapped, so the bar takes its upright size only.
            modifier = Modifier
                .layout { measurable, _ ->
                    val p = measurable.measure(Constraints.fixedWidth(220.dp.roundToPx()))
                    // The slider is measured 220dp wide, and the reported box swaps width and
                    // height. The offsets center the unrotated slider in that box, so the rotation
                    // about its center lands it upright inside. For a 220×48 px slider, the box is
                    // 48×220 and the slider is placed at (-86, 86). The 270° turn puts the minimum
                    // at the bottom, so dragging up raises the tilt.
                    layout(p.height, p.width) { p.place((p.height - p.width) / 2, (p.width - p.height) / 2) }
                }
                .graphicsLayer { rotationZ = 270f },
        )
        Text("Tilt")
    }
}
