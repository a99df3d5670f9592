/*
 * Stand-in for the WebRTC Android SDK (org.webrtc): renderer scaling modes and the events
 * interface (never called: no frames are rendered).
 */
package org.webrtc;

public class RendererCommon {
    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }

    public interface RendererEvents {}
}
