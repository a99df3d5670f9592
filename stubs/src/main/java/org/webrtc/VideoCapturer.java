/*
 * Stand-in for the WebRTC Android SDK (org.webrtc): a frame producer for a VideoSource.
 */
package org.webrtc;

import android.content.Context;

public interface VideoCapturer {
    void initialize(SurfaceTextureHelper helper, Context ctx, CapturerObserver observer);
    void startCapture(int width, int height, int fps);
    void stopCapture() throws InterruptedException;
    void changeCaptureFormat(int width, int height, int fps);
    void dispose();
    boolean isScreencast();
}
