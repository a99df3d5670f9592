/*
 * Stand-in for the WebRTC Android SDK (org.webrtc): lists the video encoders a factory offers.
 */
package org.webrtc;

public interface VideoEncoderFactory {
    VideoCodecInfo[] getSupportedCodecs();
}
