/*
 * Stand-in for the WebRTC Android SDK (org.webrtc): a video source that a capturer is attached to
 * through its CapturerObserver.
 */
package org.webrtc;

public class VideoSource extends MediaSource {
    private final CapturerObserver observer = new CapturerObserver() {};

    VideoSource() {}

    public CapturerObserver getCapturerObserver() { return observer; }
}
