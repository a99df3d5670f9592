/*
 * Stand-in for the WebRTC Android SDK (org.webrtc): a video decoder factory; no decoders exist in
 * the stand-in, so it has no methods.
 */
package org.webrtc;

public interface VideoDecoderFactory {}
