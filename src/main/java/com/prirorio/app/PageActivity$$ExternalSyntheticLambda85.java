package com.prirorio.app;

import android.content.DialogInterface;

/**
 * Multi-choice dialog listener that hands a boolean array to either a PageActivity or a
 * ManageActivity handler.
 */
public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda85 implements DialogInterface.OnMultiChoiceClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ boolean[] f$0;

    /**
     * The array reference is kept, so writes the handler makes to it are seen by whoever passed it
     * in.
     */
    public /* synthetic */ PageActivity$$ExternalSyntheticLambda85(boolean[] zArr, int i) {
        this.$r8$classId = i;
        this.f$0 = zArr;
    }

    @Override // android.content.DialogInterface.OnMultiChoiceClickListener
    public final void onClick(DialogInterface dialogInterface, int i, boolean z) {
        // Id 0 goes to PageActivity, and any other id goes to ManageActivity.
        switch (this.$r8$classId) {
            case 0:
                PageActivity.$r8$lambda$o5TCBW0isUxM6KtTh0fo8l_jcc0(this.f$0, dialogInterface, i, z);
                return;
            default:
                ManageActivity.$r8$lambda$Kg6QmObzr3KwB42AuPvcq_8p8i0(this.f$0, dialogInterface, i, z);
                return;
        }
    }
}
