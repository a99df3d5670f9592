/*
 * Stand-in for the WebRTC Android SDK (org.webrtc): the default decoder factory; nothing is decoded.
 */
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context ctx) {}
}
