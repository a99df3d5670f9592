/*
 * Stand-in for the WebRTC Android SDK (org.webrtc): a camera capturer that can switch cameras.
 * The handler interfaces are empty because the stand-in never reports camera events.
 */
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraSwitchHandler {}
    interface CameraEventsHandler {}

    void switchCamera(CameraSwitchHandler handler);
}
