/*
 * Once a renegotiation offer from the peer is applied, hops to the UI thread through NetFlagTask
 * and answers it, first adding the camera and calling route(true) when withCamera was set.
 */
package com.prirorio.app;

import org.webrtc.MediaConstraints;

class CallReOfferSet extends SdpA {
    final CallActivity activity;
    final boolean withCamera;

    public CallReOfferSet(CallActivity activity, boolean withCamera) {
        this.activity = activity;
        this.withCamera = withCamera;
    }

    void onRemoteSet(boolean cam) {
        // Skipped if the call ended or pc was cleared while the hop to the UI thread was pending.
        if (activity.pc != null && !activity.ended) {
            if (cam) {
                activity.addCamera();
                activity.route(true);
            }
            activity.pc.createAnswer(new CallReAnswerSender(this), new MediaConstraints());
        }
    }

    @Override
    public void onSetSuccess() {
        activity.runOnUiThread(new NetFlagTask(this, withCamera, 1));
    }
}
