package com.prirorio.app;

import android.content.DialogInterface;

/**
 * Dialog button listener bound only to a PageActivity. Six handlers share it, and $r8$classId
 * picks one.
 */
public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda3 implements DialogInterface.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ PageActivity f$0;

    public /* synthetic */ PageActivity$$ExternalSyntheticLambda3(PageActivity pageActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = pageActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Ids 0 to 4 are matched exactly. Id 5 and any other value go to the default, so a new
        // handler needs its own case before default.
        switch (this.$r8$classId) {
            case 0:
                // The dialog and the which-button index are forwarded unchanged for the handler to
                // inspect.
                PageActivity.$r8$lambda$1Zl05n43emHyW5Z7C00J_SThF20(this.f$0, dialogInterface, i);
                return;
            case 1:
                PageActivity.$r8$lambda$jomCljArV5ZKvyCYISAzFcW1HJo(this.f$0, dialogInterface, i);
                return;
            case 2:
                PageActivity.$r8$lambda$7F2T1KOGSbPhTN3Jz6nbBJvv4q4(this.f$0, dialogInterface, i);
                return;
            case 3:
                PageActivity.$r8$lambda$h7uLHpxgYAN5YPaY51Tm3TkTBVk(this.f$0, dialogInterface, i);
                return;
            case 4:
                PageActivity.$r8$lambda$YBCeSDsuMqbi3fgX1Ng8gt_UwAE(this.f$0, dialogInterface, i);
                return;
            default:
                PageActivity.$r8$lambda$ko5D6B4F5JqExtBeC2DiruLP1U0(this.f$0, dialogInterface, i);
                return;
        }
    }
}
