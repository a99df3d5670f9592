package com.prirorio.app;

import org.webrtc.SessionDescription;

class CallAnswerSender extends SdpA {
    final /* synthetic */ CallOfferSet this$1;

    public CallAnswerSender(CallOfferSet outer) {
        this.this$1 = outer;
    }

    @Override // com.prirorio.app.SdpA, org.webrtc.SdpObserver
    public void onCreateSuccess(SessionDescription sessionDescription) {
        Object[] message = new Object[4];
        message[0] = "t";
        message[1] = "c_answer";
        message[2] = "sdp";
        // The same tuned description is applied locally and sent as the answer, so both sides work
        // from identical SDP.
        SessionDescription tuned = CallActivity.tuned(sessionDescription);
        this.this$1.this$0.pc.setLocalDescription(new SdpA(), tuned);
        String peer = this.this$1.this$0.peer;
        message[3] = tuned.description;
        Net.post(peer, CallActivity.J(message));
    }
}
