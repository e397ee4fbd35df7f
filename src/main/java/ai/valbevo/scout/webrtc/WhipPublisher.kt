/*
 * Publishes microphone audio to a WHIP endpoint. start builds a peer connection with one muted
 * audio track, creates an offer, waits for ICE gathering so the candidates are inside the SDP,
 * POSTs it and applies the returned answer. setTalking gates the track on and off, and sessionUrl
 * keeps the server's Location header. close releases the connection, track and source, and it is
 * null-safe on every field.
 */
package ai.valbevo.scout.webrtc

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.io.use
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

class WhipPublisher(
    private val factory: PeerFactoryHolder,
    private val http: OkHttpClient,
) {
    private var pc: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    var sessionUrl: String? = null
        private set

    suspend fun start(whipUrl: String) {
        val pc = factory.factory.createPeerConnection(
            PeerConnection.RTCConfiguration(emptyList()).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            },
            object : SimplePeerObserver() {
                // Candidates are not sent one by one; they reach the server inside the local SDP
                // once gathering has finished.
                override fun onIceCandidate(candidate: IceCandidate) {}
            },
        ) ?: error("failed to create WHIP PeerConnection")
        this.pc = pc

        val audioSource = factory.factory.createAudioSource(MediaConstraints()).also { this.audioSource = it }
        // Inline PTT gate: muted until the push-to-talk handler sets it enabled.
        audioTrack = factory.factory.createAudioTrack("scout-mic", audioSource).apply {
            setEnabled(false)
        }
        // The track is added before createOffer so that the offer carries an audio section.
        pc.addTrack(audioTrack!!)

        val offer = pc.createOfferSuspend(MediaConstraints())
        pc.setLocalDescriptionSuspend(offer)
        // Without this wait the POSTed offer could lack candidates, because none are sent
        // afterwards.
        pc.awaitIceGatheringComplete()

        val local = pc.localDescription.description
        val answerSdp = postOffer(whipUrl, local)
        val remote = SessionDescription(SessionDescription.Type.ANSWER, answerSdp)
        pc.setRemoteDescriptionSuspend(remote)
    }

    fun setTalking(talking: Boolean) {
        audioTrack?.setEnabled(talking)
    }

    private suspend fun postOffer(url: String, sdp: String): String =
        suspendCancellableCoroutine { cont ->
            val req = Request.Builder()
                .url(url)
                .post(sdp.toRequestBody(SDP_MEDIA))
                .build()
            val call = http.newCall(req)
            // Cancelling the caller cancels the POST, so no server session is left behind.
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    cont.resumeWithException(e)
                }
                override fun onResponse(call: Call, response: Response) {
                    response.use { r ->
                        if (!r.isSuccessful) {
                            // A non-2xx status, for example 404, fails start with "WHIP 404", and
                            // sessionUrl is left unchanged.
                            cont.resumeWithException(IOException("WHIP ${r.code}"))
                            return
                        }
                        // If the header is absent, sessionUrl keeps whatever value it held before.
                        r.header("Location")?.let { sessionUrl = it }
                        // A missing body becomes an empty string, and that string is passed to
                        // setRemoteDescriptionSuspend as the answer.
                        cont.resume(r.body?.string().orEmpty())
                    }
                }
            })
        }

    fun close() {
        setTalking(false)
        // The peer connection is disposed first, and only then the track and the source it used.
        pc?.dispose()
        pc = null
        audioTrack?.dispose()
        audioTrack = null
        audioSource?.dispose()
        audioSource = null
    }
}

/**
 * Content type for the offer body posted in postOffer.
 */
internal val SDP_MEDIA = "application/sdp".toMediaType()
