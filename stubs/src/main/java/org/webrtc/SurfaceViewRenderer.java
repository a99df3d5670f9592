/*
 * Stand-in for the WebRTC Android SDK (org.webrtc): a video renderer that is a plain SurfaceView.
 * It accepts its settings and draws nothing (no OpenGL).
 */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public SurfaceViewRenderer(Context c) { super(c); }

    public void init(EglBase.Context ctx, RendererCommon.RendererEvents events) {}
    public void release() {}
    public void setEnableHardwareScaler(boolean b) {}
    public void setMirror(boolean b) {}
    public void setScalingType(RendererCommon.ScalingType t) {}
    public void setScalingType(RendererCommon.ScalingType matchOrientation, RendererCommon.ScalingType mismatchOrientation) {}
}
