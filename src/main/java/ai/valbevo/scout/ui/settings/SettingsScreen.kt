/*
 * Shows a settings page with three parts: robot details fetched from the current session, the
 * autonomy state streamed from the view model, and the app's own build version. The robot details
 * are fetched once for each session and kept in local state. Until that fetch returns, or if it
 * fails, every robot field shows a dash. Back and behaviour navigation are left to the caller's
 * callbacks.
 */
package ai.valbevo.scout.ui.settings

import ai.valbevo.scout.BuildConfig
import ai.valbevo.scout.model.RobotInfo
import ai.valbevo.scout.ui.ScoutViewModel
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    vm: ScoutViewModel,
    onBack: () -> Unit,
    onBehaviors: () -> Unit = {},
) {
    // Lives only while the screen stays in composition, so leaving and re-entering the screen
    // triggers a fresh fetch.
    var info by remember { mutableStateOf<RobotInfo?>(null) }
    // Collection pauses while the lifecycle is below STARTED, so autonomy updates arrive only
    // while the screen is visible.
    val autonomy by vm.autonomy.collectAsStateWithLifecycle()

    // Keyed on the session so that a new session re-runs the fetch. A missing session or api
    // yields null and leaves the dashes in place.
    LaunchedEffect(vm.session) {
        // Any exception from the call is swallowed into null rather than crashing the screen.
        info = runCatching { vm.session?.api?.info() }.getOrNull()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Robot", style = MaterialTheme.typography.titleMedium)
            Text("Name: ${info?.name ?: "—"}")
            Text("Device ID: ${info?.deviceId ?: "—"}")
            // Only the first character is uppercased. For example, "mini" becomes "Mini".
            Text("Chassis: ${info?.variant?.replaceFirstChar { it.uppercase() } ?: "—"}")
            Text("scoutd version: ${info?.version ?: "—"}")
            Text("Profile: ${info?.profile ?: "—"}")
            Text("API version: ${info?.apiVersion ?: "—"}")
            // For example, loaded=true and enabled=true renders "Autonomy: policy loaded,
            // following". Loaded=false and enabled=false renders just "Autonomy: policy missing".
            Text(
                when (val a = autonomy) {
                    null -> "Autonomy: not available on this robot"
                    else -> "Autonomy: policy ${if (a.loaded) "loaded" else "missing"}" +
                        if (a.enabled) ", following" else ""
                }
            )
            // With the default empty onBehaviors, this button does nothing.
            TextButton(onClick = onBehaviors) { Text("Teach the robot…") }
            HorizontalDivider(Modifier.padding(vertical = 12.dp))
            Text("App", style = MaterialTheme.typography.titleMedium)
            Text("Version: ${BuildConfig.VERSION_NAME} (build ${BuildConfig.VERSION_CODE})")
            Text("Package: ai.valbevo.scout")
        }
    }
}
