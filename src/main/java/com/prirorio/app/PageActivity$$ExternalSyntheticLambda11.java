package com.prirorio.app;

import android.widget.TextView;

/**
 * Runnable carrying a TextView, a flag and a Runnable array into one of two PageActivity handlers.
 * Id 0 picks the first, and any other id picks the second.
 */
public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda11 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ PageActivity f$0;
    public final /* synthetic */ TextView f$1;
    public final /* synthetic */ boolean f$2;
    /**
     * The array reference itself is stored, so handlers and the creator share writes to its slots.
     */
    public final /* synthetic */ Runnable[] f$3;

    public /* synthetic */ PageActivity$$ExternalSyntheticLambda11(PageActivity pageActivity, TextView textView, boolean z, Runnable[] runnableArr, int i) {
        this.$r8$classId = i;
        this.f$0 = pageActivity;
        this.f$1 = textView;
        this.f$2 = z;
        this.f$3 = runnableArr;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                PageActivity.$r8$lambda$V7Gxl5HnRG_xdK092ORq_EPPAoQ(this.f$0, this.f$1, this.f$2, this.f$3);
                return;
            default:
                PageActivity.$r8$lambda$YrjN7k52zot5vTJF4lnf7hhhq4M(this.f$0, this.f$1, this.f$2, this.f$3);
                return;
        }
    }
}
