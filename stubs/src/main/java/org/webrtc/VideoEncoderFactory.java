/*
 * Stand-in for the WebRTC Android SDK (org.webrtc): a video encoder factory; nothing asks a factory
 * for its encoders through this interface, so it has no methods.
 */
package org.webrtc;

public interface VideoEncoderFactory {}
