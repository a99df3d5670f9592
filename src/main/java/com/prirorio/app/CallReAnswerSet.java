package com.prirorio.app;

class CallReAnswerSet extends SdpA {
    final /* synthetic */ CallActivity this$0;

    public CallReAnswerSet(CallActivity callActivity) {
        this.this$0 = callActivity;
    }

    private void tuneSendersNow() {
        this.this$0.tuneSenders();
    }

    @Override // com.prirorio.app.SdpA, org.webrtc.SdpObserver
    public void onSetSuccess() {
        // Sender tuning waits 800 ms after the description is applied and runs on the handler.
        // Candidates held back meanwhile are added on the UI thread.
        this.this$0.runOnUiThread(this.this$0::drain);
        this.this$0.handler.postDelayed(this::tuneSendersNow, 800);
    }
}
