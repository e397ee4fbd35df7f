package ai.valbevo.scout.ui

import ai.valbevo.scout.session.ScoutSession
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects sessions and calls `viewModel.bind(session)` on each new instance,
 * so the UI re-forwards its flows to the current session.
 */
internal class SessionBinder(
  private val viewModel: ScoutViewModel,
) : FlowCollector<ScoutSession> {
  /**
   * Called for every emitted session, so each new one rebinds the view model.
   */
  override suspend fun emit(value: ScoutSession) {
    viewModel.bind(value)
  }
}
