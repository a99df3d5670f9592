/*
 * Stand-in for the WebRTC Android SDK (org.webrtc): a codec name such as "VP8".
 */
package org.webrtc;

public class VideoCodecInfo {
    public final String name;

    public VideoCodecInfo(String name) { this.name = name; }
}
