/*
 * Once the peer's answer is applied, sets remoteSet and runs activity.drain on the UI thread.
 */
package com.prirorio.app;

class CallAnswerSet extends SdpA {
    final CallActivity activity;

    public CallAnswerSet(CallActivity activity) {
        this.activity = activity;
    }

    private void drainPending() {
        activity.drain();
    }

    @Override
    public void onSetSuccess() {
        activity.remoteSet = true;
        activity.runOnUiThread(this::drainPending);
    }
}
