package com.prirorio.app;

import android.widget.TextView;

/**
 * Runnable for four PageActivity handlers that each take the activity, a TextView and a shared
 * Runnable array. Ids 0 to 2 are explicit, and any other value runs the fourth.
 */
public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda2 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ PageActivity f$0;
    public final /* synthetic */ TextView f$1;
    public final /* synthetic */ Runnable[] f$2;

    public /* synthetic */ PageActivity$$ExternalSyntheticLambda2(PageActivity pageActivity, TextView textView, Runnable[] runnableArr, int i) {
        this.$r8$classId = i;
        this.f$0 = pageActivity;
        this.f$1 = textView;
        // Stores the caller's array reference, so a handler sees slots the caller fills in after
        // construction.
        this.f$2 = runnableArr;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                PageActivity.$r8$lambda$BtznolNK8A20WHlUrjrHdDM4zvI(this.f$0, this.f$1, this.f$2);
                return;
            case 1:
                PageActivity.$r8$lambda$7pKER9_LeMxteXPAeMvxYjSHtyI(this.f$0, this.f$1, this.f$2);
                return;
            case 2:
                PageActivity.$r8$lambda$ULPkL6UuO7R2162DZ6RFXzoV8Lg(this.f$0, this.f$1, this.f$2);
                return;
            default:
                PageActivity.$r8$lambda$Cpf6F1toxOFIzgLqTfy6JMyeGDo(this.f$0, this.f$1, this.f$2);
                return;
        }
    }
}
