/*
 * Keeps one discovered entry per device ID: a newer emission drops the older entry and is appended
 * to the end of the list.
 */
package ai.valbevo.scout.ui

import ai.valbevo.scout.model.DiscoveredScout

import kotlinx.coroutines.flow.FlowCollector

class ScanCollector(
    private val viewModel: ScoutViewModel,
) : FlowCollector<DiscoveredScout> {
    override suspend fun emit(value: DiscoveredScout) {
        // Upsert by deviceId.
        viewModel._discovered.value =
            viewModel._discovered.value.filterNot { it.deviceId == value.deviceId } + value
    }
}
