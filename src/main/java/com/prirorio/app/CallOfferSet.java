/*
 * Once the peer's offer is applied, sets remoteSet, queues activity.drain on the UI thread, then
 * creates an answer that CallAnswerSender applies and sends.
 */
package com.prirorio.app;

import org.webrtc.MediaConstraints;

class CallOfferSet extends SdpA {
    final CallActivity activity;

    public CallOfferSet(CallActivity activity) {
        this.activity = activity;
    }

    private void drainPending() {
        activity.drain();
    }

    @Override
    public void onSetSuccess() {
        activity.remoteSet = true;
        activity.runOnUiThread(this::drainPending);
        activity.pc.createAnswer(new CallAnswerSender(this), new MediaConstraints());
    }
}
