// Stand-in for the native WebRTC library (org.webrtc), which cannot load on the JVM under
// Robolectric: only the members the app calls, with the real names and signatures. See README.
package org.webrtc;

/** A track and the enabled flag that gates its media. */
public class MediaStreamTrack {
  public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

  private volatile boolean enabled = true;

  public boolean enabled() { return enabled; }

  public boolean setEnabled(boolean enable) {
    enabled = enable;
    // This always gives true and keeps working after dispose, where the real track throws
    // IllegalStateException.
    return true;
  }

  /** Nothing native to free on the JVM. */
  public void dispose() {}
}
