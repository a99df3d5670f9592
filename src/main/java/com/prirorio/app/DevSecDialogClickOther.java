package com.prirorio.app;

import android.content.DialogInterface;

/**
 * The OK button of DevSec's session-ended dialog: it restarts the app afresh.
 */
public final class DevSecDialogClickOther implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        DevSec.restart();
    }
}
