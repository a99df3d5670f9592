package com.prirorio.app;

import android.media.AudioManager;

public final /* synthetic */ class CallActivity$$ExternalSyntheticLambda24 implements AudioManager.OnAudioFocusChangeListener {
    @Override // android.media.AudioManager.OnAudioFocusChangeListener
    public final void onAudioFocusChange(int focusChange) {
        // The focus change code is passed on unchanged, and no instance state is kept.
        CallActivity.$r8$lambda$Omo_4F60vVpW4vduma__rgemqAM(focusChange);
    }
}
