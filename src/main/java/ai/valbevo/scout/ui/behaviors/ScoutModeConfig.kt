package ai.valbevo.scout.ui.behaviors

import ai.valbevo.scout.ui.ScoutViewModel
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale

/** Patrol set-up while scout mode is off: waypoints, arrive radius and the start button. */
@Composable
internal fun ScoutModeConfig(vm: ScoutViewModel, waypoints: List<Pair<Float, Float>>, arriveRadius: Float) {
    var x by remember { mutableStateOf("") }
    var y by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        waypoints.forEachIndexed { i, (wx, wy) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("#${i + 1}  (${"%.2f".format(Locale.US, wx)}, ${"%.2f".format(Locale.US, wy)})", Modifier.weight(1f))
                IconButton(onClick = { vm.removeWaypoint(i) }) { Icon(Icons.Filled.Close, "Remove waypoint ${i + 1}") }
            }
        }
        OutlinedButton(onClick = { vm.dropWaypoint() }, modifier = Modifier.fillMaxWidth()) {
            Text("Drop waypoint at robot")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(x, { x = it }, Modifier.weight(1f), label = { Text("x (m)") }, singleLine = true)
            OutlinedTextField(y, { y = it }, Modifier.weight(1f), label = { Text("y (m)") }, singleLine = true)
            val wx = x.toFloatOrNull()
            val wy = y.toFloatOrNull()
            Button(onClick = { vm.addWaypoint(wx!!, wy!!); x = ""; y = "" }, enabled = wx != null && wy != null) {
                Text("Add")
            }
        }
        OutlinedButton(onClick = { vm.clearWaypoints() }, enabled = waypoints.isNotEmpty()) { Text("Clear waypoints") }
        Text("Arrive radius: ${"%.2f".format(Locale.US, arriveRadius)} m")
        Slider(value = arriveRadius, onValueChange = { vm.setArriveRadius(it) }, valueRange = 0.1f..2.0f)
        Button(onClick = { vm.startPatrol() }, modifier = Modifier.fillMaxWidth()) { Text("Start patrol") }
    }
}
