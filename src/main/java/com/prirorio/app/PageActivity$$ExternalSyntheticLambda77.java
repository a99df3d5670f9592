package com.prirorio.app;

import android.view.View;

/**
 * Click listener that passes one captured string to one of four PageActivity handlers.
 */
public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda77 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ PageActivity f$0;
    public final /* synthetic */ String f$1;

    public /* synthetic */ PageActivity$$ExternalSyntheticLambda77(PageActivity pageActivity, String str, int i) {
        this.$r8$classId = i;
        this.f$0 = pageActivity;
        this.f$1 = str;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Ids 0 to 2 are explicit, and 3 or any other value runs the last handler. The string is
        // forwarded as stored, null included.
        switch (this.$r8$classId) {
            case 0:
                PageActivity.$r8$lambda$Xe_EaCy610txju4YyK9ZeNIgo_c(this.f$0, this.f$1, view);
                return;
            case 1:
                PageActivity.$r8$lambda$NPuxGOKI6_RyXRnKIX7AcRJpS1E(this.f$0, this.f$1, view);
                return;
            case 2:
                PageActivity.$r8$lambda$yWlkoUhLuOkvbCjwVt47_m799v0(this.f$0, this.f$1, view);
                return;
            default:
                PageActivity.$r8$lambda$VRHwDLsPN6rmlO5IE6aOJxtwfp8(this.f$0, this.f$1, view);
                return;
        }
    }
}
