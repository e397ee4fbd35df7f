// Stand-in for the native WebRTC library (org.webrtc), which cannot load on the JVM under
// Robolectric: only the members the app calls, with the real names and signatures. See README.
package org.webrtc;

/** The GL context that renderers share with the decoders; the stand-in draws nothing. */
public interface EglBase {
  interface Context {}

  static EglBase create() {
    Context context = new Context() {};
    return new EglBase() {
      @Override public Context getEglBaseContext() { return context; }

      // Empty here, while the real release frees the EGL context it created.
      @Override public void release() {}
    };
  }

  Context getEglBaseContext();

  void release();
}
