/*
 * Reads the scout-mode state once and picks one of three bodies. A null state gets a note. An
 * enabled state gets live progress and a stop button wired to the view model. Any other state gets
 * the idle config, built from the separate waypoint and radius states, which are read only in that
 * branch.
 */
package ai.valbevo.scout.ui.behaviors

import ai.valbevo.scout.net.ScoutModeState
import ai.valbevo.scout.ui.ScoutViewModel
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.Pair

/** Scout mode card: patrol progress with a stop button, or the waypoint config while idle. */
@Composable
internal fun ColumnScope.PatrolSection(
    vm: ScoutViewModel,
    scoutMode: State<ScoutModeState?>,
    waypoints: State<List<Pair<Float, Float>>>,
    arriveRadius: State<Float>,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Scout mode (patrol)", style = MaterialTheme.typography.titleMedium)
        // Copied to a local so the null check below smart-casts it for the later branches.
        val st = scoutMode.value
        when {
            st == null -> Text("Not available — this robot has no policy configured.", style = MaterialTheme.typography.bodySmall)
            st.enabled -> {
                // The index is zero-based and shown plus one. For example, 3 waypoints, lap 2,
                // index 0 and radius 1.5 give "Patrolling 3 waypoints · lap 2 · at #1 · r=1.50 m".
                // With exactly one waypoint the plural s is dropped.
                Text(
                    "Patrolling ${st.waypoints.size} waypoint${if (st.waypoints.size == 1) "" else "s"} · lap ${st.laps} · at #${st.index + 1} · r=${
                        "%.2f".format(st.arriveRadius)
                    } m",
                    style = MaterialTheme.typography.bodySmall,
                )
                Button(
                    onClick = { vm.stopPatrol() },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Stop patrol") }
            }
            else -> ScoutModeConfig(vm, waypoints.value, arriveRadius.value)
        }
    }
}
