/*
 * Builds the sentry card from telemetry: a toggle that mirrors the armed flag and forwards changes
 * to the view model's setSentry, plus a recording notice. Each recomposition re-reads the
 * telemetry state.
 */
package ai.valbevo.scout.ui.behaviors

import ai.valbevo.scout.model.Telemetry
import ai.valbevo.scout.ui.ScoutViewModel
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.SentrySection(telemetry: State<Telemetry?>, vm: ScoutViewModel) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Sentry", style = MaterialTheme.typography.titleMedium)
        // Comparing with true treats missing telemetry as unarmed, while enabled depends only on
        // telemetry being present.
        ToggleRow(
            title = "Sentry mode",
            detail = "Record motion clips while parked",
            checked = telemetry.value?.sentry?.armed == true,
            enabled = telemetry.value != null,
            onChange = { vm.setSentry(it) },
        )
        // Shown only while recording is true; otherwise nothing takes its place.
        if (telemetry.value?.sentry?.recording == true)
            Text("● Recording motion", color = MaterialTheme.colorScheme.error)
    }
}
