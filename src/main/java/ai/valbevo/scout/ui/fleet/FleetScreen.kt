package ai.valbevo.scout.ui.fleet

import ai.valbevo.scout.model.FleetRobot
import ai.valbevo.scout.ui.ScoutViewModel
import ai.valbevo.scout.ui.common.NoticeHost
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Locale

/**
 * The fleet commander: found by discovery or typed in as Host[:port]; shows the route, the
 * stations and every robot, and sets the route and fleet autonomy.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FleetScreen(vm: ScoutViewModel, onBack: () -> Unit) {
    val url by vm.fleetUrl.collectAsStateWithLifecycle()
    val state by vm.fleetState.collectAsStateWithLifecycle()
    val error by vm.fleetError.collectAsStateWithLifecycle()
    var host by remember { mutableStateOf("") }
    // Scans only while no fleet is known.
    LaunchedEffect(Unit) { vm.startFleetScan() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Fleet") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
                actions = {
                    IconButton(onClick = { vm.refreshFleet() }, enabled = url != null) {
                        Icon(Icons.Filled.Refresh, contentDescription = "Refresh")
                    }
                },
            )
        },
        snackbarHost = { NoticeHost(vm) },
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(url?.let { "Fleet commander: $it" } ?: "Looking for a fleet commander…")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(host, { host = it }, Modifier.weight(1f), label = { Text(text = "Host[:port]") }, singleLine = true)
                Button(onClick = { vm.connectFleet("http://${host.trim()}") }, enabled = host.isNotBlank()) {
                    Text(text = "Connect")
                }
            }
            error?.let { Text("Error: $it", color = MaterialTheme.colorScheme.error) }
            state?.let { s ->
                Text("Route: station ${s.route + 1} · ${s.fieldMode}", style = MaterialTheme.typography.titleMedium)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Fleet autonomy", Modifier.weight(1f))
                    Switch(
                        checked = s.robots.any { it.autonomy?.enabled == true },
                        onCheckedChange = { vm.setFleetAutonomy(it) },
                    )
                }
                Text("Stations", style = MaterialTheme.typography.titleMedium)
                s.stations.forEachIndexed { i, station ->
                    Row(
                        Modifier.fillMaxWidth().selectable(selected = s.route == i, onClick = { vm.setFleetRoute(i) }),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = s.route == i, onClick = { vm.setFleetRoute(i) })
                        Text("Station ${i + 1} (${station.joinToString { "%.2f".format(Locale.US, it) }})")
                    }
                }
                Text("Robots", style = MaterialTheme.typography.titleMedium)
                s.robots.forEach { RobotCard(it) }
            }
        }
    }
}

@Composable
private fun RobotCard(robot: FleetRobot) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(robot.url)
            Text(
                robot.pose?.let { "Pose x=%.2f y=%.2f yaw=%.2f".format(Locale.US, it.x, it.y, it.yaw) } ?: "Pose unknown",
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                robot.autonomy?.let { "Autonomy ${if (it.enabled) "on" else "off"} · policy ${if (it.loaded) "loaded" else "missing"}" }
                    ?: "Autonomy unknown",
                style = MaterialTheme.typography.bodySmall,
            )
            robot.error?.let { Text("Error: $it", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            robot.ageS?.let { Text("Updated ${"%.1f".format(Locale.US, it)} s ago", style = MaterialTheme.typography.bodySmall) }
        }
    }
}
