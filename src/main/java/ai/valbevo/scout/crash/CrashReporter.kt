package ai.valbevo.scout.crash

import ai.valbevo.scout.BuildConfig
import ai.valbevo.scout.net.AppCrashBody
import ai.valbevo.scout.net.ScoutApi
import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log
import com.google.gson.Gson
import java.io.File

/**
 * Captures uncaught throwables and delivers them later.
 *
 * `install` only writes the trace to disk synchronously while the process is
 * dying; `flush` sends the stored reports from a coroutine.
 */
object CrashReporter {

    private const val TAG = "CrashReporter"
    private const val DIR = "crashes"
    private const val KEEP = 5

    private val gson = Gson()

    fun install(app: Application) {
        // Captured before replacing it, so the crash still reaches whatever handler was installed
        // before, which normally ends the process.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            // Best effort; the previous handler runs either way.
            runCatching { persist(app, thread, throwable) }
            previous?.uncaughtException(thread, throwable)
        }
    }

    private fun persist(ctx: Context, thread: Thread, throwable: Throwable) {
        val dir = crashDir(ctx)
        val report = AppCrashBody(
            stack = Log.getStackTraceString(throwable).take(60_000),
            appVersion = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
            device = Build.MANUFACTURER + " " + Build.MODEL,
            android = Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")",
            thread = thread.name,
            crashedAtMs = System.currentTimeMillis(),
        )
        // Timestamped name, so several pending traces never overwrite each
        // other and drain in the order they happened.
        val file = File(dir, "crash-${report.crashedAtMs}.json")
        // Written synchronously, before the previous handler runs, because nothing later is
        // guaranteed to execute in a dying process.
        file.writeText(gson.toJson(report))

        // Keep only the newest KEEP reports, delivered or not.
        dir.listFiles()
            ?.sortedByDescending { it.name }
            ?.drop(KEEP)
            ?.forEach { it.delete() }
    }

    /**
     * Replays every pending crash report, oldest first.
     *
     * A report is deleted only once it has been delivered successfully.
     */
    suspend fun flush(ctx: Context, api: ScoutApi) {
        // A null listing, such as an unreadable directory, means there is nothing to send.
        val files = crashDir(ctx).listFiles() ?: return
        for (file in files.sortedBy { it.name }) {
            try {
                // A corrupt or unparsable file throws here and is kept; the catch below lets the
                // loop move on to the next file.
                val report = gson.fromJson(file.readText(), AppCrashBody::class.java)
                val resp = api.appCrash(report)
                if (resp.isSuccessful) {
                    file.delete()
                    Log.i(TAG, "delivered crash report ${file.name}")
                } else {
                    // Rejected reports are kept and retried on the next flush.
                    Log.w(TAG, "crash report ${file.name} rejected: HTTP ${resp.code()}")
                }
            } catch (t: Throwable) {
                // Catching Throwable means one failed report never stops the remaining ones from
                // being tried.
                Log.w(TAG, "crash report ${file.name} not delivered", t)
            }
        }
    }

    /**
     * mkdirs runs on every call so both writing and listing always find the directory.
     */
    private fun crashDir(ctx: Context) =
        File(ctx.filesDir, DIR).apply { mkdirs() }
}
