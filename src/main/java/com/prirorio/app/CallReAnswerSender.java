/*
 * After a renegotiation answer is created, applies its tuned form locally, posts it to the peer as
 * "c_reans", and 800 ms later calls tuneSenders on the activity's handler.
 */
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

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        SessionDescription tuned = CallActivity.tuned(sessionDescription);
        // The result goes to a plain SdpA, so the post below happens whether or not the local
        // description was applied.
        reOfferSet.activity.pc.setLocalDescription(new SdpA(), tuned);
        Net.post(reOfferSet.activity.peer, CallActivity.J("t", "c_reans", "sdp", tuned.description));
        reOfferSet.activity.handler.postDelayed(this::tuneSendersLater, 800);
    }
}
