package com.prirorio.app;

import android.app.Activity;

/**
 * Runs one of two DevSec actions on the stored activity. Kind 0 selects the first and any other
 * value the second.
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
                DevSec.$r8$lambda$uAIqKl__du2pycy4beTPHekC6pA(this.activity);
                return;
            default:
                DevSec.$r8$lambda$2JjUmBWbAi1Vn3GqOnjx0uRomMA(this.activity);
                return;
        }
    }
}
