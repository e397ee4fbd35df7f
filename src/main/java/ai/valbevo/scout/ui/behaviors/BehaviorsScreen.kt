package ai.valbevo.scout.ui.behaviors

import ai.valbevo.scout.ui.ScoutViewModel
import ai.valbevo.scout.ui.common.NoticeHost
import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Locale

/**
 * Teach the robot: sentry, behaviour toggles, patrol, base, follow-me with the phone as beacon,
 * and raw autonomy observations.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BehaviorsScreen(vm: ScoutViewModel, onBack: () -> Unit, onOpenFleet: () -> Unit) {
    val telemetry = vm.telemetry.collectAsStateWithLifecycle()
    val behaviors by vm.behaviors.collectAsStateWithLifecycle()
    val scoutMode = vm.scoutMode.collectAsStateWithLifecycle()
    val waypoints = vm.waypoints.collectAsStateWithLifecycle()
    val arriveRadius = vm.arriveRadius.collectAsStateWithLifecycle()
    val base by vm.base.collectAsStateWithLifecycle()
    val beacon by vm.followBeacon.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Follow-me needs GPS; it starts once the permission is granted.
    val locationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) vm.startFollowMe() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Behaviors") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
            )
        },
        snackbarHost = { NoticeHost(vm) },
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Card(Modifier.fillMaxWidth()) { SentrySection(telemetry, vm) }

            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Behaviors", style = MaterialTheme.typography.titleMedium)
                    val b = behaviors
                    ToggleRow("Heading hold", "Keep the heading while driving straight",
                        b?.headingHold == true, b != null) { vm.setBehavior("heading_hold", it) }
                    ToggleRow("Auto recover", "Roll back over after a flip",
                        b?.autoRecover == true, b != null) { vm.setBehavior("auto_recover", it) }
                }
            }

            Card(Modifier.fillMaxWidth()) { PatrolSection(vm, scoutMode, waypoints, arriveRadius) }

            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Base", style = MaterialTheme.typography.titleMedium)
                    Text("Base at (${"%.2f".format(Locale.US, base.first)}, ${"%.2f".format(Locale.US, base.second)})")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { vm.setBaseHere() }) { Text("Set base here") }
                        Button(onClick = { vm.recallToBase() }) { Text("Recall to base") }
                    }
                }
            }

            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Follow me", style = MaterialTheme.typography.titleMedium)
                    val st = beacon
                    if (st == null) {
                        Text("Off — hold the phone pointing at the robot, then start.", style = MaterialTheme.typography.bodySmall)
                        Button(onClick = {
                            val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                                PackageManager.PERMISSION_GRANTED
                            if (granted) vm.startFollowMe() else locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                        }) { Text("Start follow-me") }
                    } else {
                        Text(
                            if (st.hasFix) "GPS fix ±${st.accuracyM?.let { "%.0f".format(Locale.US, it) } ?: "?"} m · confidence ${(st.confidence * 100).toInt()}%"
                            else "Waiting for a GPS fix…",
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton(onClick = { vm.recenterFollow() }) { Text("Recenter") }
                            Button(onClick = { vm.stopFollowMe() }) { Text("Stop") }
                        }
                    }
                }
            }

            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Autonomy observation", style = MaterialTheme.typography.titleMedium)
                    var name by remember { mutableStateOf("") }
                    var numbers by remember { mutableStateOf("") }
                    OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
                    OutlinedTextField(numbers, { numbers = it }, Modifier.fillMaxWidth(),
                        label = { Text("Values (comma-separated)") }, singleLine = true)
                    val values = numbers.split(',', ' ').filter { it.isNotBlank() }.map { it.trim().toFloatOrNull() }
                    Button(
                        onClick = { vm.sendAutonomyObs(name.trim(), values.filterNotNull()) },
                        enabled = name.isNotBlank() && values.isNotEmpty() && values.all { it != null },
                    ) { Text("Send observation") }
                }
            }

            OutlinedButton(onClick = onOpenFleet, modifier = Modifier.fillMaxWidth()) { Text("Fleet") }
        }
    }
}
