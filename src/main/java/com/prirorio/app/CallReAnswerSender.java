package com.prirorio.app;

import org.webrtc.SessionDescription;

class CallReAnswerSender extends SdpA {
    final /* synthetic */ CallReOfferSet this$1;

    public CallReAnswerSender(CallReOfferSet outer) {
        this.this$1 = outer;
    }

    private void tuneSendersLater() {
        this.this$1.this$0.tuneSenders();
    }

    @Override // com.prirorio.app.SdpA, org.webrtc.SdpObserver
    public void onCreateSuccess(SessionDescription sessionDescription) {
        Object[] message = new Object[4];
        message[0] = "t";
        message[1] = "c_reans";
        message[2] = "sdp";
        SessionDescription tuned = CallActivity.tuned(sessionDescription);
        this.this$1.this$0.pc.setLocalDescription(new SdpA(), tuned);
        String peer = this.this$1.this$0.peer;
        message[3] = tuned.description;
        Net.post(peer, CallActivity.J(message));
        // Same flow as the first answer but sent as c_reans. Senders are tuned 800 ms after the
        // local description call is issued.
        this.this$1.this$0.handler.postDelayed(this::tuneSendersLater, 800);
    }
}
