// Stand-in for the native WebRTC library (org.webrtc), which cannot load on the JVM under
// Robolectric: only the members the app calls, with the real names and signatures. See README.
package org.webrtc;

public class AudioSource {
  AudioSource() {}

  /** Nothing native to free on the JVM. */
  public void dispose() {}
}
