package ai.valbevo.scout.ui.clips

import ai.valbevo.scout.media.ClipDownloader
import ai.valbevo.scout.media.MediaStoreWriter
import ai.valbevo.scout.model.ClipMeta
import ai.valbevo.scout.net.ScoutApi

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Browse, download and delete the clips stored on the Scout.
 * [ClipDownloader] saves each download via [MediaStoreWriter]; the
 * downloading/saved sets track per-clip state in memory only.
 */
class ClipsViewModel(
    private val api: ScoutApi,
    private val downloader: ClipDownloader,
) : ViewModel() {
    /**
     * downloading and saved hold clip IDs; loading starts true, so the first state reads as
     * loading.
     */
    data class UiState(
        val clips: List<ClipMeta> = emptyList(),
        val loading: Boolean = true,
        val error: String? = null,
        val downloading: Set<String> = emptySet(),
        val saved: Set<String> = emptySet(),
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /** Reload the clip list from the Scout, clearing any prior error. */
    fun refresh() {
        /**
         * Set before the launch so the loading state shows before the request starts.
         */
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            try {
                val clips = api.clips().clips
                _state.value = _state.value.copy(loading = false, clips = clips)
            } catch (e: Exception) {
                // Clips from the last successful load stay; error is null if the exception has no
                // message.
                _state.value = _state.value.copy(loading = false, error = e.message)
            }
        }
    }

    /** Download one clip to MediaStore. */
    fun download(clipId: String) {
        // Marked before the launch so the clip counts as downloading while its request runs.
        _state.value = _state.value.copy(downloading = _state.value.downloading + clipId)
        viewModelScope.launch {
            val result = downloader.download(clipId)
            // Read after the download ends, so state changes made meanwhile are kept.
            val s = _state.value
            _state.value =
                when (result) {
                    is ClipDownloader.Result.Success ->
                        s.copy(
                            downloading = s.downloading - clipId,
                            saved = s.saved + clipId,
                        )
                    is ClipDownloader.Result.Failure ->
                        s.copy(
                            downloading = s.downloading - clipId,
                            error = result.message,
                        )
                }
        }
    }

    /** Delete a clip on the Scout, refreshing the list on success. */
    fun delete(clipId: String) {
        viewModelScope.launch {
            // A thrown exception and an unsuccessful response both count as failure.
            val ok = runCatching { api.deleteClip(clipId) }.getOrNull()?.isSuccessful == true
            if (ok) {
                refresh()
            } else {
                _state.value = _state.value.copy(error = "Couldn't delete clip — it may still be on Scout")
            }
        }
    }

    companion object {
        /** Builds the ViewModel with a [ClipDownloader] writing to MediaStore. */
        fun create(
            context: Context,
            api: ScoutApi,
        ): ClipsViewModel = ClipsViewModel(api, ClipDownloader(api, MediaStoreWriter(context)))
    }
}
