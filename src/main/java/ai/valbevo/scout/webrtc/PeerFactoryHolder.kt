/*
 * Builds the process-wide WebRTC peer connection factory once, with a video decoder factory bound
 * to one EGL context that renderers can share. The EGL context is created before the factory
 * because the decoder factory needs it.
 */
package ai.valbevo.scout.webrtc

import android.content.Context

import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory

/**
 * The app-wide WebRTC factory and the GL context its decoders and the video renderers share.
 * Created once by ScoutApp; [release] frees both.
 */
class PeerFactoryHolder(context: Context) {
    val eglBase: EglBase = EglBase.create()
    val factory: PeerConnectionFactory

    init {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                .createInitializationOptions()
        )
        factory = PeerConnectionFactory.builder()
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()
    }

    fun release() {
        // The factory goes first, while its decoders can still use the EGL context freed on the
        // next line.
        factory.dispose()
        eglBase.release()
    }
}
