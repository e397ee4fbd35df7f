/*
 * Lets callers implement only the observer callbacks they need; ICE candidates are dropped here.
 */
package ai.valbevo.scout.webrtc

import org.webrtc.IceCandidate
import org.webrtc.PeerConnection

/** A [PeerConnection.Observer] that ignores every callback; override the ones you need. */
abstract class SimplePeerObserver : PeerConnection.Observer {
    override fun onIceCandidate(candidate: IceCandidate) {}
}
