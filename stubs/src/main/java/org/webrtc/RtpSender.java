/*
 * Stand-in for the WebRTC Android SDK (org.webrtc): the sending half of a transceiver. It keeps the
 * parameters last set, and how long it has sent (for PeerConnection's stats).
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RtpSender {
    private final MediaStreamTrack track;
    final String streamId;
    private volatile RtpParameters params;
    // Seconds sent while connected and enabled, and when that was last brought up to date.
    double sentS;
    long lastNs;

    RtpSender(MediaStreamTrack track, String streamId) {
        this.track = track;
        this.streamId = streamId;
        params = new RtpParameters(new ArrayList<>(Collections.singletonList(new RtpParameters.Encoding())));
    }

    public MediaStreamTrack track() { return track; }
    public RtpParameters getParameters() { return params; }
    public boolean setParameters(RtpParameters p) { params = p; return true; }
}
