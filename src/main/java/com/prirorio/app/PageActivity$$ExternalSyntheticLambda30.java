package com.prirorio.app;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

/**
 * Click listener for a dialog with two EditTexts. The handler receives both fields and the
 * AlertDialog, so it can read both inputs and act on the dialog.
 */
public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda30 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ PageActivity f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ AlertDialog f$3;

    public /* synthetic */ PageActivity$$ExternalSyntheticLambda30(PageActivity pageActivity, EditText editText, EditText editText2, AlertDialog alertDialog, int i) {
        this.$r8$classId = i;
        this.f$0 = pageActivity;
        this.f$1 = editText;
        this.f$2 = editText2;
        this.f$3 = alertDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Id 0 selects the first handler, and every other id selects the second.
        switch (this.$r8$classId) {
            case 0:
                PageActivity.$r8$lambda$4asv9eiea8VmCc1F8pH87CDCWtU(this.f$0, this.f$1, this.f$2, this.f$3, view);
                return;
            default:
                PageActivity.$r8$lambda$Oor_UORzosulSZh8KWbV9cOqrmw(this.f$0, this.f$1, this.f$2, this.f$3, view);
                return;
        }
    }
}
