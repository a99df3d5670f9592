package com.prirorio.app;

import org.webrtc.SessionDescription;

class CallAnswerSender extends SdpA {
    final CallOfferSet offerSet;

    public CallAnswerSender(CallOfferSet offerSet) {
        this.offerSet = offerSet;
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
        offerSet.activity.pc.setLocalDescription(new SdpA(), tuned);
        String peer = offerSet.activity.peer;
        message[3] = tuned.description;
        Net.post(peer, CallActivity.J(message));
    }
}
