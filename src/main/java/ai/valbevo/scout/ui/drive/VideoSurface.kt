/*
 * Shows a WebRTC video track in a SurfaceViewRenderer hosted in Compose and calls back once the
 * first frame is rendered. The renderer's tag holds the track that is currently feeding it. This
 * lets update detach the previous track before attaching the new one, and lets onRelease detach it
 * before freeing the renderer.
 */
package ai.valbevo.scout.ui.drive

import ai.valbevo.scout.ScoutApp
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/** Full-bleed WebRTC video. The video track is attached/detached in the update block whenever [track]
 *  changes, so the renderer's sink follows a new track instance. */
@Composable
fun VideoSurface(track: VideoTrack?, modifier: Modifier = Modifier, onFirstFrame: () -> Unit = {}) {
    val context = LocalContext.current
    // The application context must be ScoutApp, or the cast throws. The renderer is initialized
    // with the EGL context held by the app's peer factory.
    val eglBaseContext = (context.applicationContext as ScoutApp).peerFactory.eglBase.eglBaseContext
    // The event listener is created only once, in factory. Reading through this state makes it
    // call the latest onFirstFrame lambda rather than the one from the first composition.
    val currentOnFirstFrame by rememberUpdatedState(onFirstFrame)
    val mainHandler = Handler(Looper.getMainLooper())
    AndroidView(
        modifier = modifier,
        factory = {
            SurfaceViewRenderer(it).apply {
                init(eglBaseContext, object : RendererCommon.RendererEvents {
                    // The callback is posted to the main looper, so the caller's code runs on the
                    // UI thread whatever thread the renderer reports from.
                    override fun onFirstFrameRendered() { mainHandler.post { currentOnFirstFrame() } }
                    override fun onFrameResolutionChanged(w: Int, h: Int, rotation: Int) {}
                })
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)  // fill/crop, edge-to-edge
                setEnableHardwareScaler(true)
            }
        },
        update = { renderer ->
            (renderer.tag as? VideoTrack)?.removeSink(renderer)
            track?.addSink(renderer)
            renderer.tag = track
        },
        onRelease = { renderer ->
            (renderer.tag as? VideoTrack)?.removeSink(renderer)
            renderer.release()
        },
    )
}
