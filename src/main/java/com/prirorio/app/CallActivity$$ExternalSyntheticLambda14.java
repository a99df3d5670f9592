package com.prirorio.app;

public final /* synthetic */ class CallActivity$$ExternalSyntheticLambda14 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ CallActivity f$0;
    public final /* synthetic */ String f$1;

    public /* synthetic */ CallActivity$$ExternalSyntheticLambda14(CallActivity callActivity, String text, int classId) {
        this.$r8$classId = classId;
        this.f$0 = callActivity;
        this.f$1 = text;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The classId fixed at construction picks the CallActivity handler that gets the stored
        // activity and text. Any value other than 0 reaches the second handler.
        switch (this.$r8$classId) {
            case 0:
                CallActivity.$r8$lambda$eRQ_HrCR6J4003yrK9r_FEawvm8(this.f$0, this.f$1);
                return;
            default:
                CallActivity.$r8$lambda$0yX0k3OHprzgT9RXdf3J1OJhAdk(this.f$0, this.f$1);
                return;
        }
    }
}
