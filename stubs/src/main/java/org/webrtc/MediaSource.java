/*
 * Stand-in for the WebRTC Android SDK (org.webrtc): base of audio and video sources.
 */
package org.webrtc;

public class MediaSource {
    /** Nothing native to free here. */
    public void dispose() {}
}
