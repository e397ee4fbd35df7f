/*
 * Negotiates a receive-only video stream over WHEP. connect builds a peer connection with one
 * receiving video transceiver, then a coroutine creates the offer, waits for ICE gathering to
 * finish, posts the SDP over HTTP and applies the reply as the remote answer. State changes and
 * the remote video track reach callers through the two callback properties, which can run off the
 * main thread: from the WebRTC observer, or from the IO coroutine when negotiation fails. close
 * cancels negotiation still in progress and disposes the connection.
 */
package ai.valbevo.scout.webrtc

import android.util.Log

import java.io.IOException

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

/**
 * Receive-only WHEP video: posts an SDP offer to the robot's WHEP URL and applies the answer.
 * [connect] returns once the exchange has started; its outcome, failures included, arrives
 * through [onState], and the remote track through [onVideoTrack].
 */
class WhepClient(
    private val factory: PeerFactoryHolder,
    private val http: OkHttpClient,
) {
    var onVideoTrack: (VideoTrack) -> Unit = {}
    var onState: (PeerConnection.PeerConnectionState) -> Unit = {}

    /**
     * Negotiation runs on the IO dispatcher because postOffer makes a blocking HTTP call.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var pc: PeerConnection? = null

    fun connect(url: String) {
        val pc = factory.factory.createPeerConnection(
            PeerConnection.RTCConfiguration(emptyList()).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            },
            object : SimplePeerObserver() {
                override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) = onState(newState)
                override fun onTrack(transceiver: RtpTransceiver) {
                    (transceiver.receiver.track() as? VideoTrack)?.let { onVideoTrack(it) }
                }
            },
        ) ?: error("failed to create WHEP PeerConnection")
        // Kept in the field so close can dispose it.
        this.pc = pc
        pc.addTransceiver(
            MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
            RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY),
        )
        scope.launch {
            try {
                pc.setLocalDescriptionSuspend(pc.createOfferSuspend(MediaConstraints()))
                // Reading localDescription only after gathering completes means the posted SDP
                // already carries every candidate, so no candidates are sent afterwards.
                pc.awaitIceGatheringComplete()
                val answer = postOffer(url, pc.localDescription.description)
                pc.setRemoteDescriptionSuspend(SessionDescription(SessionDescription.Type.ANSWER, answer))
            } catch (e: CancellationException) {
                // Cancellation from close is rethrown so it isn't reported as a failed
                // negotiation.
                throw e
            } catch (e: Exception) {
                Log.w("WhepClient", "WHEP negotiation failed", e)
                // Any other failure, including a non-2xx reply from postOffer, reaches callers as
                // FAILED through onState and is never thrown out of connect.
                onState(PeerConnection.PeerConnectionState.FAILED)
            }
        }
    }

    private fun postOffer(url: String, sdp: String): String {
        // The offer is the request body, sent with the SDP media type; execute blocks, so this
        // only runs inside the IO coroutine.
        val req = Request.Builder().url(url).post(sdp.toRequestBody(SDP_MEDIA)).build()
        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw IOException("WHEP ${r.code}")
            // A missing body becomes an empty string, not null.
            return r.body?.string().orEmpty()
        }
    }

    fun close() {
        // A cancelled scope launches nothing more, so this client can't start a new negotiation
        // after close.
        scope.cancel()
        pc?.dispose()
        pc = null
    }
}
