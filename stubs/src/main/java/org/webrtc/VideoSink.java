/*
 * Stand-in for the WebRTC Android SDK (org.webrtc): something a VideoTrack can render into.
 * The stand-in has no frames, so the interface has no methods.
 */
package org.webrtc;

public interface VideoSink {}
