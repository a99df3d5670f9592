/*
 * Stand-in for the WebRTC Android SDK (org.webrtc): the software encoder set, which here is VP8
 * only, the one video codec PeerConnection puts in its SDP. Nothing is encoded.
 */
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context ctx, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}

    @Override public VideoCodecInfo[] getSupportedCodecs() { return new VideoCodecInfo[] { new VideoCodecInfo("VP8") }; }
}
