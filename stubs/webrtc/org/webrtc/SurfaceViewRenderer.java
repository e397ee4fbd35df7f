// Stand-in for the native WebRTC library (org.webrtc), which cannot load on the JVM under
// Robolectric: only the members the app calls, with the real names and signatures. See README.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/** A plain view standing in for the GL renderer: it reports the first frame and size changes. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  private RendererCommon.RendererEvents events;
  private boolean firstFrameSeen;
  private int width;
  private int height;

  public SurfaceViewRenderer(Context context) {
    super(context);
  }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    events = rendererEvents;
    firstFrameSeen = false;
  }

  /**
   * Scaling settings are ignored here; the real renderer applies them.
   */
  public void setScalingType(RendererCommon.ScalingType scalingType) {}

  public void setEnableHardwareScaler(boolean enabled) {}

  @Override
  public void onFrame(VideoFrame frame) {
    RendererCommon.RendererEvents e = events;
    if (e == null) return;
    if (frame.getRotatedWidth() != width || frame.getRotatedHeight() != height) {
      width = frame.getRotatedWidth();
      height = frame.getRotatedHeight();
      // Passes the rotated size with rotation 0; the real renderer passes buffer size and frame
      // rotation.
      e.onFrameResolutionChanged(width, height, 0);
    }
    if (!firstFrameSeen) {
      firstFrameSeen = true;
      e.onFirstFrameRendered();
    }
  }

  public void release() {
    events = null;
  }
}
