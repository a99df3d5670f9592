/*
 * Receives peer connection events for a call and routes them into CallActivity. State names are
 * stored as text for the stats display. ICE state changes and remote video tracks are passed, with
 * the codes 1 and 2, to NetMultiTask objects run on the UI thread. handleIceConnectionChange
 * drives recovery: a connection clears the watchdog and the restart count, a disconnect re-arms a
 * 35 s watchdog and schedules a recovery, and a failure is retried only after a first connection.
 * Local ICE candidates are posted to the peer only when Net.lanCandidate accepts them.
 */
package com.prirorio.app;

import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

class CallPeerObserver implements PeerConnection.Observer {
    final CallActivity activity;

    @Override
    public void onAddStream(MediaStream mediaStream) {
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState gatheringState) {
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
    }

    @Override
    public void onRenegotiationNeeded() {
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
    }

    public CallPeerObserver(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConnectionChange(PeerConnection.PeerConnectionState connectionState) {
        // The enum name, such as "CONNECTED", is what CallStatsPoller prints after "pc:".
        activity.connState = connectionState.name();
        // Recovery works on the ICE state below; the connection state only refreshes the
        // picture-in-picture actions, whose auto-enter follows connectedOnce and ended.
        activity.runOnUiThread(activity::updatePip);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        // Stored at once for the stats text; the recovery handling itself is deferred to the UI
        // thread.
        activity.iceState = iceConnectionState.name();
        activity.runOnUiThread(new NetMultiTask(this, 1, iceConnectionState));
    }

    void handleIceConnectionChange(PeerConnection.IceConnectionState state) {
        // CONNECTED and COMPLETED both count as connected: the pending watchdog is cancelled and
        // restarts goes back to 0, so a later failure again gets the full six recovery attempts.
        if (state == PeerConnection.IceConnectionState.CONNECTED || state == PeerConnection.IceConnectionState.COMPLETED) {
            activity.handler.removeCallbacks(activity.discCheck);
            activity.restarts = 0;
            activity.onConnected();
        } else if (state == PeerConnection.IceConnectionState.DISCONNECTED) {
            // Re-arm the disconnect watchdog while trying to recover
            activity.handler.removeCallbacks(activity.discCheck);
            // Removing before posting keeps only one watchdog pending, and each new DISCONNECTED
            // pushes its deadline another 35 s out.
            activity.handler.postDelayed(activity.discCheck, 35000L);
            activity.scheduleRecover(3000L);
        } else if (state == PeerConnection.IceConnectionState.FAILED) {
            // restarts is read but not incremented here. Example: a FAILED before any connection
            // ends the call at once, and so does a FAILED after connecting once restarts has
            // reached 6; otherwise recovery runs after 500 ms.
            if (activity.connectedOnce && activity.restarts < 6) {
                activity.handler.removeCallbacks(activity.discCheck);
                activity.handler.postDelayed(activity.discCheck, 35000L);
                activity.scheduleRecover(500L);
            } else {
                activity.end(true);
            }
        }
    }

    @Override
    public void onTrack(RtpTransceiver rtpTransceiver) {
        // Any exception while reading the receiver's track is swallowed, so a broken transceiver
        // leaves the call running without that track.
        try {
            MediaStreamTrack track = rtpTransceiver.getReceiver().track();
            if (track instanceof AudioTrack) {
                // Incoming audio is enabled explicitly. Video is kept in remoteVideoTrack and
                // attached to the view on the UI thread.
                track.setEnabled(true);
            } else if (track instanceof VideoTrack) {
                VideoTrack videoTrack = (VideoTrack) track;
                // Stored before the UI hop, so the track is kept even if attaching it fails or the
                // view comes later.
                activity.remoteVideoTrack = videoTrack;
                activity.runOnUiThread(new NetMultiTask(this, 2, videoTrack));
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        // The older callback for a new remote track. Video from it is kept and attached as in
        // onTrack.
        MediaStreamTrack track = receiver.track();
        if (track instanceof VideoTrack) {
            VideoTrack videoTrack = (VideoTrack) track;
            activity.remoteVideoTrack = videoTrack;
            activity.runOnUiThread(new NetMultiTask(this, 2, videoTrack));
        }
    }

    void attachRemoteVideo(VideoTrack videoTrack) {
        try {
            SurfaceViewRenderer remoteV = activity.remoteV;
            // If remoteV does not exist yet, nothing is attached, but remoteVideoTrack still
            // holds the track.
            if (remoteV != null) {
                videoTrack.addSink(remoteV);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        // Candidates the filter rejects are never sent, so the peer only learns the ones
        // Net.lanCandidate accepts.
        if (!Net.lanCandidate(iceCandidate.sdp)) {
            return;
        }
        // mid, line index and SDP are sent together because the receiving side needs all three to
        // rebuild the candidate.
        Net.post(activity.peer, CallActivity.J("t", "c_ice", "mid", iceCandidate.sdpMid, "idx", iceCandidate.sdpMLineIndex, "sdp", iceCandidate.sdp));
    }
}
