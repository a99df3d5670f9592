/*
 * Stand-in for the WebRTC Android SDK (org.webrtc): the texture a camera would capture into; here
 * only an object with a disposed flag.
 */
package org.webrtc;

public class SurfaceTextureHelper {
    final String threadName;
    volatile boolean disposed;

    private SurfaceTextureHelper(String threadName) { this.threadName = threadName; }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context ctx) { return new SurfaceTextureHelper(threadName); }
    public void dispose() { disposed = true; }
}
