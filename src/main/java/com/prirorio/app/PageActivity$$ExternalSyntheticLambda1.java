package com.prirorio.app;

import android.content.DialogInterface;

/**
 * Dialog button listener bound to one PageActivity and one string. Id 0 selects the first handler,
 * and every other value falls through to the second.
 */
public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda1 implements DialogInterface.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ PageActivity f$0;
    public final /* synthetic */ String f$1;

    public /* synthetic */ PageActivity$$ExternalSyntheticLambda1(PageActivity pageActivity, String str, int i) {
        this.$r8$classId = i;
        this.f$0 = pageActivity;
        this.f$1 = str;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.$r8$classId) {
            case 0:
                // The dialog and the pressed-button index are passed on unchanged.
                PageActivity.$r8$lambda$p6plAINrfwroFy_ZbdigUlZ7eZs(this.f$0, this.f$1, dialogInterface, i);
                return;
            default:
                PageActivity.$r8$lambda$sUSW5SVdkz6jk1x0j4ybi9H_mvk(this.f$0, this.f$1, dialogInterface, i);
                return;
        }
    }
}
