// Stand-in for the native WebRTC library (org.webrtc), which cannot load on the JVM under
// Robolectric: only the members the app calls, with the real names and signatures. See README.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One peer connection, negotiated as SDP text. createOffer writes an m-section for each
 * transceiver; setLocalDescription gathers one loopback host candidate; setRemoteDescription reads
 * the answer's m-sections in order: an accepted one (port not 0) whose direction lets the remote
 * send gives a remote track (onTrack), and the connection goes CONNECTED, or FAILED when the
 * answer accepts nothing.
 */
public class PeerConnection {
  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

  public static class IceServer {}

  public static class RTCConfiguration {
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

    public RTCConfiguration(List<IceServer> iceServers) {}
  }

  public interface Observer {
    void onIceCandidate(IceCandidate candidate);

    default void onConnectionChange(PeerConnectionState newState) {}

    default void onTrack(RtpTransceiver transceiver) {}
  }

  private final Observer observer;
  private final List<RtpTransceiver> transceivers = new ArrayList<>();
  private final String ufrag = UUID.randomUUID().toString().substring(0, 8);
  private SessionDescription localDescription;
  private volatile IceGatheringState gathering = IceGatheringState.NEW;
  private volatile PeerConnectionState state = PeerConnectionState.NEW;

  PeerConnection(Observer observer) {
    this.observer = observer;
  }

  public RtpSender addTrack(MediaStreamTrack track) {
    MediaStreamTrack.MediaType type = track instanceof VideoTrack
        ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
    transceivers.add(new RtpTransceiver(type, RtpTransceiver.RtpTransceiverDirection.SEND_RECV));
    return new RtpSender();
  }

  public RtpTransceiver addTransceiver(
      MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
    RtpTransceiver t = new RtpTransceiver(mediaType, init.direction);
    transceivers.add(t);
    return t;
  }

  /**
   * Here the offer is built and reported synchronously on the calling thread, while the real
   * connection calls the observer back on its own signaling thread.
   */
  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    if (state == PeerConnectionState.CLOSED) {
      sdpObserver.onCreateFailure("closed");
      return;
    }
    StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(System.nanoTime())
        .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    for (int i = 0; i < transceivers.size(); i++) {
      RtpTransceiver t = transceivers.get(i);
      boolean video = t.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
      sdp.append(video ? "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n" : "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")
          .append("c=IN IP4 0.0.0.0\r\na=mid:").append(i).append("\r\n")
          .append("a=ice-ufrag:").append(ufrag).append("\r\n")
          .append("a=").append(direction(t.direction)).append("\r\n")
          .append(video ? "a=rtpmap:96 VP8/90000\r\n" : "a=rtpmap:111 opus/48000/2\r\n");
    }
    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
  }

  /**
   * The real connection gathers candidates asynchronously through ICE and reports them later; here
   * success is reported first and the single loopback candidate per section is reported within
   * this call.
   */
  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    localDescription = sdp;
    sdpObserver.onSetSuccess();
    // Host candidates only: one loopback candidate for each m-section.
    gathering = IceGatheringState.GATHERING;
    StringBuilder withCandidates = new StringBuilder();
    int index = -1;
    for (String line : sdp.description.split("\r\n")) {
      if (line.startsWith("m=") && index >= 0) endSection(withCandidates, index);
      if (line.startsWith("m=")) index++;
      withCandidates.append(line).append("\r\n");
    }
    if (index >= 0) endSection(withCandidates, index);
    localDescription = new SessionDescription(sdp.type, withCandidates.toString());
    gathering = IceGatheringState.COMPLETE;
  }

  private void endSection(StringBuilder sdp, int index) {
    String candidate = "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host";
    sdp.append("a=").append(candidate).append("\r\na=end-of-candidates\r\n");
    observer.onIceCandidate(new IceCandidate(String.valueOf(index), index, candidate));
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    // Only an answer to a local offer is accepted here, while the real connection also takes a
    // remote offer.
    if (localDescription == null || sdp.type != SessionDescription.Type.ANSWER) {
      sdpObserver.onSetFailure("no local offer to answer");
      return;
    }
    List<String[]> sections = new ArrayList<>(); // {port, direction}
    for (String line : sdp.description.split("\r?\n")) {
      if (line.startsWith("m=")) sections.add(new String[] {line.split(" ")[1], "sendrecv"});
      else if (!sections.isEmpty() && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
        sections.get(sections.size() - 1)[1] = line.substring(2);
      }
    }
    if (sections.size() != transceivers.size()) {
      sdpObserver.onSetFailure("answer has " + sections.size() + " m-sections, offer had " + transceivers.size());
      return;
    }
    sdpObserver.onSetSuccess();
    // No ICE or DTLS runs here, so the state depends only on whether the answer accepts a section;
    // the real connection reaches CONNECTED only when the transport is up.
    setState(PeerConnectionState.CONNECTING);
    boolean accepted = false;
    List<VideoTrack> video = new ArrayList<>();
    for (int i = 0; i < sections.size(); i++) {
      String[] s = sections.get(i);
      if (s[0].equals("0")) continue;
      accepted = true;
      RtpTransceiver t = transceivers.get(i);
      boolean remoteSends = s[1].equals("sendrecv") || s[1].equals("sendonly");
      boolean weReceive = t.direction == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY
          || t.direction == RtpTransceiver.RtpTransceiverDirection.SEND_RECV;
      if (!remoteSends || !weReceive) continue;
      if (t.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
        VideoTrack track = new VideoTrack(1280, 720);
        video.add(track);
        t.getReceiver().track = track;
      } else {
        t.getReceiver().track = new AudioTrack();
      }
      observer.onTrack(t);
    }
    setState(accepted ? PeerConnectionState.CONNECTED : PeerConnectionState.FAILED);
    for (VideoTrack track : video) track.setFlowing(state == PeerConnectionState.CONNECTED);
  }

  public SessionDescription getLocalDescription() { return localDescription; }

  public IceGatheringState iceGatheringState() { return gathering; }

  private void setState(PeerConnectionState next) {
    state = next;
    observer.onConnectionChange(next);
  }

  /**
   * Only marks CLOSED and stops video here; the observer is not told of the change.
   */
  public void dispose() {
    state = PeerConnectionState.CLOSED;
    for (RtpTransceiver t : transceivers) {
      if (t.getReceiver().track instanceof VideoTrack) ((VideoTrack) t.getReceiver().track).setFlowing(false);
    }
  }

  private static String direction(RtpTransceiver.RtpTransceiverDirection d) {
    switch (d) {
      case SEND_ONLY: return "sendonly";
      case RECV_ONLY: return "recvonly";
      case INACTIVE: return "inactive";
      default: return "sendrecv";
    }
  }
}
