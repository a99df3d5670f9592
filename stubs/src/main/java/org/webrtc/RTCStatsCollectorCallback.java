/*
 * Stand-in for the WebRTC Android SDK (org.webrtc): receives PeerConnection.getStats results on the
 * signaling thread.
 */
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
