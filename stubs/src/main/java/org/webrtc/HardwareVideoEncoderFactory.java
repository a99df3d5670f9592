/*
 * Stand-in for the WebRTC Android SDK (org.webrtc): hardware encoders. A plain JVM has none, so the
 * list is empty.
 */
package org.webrtc;

public class HardwareVideoEncoderFactory implements VideoEncoderFactory {
    public HardwareVideoEncoderFactory(EglBase.Context ctx, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}

    public VideoCodecInfo[] getSupportedCodecs() { return new VideoCodecInfo[0]; }
}
