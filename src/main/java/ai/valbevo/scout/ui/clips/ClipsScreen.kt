/*
 * Shows the clips held by the Scout server through a ClipsViewModel, with a thumbnail, download
 * control and delete control on each row. ClipsScreen creates the view model only when the session
 * has an api, collects its UiState and shows one of four views: a spinner, an error with retry, an
 * empty message, or a lazy list. Rows get download and saved flags from the state's id sets and
 * send actions back to the view model. A delete first goes through a confirmation dialog held in
 * local state. Each thumbnail is fetched on its own by ClipThumbnail.
 */
package ai.valbevo.scout.ui.clips

import ai.valbevo.scout.model.ClipMeta
import ai.valbevo.scout.net.ScoutApi
import ai.valbevo.scout.ui.ScoutViewModel
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

/**
 * Browses the clips kept by Scout. Each row shows a thumbnail and the
 * trigger. Tapping Download fetches the clip; once saved, the row shows
 * "Saved to Gallery". A trash icon deletes the clip after a confirmation
 * prompt.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClipsScreen(vm: ScoutViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    // This is null when there is no session or the session has no api. clipsVm is then null too,
    // and every action through clipsVm?. does nothing.
    val api = vm.session?.api
    // With a fixed key, viewModel returns the same instance across recompositions for the same
    // owner, so the factory runs only on first creation. The view model gets the application
    // context rather than the composition's context.
    val clipsVm: ClipsViewModel? = if (api == null) null else viewModel(
        key = "clips",
        factory = viewModelFactory {
            initializer { ClipsViewModel.create(context.applicationContext, api) }
        },
    )
    // With no view model, the screen renders a fallback state that is not loading. Which branch it
    // then shows depends on UiState's defaults for error and clips.
    val state by (clipsVm?.state ?: MutableStateFlow(ClipsViewModel.UiState(loading = false)))
        .collectAsStateWithLifecycle(initialValue = ClipsViewModel.UiState(loading = false))
    // This holds the clip awaiting confirmation, and a non-null value shows the dialog. Because it
    // uses remember, the value is not kept across configuration changes.
    var pendingDelete by remember { mutableStateOf<ClipMeta?>(null) }

    // This is keyed on the instance, so it loads once per view model. It also runs if a view model
    // appears later because the session gained an api.
    LaunchedEffect(clipsVm) { clipsVm?.refresh() }

    // Confirming calls delete and then closes the dialog. Outside taps and Cancel only close it.
    // Locale.US keeps the decimal point fixed, so a durationS of 12.34 shows as "12.3s" on any
    // device.
    pendingDelete?.let { clip ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        clipsVm?.delete(clip.id)
                        pendingDelete = null
                    },
                ) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) { Text("Cancel") }
            },
            title = { Text("Delete clip?") },
            text = { Text("${clip.trigger} · ${"%.1f".format(Locale.US, clip.durationS)}s — this removes it from Scout's storage.") },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Clips") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
            )
        },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            // The branch order decides precedence. A reload in progress hides any error, and the
            // empty message appears only when there is no error.
            when {
                state.loading -> CircularProgressIndicator(Modifier.padding(24.dp))
                state.error != null -> Column(
                    Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("Error: ${state.error}")
                    TextButton(onClick = { clipsVm?.refresh() }) { Text("Retry") }
                }
                state.clips.isEmpty() -> Text("No clips yet.", Modifier.padding(24.dp))
                else -> LazyColumn(
                    Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keying items by id keeps each row's remembered thumbnail state attached to
                    // its clip when the list changes or reorders.
                    items(state.clips, key = { it.id }) { clip ->
                        ClipRow(
                            clip = clip,
                            api = api,
                            downloading = clip.id in state.downloading,
                            saved = clip.id in state.saved,
                            onDownload = { clipsVm?.download(clip.id) },
                            onDelete = { pendingDelete = clip },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Sizes from 1,048,576 bytes up show as megabytes with one decimal, so 2,621,440 shows as "2.5
 * MB". Smaller sizes use integer division, so 524,288 shows as "512 KB", 1,500 as "1 KB" and
 * anything under 1,024 as "0 KB".
 */
private fun formatSize(bytes: Long): String =
    if (bytes >= 1_048_576) "%.1f MB".format(Locale.US, bytes / 1_048_576.0)
    else "${bytes / 1024} KB"

/** Lazily fetches and decodes the clip's thumbnail from the API. */
@Composable
private fun ClipThumbnail(api: ScoutApi?, clipId: String, modifier: Modifier = Modifier) {
    // The state starts at null, so the placeholder shows first. Only clipId restarts the fetch,
    // and a different api alone does not refetch.
    val bitmap by produceState<ImageBitmap?>(null, clipId) {
        value = withContext(Dispatchers.IO) {
            // Network and decode exceptions are caught here and turned into null, so a failure
            // leaves the placeholder in place.
            runCatching {
                // A null api, an unsuccessful response or a missing body all return null early
                // from the runCatching block.
                val response = api?.clipThumbnail(clipId)?.takeIf { it.isSuccessful }?.body()
                    ?: return@runCatching null
                val bytes = response.bytes()
                // decodeByteArray returns null for bytes it cannot decode, which also leaves the
                // placeholder.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }.getOrNull()
        }
    }
    // A local copy is needed because a delegated property cannot be smart-cast after the null
    // check.
    val img = bitmap
    if (img != null) {
        Image(img, "Clip preview", modifier, contentScale = ContentScale.Crop)
    } else {
        // Placeholder stays in place until/unless a thumbnail decodes.
        Icon(Icons.Filled.Videocam, null, modifier.padding(12.dp))
    }
}

@Composable
private fun ClipRow(
    clip: ClipMeta,
    api: ScoutApi?,
    downloading: Boolean,
    saved: Boolean,
    onDownload: () -> Unit,
    onDelete: () -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ClipThumbnail(
                api = api,
                clipId = clip.id,
                modifier = Modifier
                    .size(width = 84.dp, height = 56.dp)
                    .clip(RoundedCornerShape(8.dp)),
            )
            // weight(1f) gives the text the remaining width, which pushes the buttons to the row's
            // end.
            Column(Modifier.weight(1f)) {
                Text("${clip.trigger} · ${"%.1f".format(Locale.US, clip.durationS)}s")
                // startedAt is treated as seconds and multiplied by 1000 to get milliseconds, so
                // 1.5 becomes 1500 ms. It is then formatted in the device's short date-time style.
                Text(
                    "${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date((clip.startedAt * 1000).toLong()))} · ${formatSize(clip.sizeBytes)}",
                    style = MaterialTheme.typography.bodySmall,
                )
                if (saved) {
                    Text("Saved to Gallery", style = MaterialTheme.typography.bodySmall)
                }
            }
            // While a clip is downloading, the spinner replaces the download button so it cannot
            // be tapped again. Delete stays available.
            if (downloading) {
                CircularProgressIndicator(Modifier.padding(8.dp))
            } else {
                IconButton(onClick = onDownload) {
                    Icon(Icons.Filled.Download, contentDescription = "Download")
                }
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Filled.Delete, contentDescription = "Delete")
            }
        }
    }
}
