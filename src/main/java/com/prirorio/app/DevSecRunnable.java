package com.prirorio.app;

import android.app.Activity;

/**
 * Shows a DevSec dialog on the stored activity: kind 0 the approval prompt for a pending sign-in,
 * any other value the session-ended notice.
 */
public final class DevSecRunnable implements Runnable {
    public final int kind;
    public final Activity activity;

    public DevSecRunnable(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                DevSec.prompt(this.activity);
                return;
            default:
                DevSec.killed(this.activity);
                return;
        }
    }
}
