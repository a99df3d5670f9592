package com.prirorio.app;

import org.webrtc.SessionDescription;

class CallReAnswerSender extends SdpA {
    final CallReOfferSet reOfferSet;

    public CallReAnswerSender(CallReOfferSet reOfferSet) {
        this.reOfferSet = reOfferSet;
    }

    private void tuneSendersLater() {
        reOfferSet.activity.tuneSenders();
    }

    @Override // com.prirorio.app.SdpA, org.webrtc.SdpObserver
    public void onCreateSuccess(SessionDescription sessionDescription) {
        Object[] message = new Object[4];
        message[0] = "t";
        message[1] = "c_reans";
        message[2] = "sdp";
        SessionDescription tuned = CallActivity.tuned(sessionDescription);
        reOfferSet.activity.pc.setLocalDescription(new SdpA(), tuned);
        String peer = reOfferSet.activity.peer;
        message[3] = tuned.description;
        Net.post(peer, CallActivity.J(message));
        // Same flow as the first answer but sent as c_reans. Senders are tuned 800 ms after the
        // local description call is issued.
        reOfferSet.activity.handler.postDelayed(this::tuneSendersLater, 800);
    }
}
