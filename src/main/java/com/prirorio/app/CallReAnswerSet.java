package com.prirorio.app;

class CallReAnswerSet extends SdpA {
    final CallActivity activity;

    public CallReAnswerSet(CallActivity activity) {
        this.activity = activity;
    }

    private void tuneSendersNow() {
        activity.tuneSenders();
    }

    @Override
    public void onSetSuccess() {
        // Sender tuning waits 800 ms after the description is applied and runs on the handler.
        // Candidates held back meanwhile are added on the UI thread.
        activity.runOnUiThread(activity::drain);
        activity.handler.postDelayed(this::tuneSendersNow, 800);
    }
}
