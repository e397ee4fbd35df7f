// Stand-in for the native WebRTC library (org.webrtc), which cannot load on the JVM under
// Robolectric: only the members the app calls, with the real names and signatures. See README.
package org.webrtc;

/** A decoded frame; the stand-in carries only its size. */
public class VideoFrame {
  private final int width;
  private final int height;

  VideoFrame(int width, int height) {
    this.width = width;
    this.height = height;
  }

  /**
   * No rotation is applied here; WebRTC swaps width and height at 90 or 270 degrees.
   */
  public int getRotatedWidth() { return width; }

  public int getRotatedHeight() { return height; }
}
