package com.prirorio.app;

import org.webrtc.MediaConstraints;

class CallReOfferSet extends SdpA {
    final /* synthetic */ CallActivity this$0;
    final /* synthetic */ boolean val$cam;

    public CallReOfferSet(CallActivity callActivity, boolean cam) {
        this.this$0 = callActivity;
        this.val$cam = cam;
    }

    /**
     * This runs later on the UI thread, so pc and ended are checked again. The camera is added
     * before createAnswer so that its track is part of the answer.
     */
    void onRemoteSet(boolean cam) {
        if (this.this$0.pc != null && !this.this$0.ended) {
            if (cam) {
                this.this$0.addCamera();
                this.this$0.route(true);
            }
            this.this$0.pc.createAnswer(new CallReAnswerSender(this), new MediaConstraints());
        }
    }

    @Override // com.prirorio.app.SdpA, org.webrtc.SdpObserver
    public void onSetSuccess() {
        this.this$0.runOnUiThread(new NetFlagTask(this, this.val$cam, 1));
    }
}
