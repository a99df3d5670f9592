/*
 * Stand-in for the WebRTC Android SDK (org.webrtc): the software encoder set. Nothing is encoded;
 * PeerConnection puts VP8 in its SDP whatever factory it was given.
 */
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context ctx, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}
}
