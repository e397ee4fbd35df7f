package ai.valbevo.scout.media

import ai.valbevo.scout.net.ScoutApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.ResponseBody

import retrofit2.Response

/** Fetches snapshots and clips from the robot and saves them to the gallery through [writer]. */
class ClipDownloader(
    private val api: ScoutApi,
    private val writer: MediaStoreWriter,
) {
    sealed interface Result {
        data object Success : Result
        data class Failure(val message: String) : Result
    }

    suspend fun snapshot(): Result = save(api.snapshot()) { body ->
        writer.saveImage("scout-${System.currentTimeMillis()}.jpg", body.contentType()?.toString() ?: "image/jpeg", body.byteStream())
    }

    suspend fun download(clipId: String): Result = save(api.downloadClip(clipId)) { body ->
        writer.saveVideo("scout-$clipId.mp4", body.contentType()?.toString() ?: "video/mp4", body.byteStream())
    }

    /** A non-2xx reply, an empty body or a failed write is a Failure with its reason. */
    private suspend fun save(response: Response<ResponseBody>, write: (ResponseBody) -> Unit): Result =
        withContext(Dispatchers.IO) {
            val body = response.body()
            when {
                !response.isSuccessful -> Result.Failure("HTTP ${response.code()}")
                body == null -> Result.Failure("empty response")
                else -> runCatching { body.use(write) }
                    .fold({ Result.Success }, { Result.Failure(it.message ?: "save failed") })
            }
        }
}
