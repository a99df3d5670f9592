/*
 * Stand-in for the WebRTC Android SDK (org.webrtc): a codec name such as "VP8". The one factory
 * asked for codecs (HardwareVideoEncoderFactory) lists none, so no codec info is ever made.
 */
package org.webrtc;

public class VideoCodecInfo {
    public final String name = null;
}
