/*
 * Stand-in for the WebRTC Android SDK (org.webrtc): one m-section of a peer connection. Its state
 * is kept here and changed by PeerConnection.
 */
package org.webrtc;

public class RtpTransceiver {
    final String kind;
    String mid;            // null until an offer or a remote description names it
    RtpSender sender;      // null while nothing local is sent in this section
    boolean remoteSending;
    long remoteSince;      // System.nanoTime() when the remote side started sending
    private final RtpReceiver receiver;

    RtpTransceiver(String kind, String trackId) {
        this.kind = kind;
        receiver = new RtpReceiver(MediaStreamTrack.AUDIO_TRACK_KIND.equals(kind) ? new AudioTrack(trackId) : new VideoTrack(trackId));
    }

    public RtpReceiver getReceiver() { return receiver; }
}
