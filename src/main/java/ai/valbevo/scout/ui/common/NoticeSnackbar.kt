package ai.valbevo.scout.ui.common

import ai.valbevo.scout.ui.ScoutViewModel
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Collects [ScoutViewModel.notice] and shows each message as a snackbar,
 * then clears it so a repeated message with the same text fires again.
 */
@Composable
fun NoticeHost(vm: ScoutViewModel, modifier: Modifier = Modifier) {
    val notice by vm.notice.collectAsStateWithLifecycle()
    val host = remember { SnackbarHostState() }
    // Keyed on the notice: a new value cancels any snackbar still showing and restarts, while null
    // (after clearing) returns at once.
    LaunchedEffect(notice) {
        val message = notice ?: return@LaunchedEffect
        host.showSnackbar(message)
        // Runs only after showSnackbar returns, so the same text can later fire again.
        vm.clearNotice()
    }
    SnackbarHost(hostState = host, modifier = modifier)
}
