// Stand-in for the native WebRTC library (org.webrtc), which cannot load on the JVM under
// Robolectric: only the members the app calls, with the real names and signatures. See README.
package org.webrtc;

public class RtpTransceiver {
  public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED }

  public static final class RtpTransceiverInit {
    final RtpTransceiverDirection direction;

    public RtpTransceiverInit(RtpTransceiverDirection direction) { this.direction = direction; }
  }

  final MediaStreamTrack.MediaType mediaType;
  /**
   * Fixed at construction here; the real transceiver can change direction through setDirection.
   */
  final RtpTransceiverDirection direction;
  private final RtpReceiver receiver = new RtpReceiver();

  RtpTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiverDirection direction) {
    this.mediaType = mediaType;
    this.direction = direction;
  }

  public RtpReceiver getReceiver() { return receiver; }
}
