package com.prirorio.app;

class CallActivity$13 extends SdpA {
    final /* synthetic */ CallActivity this$0;

    public static /* synthetic */ void $r8$lambda$uXazjUspHpet7a_4XZN6L3x0ARA(CallActivity$13 observer) {
        observer.tuneSendersNow();
    }

    public CallActivity$13(CallActivity callActivity) {
        this.this$0 = callActivity;
    }

    private void tuneSendersNow() {
        this.this$0.tuneSenders();
    }

    @Override // com.prirorio.app.SdpA, org.webrtc.SdpObserver
    public void onSetSuccess() {
        // Sender tuning waits 800 ms after the description is applied and runs on handler h.
        this.this$0.h.postDelayed(new TorHost$$ExternalSyntheticLambda0(3, this), 800);
    }
}
