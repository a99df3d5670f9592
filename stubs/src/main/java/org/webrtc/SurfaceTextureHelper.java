/*
 * Stand-in for the WebRTC Android SDK (org.webrtc): the texture a camera would capture into; here
 * only an object to hand to the capturer.
 */
package org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {}

    public static SurfaceTextureHelper create(String threadName, EglBase.Context ctx) { return new SurfaceTextureHelper(); }
    public void dispose() {}
}
