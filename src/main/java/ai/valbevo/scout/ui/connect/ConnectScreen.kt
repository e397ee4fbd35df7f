/*
 * Builds the connection screen: it collects four flows from ScoutViewModel and lists discovered
 * robots first, then saved robots that discovery has not found. A ten-second auto-scan is keyed by
 * a counter, and Scan again bumps that counter to restart it. Every Connect action, including the
 * manual host and port form, goes through vm.connect. Manual entries are wrapped in a
 * DiscoveredScout whose id is "manual-" plus the host. A second effect watches connectionState and
 * calls onConnected when it becomes Live, while Connecting shows a step checklist and Lost shows a
 * retry notice.
 */
package ai.valbevo.scout.ui.connect

import ai.valbevo.scout.model.ConnectionState
import ai.valbevo.scout.model.DiscoveredScout
import ai.valbevo.scout.ui.ScoutViewModel
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay

/**
 * Connect to a Scout found by discovery on the local network or by manual IP,
 * showing progress while the connection is being set up.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectScreen(vm: ScoutViewModel, onFleet: () -> Unit = {}, onConnected: () -> Unit) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so these
    // values stop updating while the screen is in the background.
    val discovered by vm.discovered.collectAsStateWithLifecycle()
    val remembered by vm.remembered.collectAsStateWithLifecycle()
    val connectionState by vm.connectionState.collectAsStateWithLifecycle()
    val scanError by vm.scanError.collectAsStateWithLifecycle()
    // Saved robots we haven't rediscovered this session ("not on this Wi-Fi").
    val rememberedOnly = remembered.filter { saved -> discovered.none { it.deviceId == saved.deviceId } }
    // Finite auto-scan on entry. A discoverable LAN with no robots must stop
    // searching and offer the manual fallback — not spin forever.
    var scanTimedOut by remember { mutableStateOf(false) }
    // scanNonce is used only as the key of the effect below. Incrementing it cancels the running
    // effect, including its pending delay, and launches a new scan with the timer reset.
    var scanNonce by remember { mutableStateOf(0) }
    // scanTimedOut is cleared before startScan so the spinner shows again on a rescan. It is set
    // only after the full 10 seconds, and cancelling the effect skips that step.
    LaunchedEffect(scanNonce) {
        scanTimedOut = false
        vm.startScan()
        delay(10_000)
        scanTimedOut = true
    }

    // Only a Live connection leaves this screen.
    LaunchedEffect(connectionState) {
        // Because the effect is keyed on connectionState, it reruns on every state change. If the
        // state is already Live when the screen is composed, onConnected fires at once.
        if (connectionState is ConnectionState.Live) onConnected()
    }

    Scaffold(topBar = { TopAppBar(title = { Text("Scout") }) }) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Binding the state to a local val lets the smart cast reach step and reason. Any
            // other state renders nothing here.
            when (val state = connectionState) {
                is ConnectionState.Connecting -> ConnectingCard(state.step)
                is ConnectionState.Lost -> Text(
                    "Connection lost: ${state.reason}. Retrying…",
                )
                else -> {}
            }

            // Title is in the Scaffold top bar; just the section label below.
            Text("On your Wi-Fi", style = MaterialTheme.typography.titleMedium)

            // Surface discovery failure instead of silently showing an empty
            // list — the manual IP field below is the fallback.
            scanError?.let {
                Text(
                    "Discovery unavailable ($it) — connect by IP below.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The spinner and the empty-state block appear only when there is no scan error and no
            // discovered robot. For example, an empty list at 10 seconds swaps the spinner for "No
            // Scout found". A scan error, or any discovered robot, hides both.
            if (scanError == null && discovered.isEmpty()) {
                if (!scanTimedOut) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.padding(end = 12.dp))
                        Text("Looking for Scout…")
                    }
                } else {
                    // Empty state with a concrete next step: offer the
                    // manual-IP fallback directly, plus a retry.
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("No Scout found on this Wi-Fi.")
                        Text(
                            "Make sure Scout is powered on and on the same network, or connect by IP below.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // stopScan is called before the counter is bumped, so the restarted
                        // effect's startScan follows a stop.
                        TextButton(onClick = {
                            vm.stopScan()
                            scanNonce++
                        }) { Text("Scan again") }
                    }
                }
            }

            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // deviceId is the item key, and LazyColumn keys must be unique across all items,
                // so discovered robots must not share a deviceId.
                items(discovered, key = { it.deviceId }) { robot ->
                    RobotRow(robot, onConnect = { vm.connect(robot) }, onForget = null)
                }
                // The spacer and label are added only when some remembered robot is missing from
                // the discovered list.
                if (rememberedOnly.isNotEmpty()) {
                    item { Spacer(Modifier.height(8.dp)) }
                    item {
                        Text(
                            "Remembered — not on this Wi-Fi",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The "r-" prefix keeps these keys apart from the discovered rows' keys. Only
                    // these rows get a Forget action, which calls vm.forget with the robot's
                    // deviceId.
                    items(rememberedOnly, key = { "r-${it.deviceId}" }) { robot ->
                        RobotRow(
                            robot,
                            onConnect = { vm.connect(robot) },
                            onForget = { vm.forget(robot.deviceId) },
                        )
                    }
                }
            }

            TextButton(onClick = onFleet) { Text("Fleet") }
            HorizontalDivider()
            // An empty defaultHost hides the quick-connect button. Entering the same host twice
            // produces the same "manual-" deviceId.
            ManualConnect(
                defaultHost = "",
                onConnect = { host, port ->
                    vm.connect(
                        DiscoveredScout(
                            deviceId = "manual-$host",
                            name = host,
                            host = host,
                            port = port,
                            source = DiscoveredScout.Source.MANUAL,
                        ),
                    )
                },
            )
        }
    }
}

@Composable
private fun ConnectingCard(step: ConnectionState.Connecting.Step) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("Connecting…", style = MaterialTheme.typography.titleMedium)
            StepLine("Reachable", true)
            // Reachable is always ticked, Control link is ticked for any step other than REST, and
            // Video is ticked only at VIDEO. For example, step REST shows ✓ Reachable, • Control
            // link and • Video.
            StepLine("Control link", step != ConnectionState.Connecting.Step.REST)
            StepLine("Video", step == ConnectionState.Connecting.Step.VIDEO)
        }
    }
}

@Composable
private fun StepLine(label: String, done: Boolean) {
    Text((if (done) "✓ " else "• ") + label)
}

@Composable
internal fun RobotRow(
    robot: DiscoveredScout,
    onConnect: () -> Unit,
    onForget: (() -> Unit)?,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // weight(1f) gives the text column the leftover width, so a long name ends in an
            // ellipsis instead of pushing the buttons off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(robot.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    "${robot.host}:${robot.port}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Discovered rows pass null here, so only remembered rows show the delete icon.
            if (onForget != null) {
                IconButton(onClick = onForget) { Icon(Icons.Default.Delete, "Forget") }
            }
            Button(onClick = onConnect) { Text("Connect") }
        }
    }
}

@Composable
private fun ManualConnect(defaultHost: String, onConnect: (String, Int) -> Unit) {
    var host by remember { mutableStateOf(defaultHost) }
    // The port is kept as text so the field can be empty; the numeric value is derived below.
    var port by remember { mutableStateOf("8080") }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Add by IP")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = host,
                onValueChange = { host = it },
                modifier = Modifier.weight(2f),
                label = { Text("Host or IP") },
                singleLine = true,
            )
            // Non-digits are stripped on input, so toIntOrNull fails only on a blank field or a
            // number that overflows Int. For example, "70000" parses but is out of range, and
            // "99999999999" gives null; both disable Connect.
            OutlinedTextField(
                value = port,
                onValueChange = { port = it.filter { c -> c.isDigit() } },
                modifier = Modifier.weight(1f),
                label = { Text("Port") },
                singleLine = true,
            )
        }
        // Inline port validation: an out-of-range port disables Connect and a
        // message explains; a blank port falls back to 8080.
        val portValue = port.toIntOrNull()
        // A blank field counts as valid and connects on 8080. Any other value must be 1 to 65535,
        // or Connect is disabled.
        val portValid = port.isEmpty() || portValue in 1..65_535
        // A host of only spaces counts as blank and keeps Connect disabled.
        val canConnect = host.isNotBlank() && portValid
        OutlinedButton(
            onClick = {
                if (host.isNotBlank()) onConnect(host.trim(), portValue ?: 8080)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = canConnect,
        ) { Text("Connect") }
        if (!portValid) {
            Text(
                "Port must be 1–65535",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Quick-connect ignores both fields and sends defaultHost as given on port 8080.
        if (defaultHost.isNotEmpty()) {
            // One-tap connect to the default host on port 8080.
            TextButton(onClick = { onConnect(defaultHost, 8080) }) {
                Text("Quick-connect sim ($defaultHost)")
            }
        }
    }
}
