/*
 * Stand-in for the WebRTC Android SDK (org.webrtc): result callbacks of create/set description,
 * called on the peer connection's signaling thread.
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);
    void onSetSuccess();
    void onCreateFailure(String error);
    void onSetFailure(String error);
}
