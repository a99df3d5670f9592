package com.prirorio.app;

import android.content.DialogInterface;

/**
 * Forwards the dialog and the clicked button to a single DevSec handler.
 */
public final class DevSecDialogClickOther implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        DevSec.$r8$lambda$YQzA2uqcK6Z3Q8SRE6oLby9uzOk(dialogInterface, i);
    }
}
