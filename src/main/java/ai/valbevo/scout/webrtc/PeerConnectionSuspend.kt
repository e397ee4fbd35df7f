package ai.valbevo.scout.webrtc

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** Resumes with the created description (null after a set); a failure resumes with an exception. */
private class ContinuationSdpObserver(
    private val cont: CancellableContinuation<SessionDescription?>,
) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription) = cont.resume(sdp)
    override fun onSetSuccess() = cont.resume(null)
    override fun onCreateFailure(error: String) = cont.resumeWithException(IllegalStateException(error))
    override fun onSetFailure(error: String) = cont.resumeWithException(IllegalStateException(error))
}

suspend fun PeerConnection.createOfferSuspend(constraints: MediaConstraints): SessionDescription =
    suspendCancellableCoroutine { createOffer(ContinuationSdpObserver(it), constraints) }!!

suspend fun PeerConnection.setLocalDescriptionSuspend(sdp: SessionDescription) {
    suspendCancellableCoroutine { setLocalDescription(ContinuationSdpObserver(it), sdp) }
}

suspend fun PeerConnection.setRemoteDescriptionSuspend(sdp: SessionDescription) {
    suspendCancellableCoroutine { setRemoteDescription(ContinuationSdpObserver(it), sdp) }
}

/** Waits until ICE gathering completes, at most [timeoutMs]; the offer then holds what was found. */
suspend fun PeerConnection.awaitIceGatheringComplete(timeoutMs: Long = 2_000) {
    withTimeoutOrNull(timeoutMs) {
        while (iceGatheringState() != PeerConnection.IceGatheringState.COMPLETE) delay(20)
    }
}
