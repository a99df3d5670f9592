/*
 * When an answer is created, applies the description returned by CallActivity.tuned as the local
 * description and posts a "c_answer" message carrying that same SDP text to activity.peer through
 * Net.post.
 */
package com.prirorio.app;

import org.webrtc.SessionDescription;

class CallAnswerSender extends SdpA {
    final CallOfferSet offerSet;

    public CallAnswerSender(CallOfferSet offerSet) {
        this.offerSet = offerSet;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        SessionDescription tuned = CallActivity.tuned(sessionDescription);
        offerSet.activity.pc.setLocalDescription(new SdpA(), tuned);
        Net.post(offerSet.activity.peer, CallActivity.J("t", "c_answer", "sdp", tuned.description));
    }
}
