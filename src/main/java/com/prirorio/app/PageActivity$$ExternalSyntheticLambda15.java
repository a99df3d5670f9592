package com.prirorio.app;

import android.view.View;

/**
 * Click listener that passes a captured int to one of two PageActivity handlers.
 */
public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda15 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ PageActivity f$0;
    public final /* synthetic */ int f$1;

    public /* synthetic */ PageActivity$$ExternalSyntheticLambda15(PageActivity pageActivity, int i, int i2) {
        // The id is the last constructor argument and the captured int comes second. Swapping them
        // at a call site silently selects the wrong handler.
        this.$r8$classId = i2;
        this.f$0 = pageActivity;
        this.f$1 = i;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0:
                PageActivity.$r8$lambda$t6Krsd0iUwOuUW41SQU91M8YLaU(this.f$0, this.f$1, view);
                return;
            default:
                PageActivity.$r8$lambda$AqV6ePVyZ_RtRK0iSwhqdYoqW7A(this.f$0, this.f$1, view);
                return;
        }
    }
}
