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

/**
 * Peer connection events. Only connection state, ICE state, incoming tracks and local candidates
 * are acted on.
 */
class CallPeerObserver implements PeerConnection.Observer {
    final /* synthetic */ CallActivity this$0;

    @Override // org.webrtc.PeerConnection.Observer
    public void onAddStream(MediaStream mediaStream) {
    }

    @Override // org.webrtc.PeerConnection.Observer
    public void onDataChannel(DataChannel dataChannel) {
    }

    @Override // org.webrtc.PeerConnection.Observer
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
    }

    @Override // org.webrtc.PeerConnection.Observer
    public void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override // org.webrtc.PeerConnection.Observer
    public void onIceGatheringChange(PeerConnection.IceGatheringState gatheringState) {
    }

    @Override // org.webrtc.PeerConnection.Observer
    public void onRemoveStream(MediaStream mediaStream) {
    }

    @Override // org.webrtc.PeerConnection.Observer
    public void onRenegotiationNeeded() {
    }

    @Override // org.webrtc.PeerConnection.Observer
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
    }

    public CallPeerObserver(CallActivity callActivity) {
        this.this$0 = callActivity;
    }

    @Override // org.webrtc.PeerConnection.Observer
    public void onConnectionChange(PeerConnection.PeerConnectionState connectionState) {
        this.this$0.connState = connectionState.name();
        // Recovery works on the ICE state below; the connection state only refreshes the
        // picture-in-picture actions, whose auto-enter follows connectedOnce and ended.
        this.this$0.runOnUiThread(this.this$0::updatePip);
    }

    @Override // org.webrtc.PeerConnection.Observer
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        this.this$0.iceState = iceConnectionState.name();
        // iceState is written first so the stats text picks it up. The state handling itself runs
        // on the UI thread.
        this.this$0.runOnUiThread(new NetMultiTask(this, 1, iceConnectionState));
    }

    void handleIceConnectionChange(PeerConnection.IceConnectionState state) {
        // Reaching a connected state cancels the watchdog and resets the restart count.
        if (state == PeerConnection.IceConnectionState.CONNECTED || state == PeerConnection.IceConnectionState.COMPLETED) {
            this.this$0.handler.removeCallbacks(this.this$0.discCheck);
            this.this$0.restarts = 0;
            this.this$0.onConnected();
        } else if (state == PeerConnection.IceConnectionState.DISCONNECTED) {
            // Re-arm the disconnect watchdog while trying to recover
            this.this$0.handler.removeCallbacks(this.this$0.discCheck);
            this.this$0.handler.postDelayed(this.this$0.discCheck, 35000L);
            this.this$0.scheduleRecover(3000L);
        } else if (state == PeerConnection.IceConnectionState.FAILED) {
            // Ends the call if it never connected or restarts has reached 6. Otherwise recovery is
            // tried after 500 ms under a fresh 35 s watchdog.
            if (this.this$0.connectedOnce && this.this$0.restarts < 6) {
                this.this$0.handler.removeCallbacks(this.this$0.discCheck);
                this.this$0.handler.postDelayed(this.this$0.discCheck, 35000L);
                this.this$0.scheduleRecover(500L);
            } else {
                this.this$0.end(true);
            }
        }
    }

    @Override // org.webrtc.PeerConnection.Observer
    public void onTrack(RtpTransceiver rtpTransceiver) {
        try {
            MediaStreamTrack track = rtpTransceiver.getReceiver().track();
            if (track instanceof AudioTrack) {
                // Incoming audio is enabled explicitly. Video is kept in remoteVideoTrack and
                // attached to the view on the UI thread.
                track.setEnabled(true);
            } else if (track instanceof VideoTrack) {
                VideoTrack videoTrack = (VideoTrack) track;
                this.this$0.remoteVideoTrack = videoTrack;
                this.this$0.runOnUiThread(new NetMultiTask(this, 2, videoTrack));
            }
        } catch (Exception e) {
        }
    }

    @Override // org.webrtc.PeerConnection.Observer
    public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        // The older callback for a new remote track. Video from it is kept and attached as in
        // onTrack.
        MediaStreamTrack track = receiver.track();
        if (track instanceof VideoTrack) {
            VideoTrack videoTrack = (VideoTrack) track;
            this.this$0.remoteVideoTrack = videoTrack;
            this.this$0.runOnUiThread(new NetMultiTask(this, 2, videoTrack));
        }
    }

    void attachRemoteVideo(VideoTrack videoTrack) {
        try {
            SurfaceViewRenderer remoteV = this.this$0.remoteV;
            // If remoteV does not exist yet, nothing is attached, but remoteVideoTrack still
            // holds the track.
            if (remoteV != null) {
                videoTrack.addSink(remoteV);
            }
        } catch (Exception e) {
        }
    }

    @Override // org.webrtc.PeerConnection.Observer
    public void onIceCandidate(IceCandidate iceCandidate) {
        // Only candidates that Net.lanCandidate accepts are signaled; the others are dropped
        // without notice.
        if (!Net.lanCandidate(iceCandidate.sdp)) {
            return;
        }
        Net.post(this.this$0.peer, CallActivity.J("t", "c_ice", "mid", iceCandidate.sdpMid, "idx", iceCandidate.sdpMLineIndex, "sdp", iceCandidate.sdp));
    }
}
