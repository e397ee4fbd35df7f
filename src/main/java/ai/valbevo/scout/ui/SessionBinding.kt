/*
 * Copies one session's flows into the view model's backing state, with one coroutine per flow in
 * the receiver scope; each Live state triggers view-model refreshes and a crash-report flush.
 */
package ai.valbevo.scout.ui

import ai.valbevo.scout.crash.CrashReporter
import ai.valbevo.scout.model.ConnectionState
import ai.valbevo.scout.session.ScoutSession
import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.bindSession(
  viewModel: ScoutViewModel,
  session: ScoutSession,
) {
  launch {
    session.state.collect { s ->
      viewModel._connectionState.value = s
      // This runs for each Live value collected, so a later return to Live refreshes again and
      // starts another flush.
      if (s is ConnectionState.Live) {
        viewModel.refreshAutonomy()
        viewModel.refreshBehaviors()
        viewModel.refreshScoutMode()
        viewModel.seedRecording()
        // Once live, flush pending crash reports through the session's API.
        launch { CrashReporter.flush(viewModel.getApplication<Application>(), session.api) }
      }
    }
  }
  // These collectors last only as long as the receiver scope.
  launch { session.telemetry.collect { t -> viewModel._telemetry.value = t } }
  launch { session.latencyMs.collect { ms -> viewModel._latencyMs.value = ms } }
  launch { session.isDriver.collect { d -> viewModel._isDriver.value = d } }
}
