package com.prirorio.app;

import org.webrtc.MediaConstraints;

class CallOfferSet extends SdpA {
    final /* synthetic */ CallActivity this$0;

    public CallOfferSet(CallActivity callActivity) {
        this.this$0 = callActivity;
    }

    private void drainPending() {
        this.this$0.drain();
    }

    @Override // com.prirorio.app.SdpA, org.webrtc.SdpObserver
    public void onSetSuccess() {
        // remoteSet is raised before the UI-thread drain is posted, so code running there sees the
        // remote description as applied. The answer is created right after.
        this.this$0.remoteSet = true;
        this.this$0.runOnUiThread(this::drainPending);
        this.this$0.pc.createAnswer(new CallAnswerSender(this), new MediaConstraints());
    }
}
