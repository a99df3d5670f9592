package com.prirorio.app;

import android.content.DialogInterface;

/**
 * A button of DevSec's approval dialog; text is the session id. Kind 0 (Allow) approves it and
 * any other value (Deny) denies it.
 */
public final class DevSecDialogClick implements DialogInterface.OnClickListener {
    public final int kind;
    public final String text;

    public DevSecDialogClick(String text, int kind) {
        this.kind = kind;
        this.text = text;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                DevSec.allow(this.text);
                return;
            default:
                DevSec.deny(this.text);
                return;
        }
    }
}
