package com.prirorio.app;

class CallAnswerSet extends SdpA {
    final /* synthetic */ CallActivity this$0;

    public CallAnswerSet(CallActivity callActivity) {
        this.this$0 = callActivity;
    }

    private void drainPending() {
        this.this$0.drain();
    }

    @Override // com.prirorio.app.SdpA, org.webrtc.SdpObserver
    public void onSetSuccess() {
        // Unlike the path that answers, nothing is created here; only remoteSet and the UI-thread
        // drain follow.
        this.this$0.remoteSet = true;
        this.this$0.runOnUiThread(this::drainPending);
    }
}
