/*
 * Connects the fleet to each scout the flow emits, using its host and port, then cancels the fleet
 * scan job.
 */
package ai.valbevo.scout.ui

import ai.valbevo.scout.model.DiscoveredScout

import kotlinx.coroutines.flow.FlowCollector

class FleetScanCollector(
    private val viewModel: ScoutViewModel,
) : FlowCollector<DiscoveredScout> {
    override suspend fun emit(value: DiscoveredScout) {
        viewModel.connectFleet("http://${value.host}:${value.port}")
        viewModel.fleetScanJob?.cancel()
    }
}
