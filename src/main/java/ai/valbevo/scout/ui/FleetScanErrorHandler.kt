/*
 * Shows a fleet scan failure as its message, or a fallback.
 */
package ai.valbevo.scout.ui

fun ScoutViewModel.handleFleetScanError(e: Throwable) {
    _fleetError.value = e.message ?: "discovery failed"
}
