/*
 * Puts a scan failure's message, or a fallback, in the scan error.
 */
package ai.valbevo.scout.ui

fun ScoutViewModel.handleScanError(e: Throwable) {
    _scanError.value = e.message ?: "discovery failed"
}
