/*
 * Stand-in for the WebRTC Android SDK (org.webrtc): a video renderer that is a plain SurfaceView.
 * It keeps its settings and draws nothing (no OpenGL).
 */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    boolean initialized, hardwareScaler, mirror;
    RendererCommon.ScalingType scalingMatch = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED,
        scalingMismatch = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;

    public SurfaceViewRenderer(Context c) { super(c); }

    public void init(EglBase.Context ctx, RendererCommon.RendererEvents events) { initialized = true; }
    public void release() { initialized = false; }
    public void setEnableHardwareScaler(boolean b) { hardwareScaler = b; }
    public void setMirror(boolean b) { mirror = b; }
    public void setScalingType(RendererCommon.ScalingType t) { scalingMatch = scalingMismatch = t; }
    public void setScalingType(RendererCommon.ScalingType matchOrientation, RendererCommon.ScalingType mismatchOrientation) {
        scalingMatch = matchOrientation; scalingMismatch = mismatchOrientation;
    }
}
