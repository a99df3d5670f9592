package com.prirorio.app;

import android.content.DialogInterface;

/**
 * Passes the stored text, the dialog and the clicked button to one of two DevSec handlers. Kind 0
 * selects the first and any other value the second.
 */
public final class DevSecDialogClick implements DialogInterface.OnClickListener {
    public final int kind;
    public final String text;

    public DevSecDialogClick(String str, int i) {
        this.kind = i;
        this.text = str;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                DevSec.$r8$lambda$PhNazgM1hqjS3Onv8AT2YJKPoB8(this.text, dialogInterface, i);
                return;
            default:
                DevSec.$r8$lambda$idUiCWQmAi9FdI_iLUl4TgeObo8(this.text, dialogInterface, i);
                return;
        }
    }
}
