package ai.valbevo.scout.media

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import java.io.IOException
import java.io.InputStream

/** Saves media into the shared gallery (MediaStore) under Pictures/Scout or Movies/Scout. */
class MediaStoreWriter(context: Context) {
    private val resolver = context.applicationContext.contentResolver

    fun saveImage(name: String, mimeType: String, data: InputStream): Uri =
        save(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/Scout", name, mimeType, data)

    fun saveVideo(name: String, mimeType: String, data: InputStream): Uri =
        save(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/Scout", name, mimeType, data)

    private fun save(collection: Uri, folder: String, name: String, mimeType: String, data: InputStream): Uri {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            // From API 29 the entry stays hidden until its bytes are written.
            if (Build.VERSION.SDK_INT >= 29) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }
        val uri = resolver.insert(collection, values) ?: throw IOException("MediaStore refused $name")
        try {
            val out = resolver.openOutputStream(uri) ?: throw IOException("can't write $uri")
            out.use { data.copyTo(it) }
        } catch (e: IOException) {
            resolver.delete(uri, null, null)
            throw e
        }
        if (Build.VERSION.SDK_INT >= 29) {
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        }
        return uri
    }
}
