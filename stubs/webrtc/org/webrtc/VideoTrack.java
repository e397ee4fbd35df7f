// Stand-in for the native WebRTC library (org.webrtc), which cannot load on the JVM under
// Robolectric: only the members the app calls, with the real names and signatures. See README.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A remote video track. While its connection carries media (and the track is enabled) every sink
 * gets frames; the stand-in sends one frame of the negotiated size per sink and per connection.
 */
public class VideoTrack extends MediaStreamTrack {
  private final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();
  private final int width;
  private final int height;
  private volatile boolean flowing;

  VideoTrack(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public void addSink(VideoSink sink) {
    // A null sink is accepted here, while WebRTC throws IllegalArgumentException.
    if (sinks.addIfAbsent(sink) && flowing && enabled()) deliver(sink);
  }

  public void removeSink(VideoSink sink) {
    sinks.remove(sink);
  }

  void setFlowing(boolean flowing) {
    this.flowing = flowing;
    if (flowing && enabled()) for (VideoSink sink : sinks) deliver(sink);
  }

  private void deliver(VideoSink sink) {
    sink.onFrame(new VideoFrame(width, height));
  }
}
