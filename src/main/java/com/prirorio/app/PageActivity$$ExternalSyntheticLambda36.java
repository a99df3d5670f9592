package com.prirorio.app;

import android.view.KeyEvent;
import android.widget.CompoundButton;

/**
 * Checked-change listener shared by PageActivity and MainActivity switches.
 */
public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda36 implements CompoundButton.OnCheckedChangeListener {
    public final /* synthetic */ int $r8$classId;
    /**
     * Held as KeyEvent.Callback so it can be a PageActivity or an IncogEdit. Ids 0 and 1 cast it
     * to PageActivity, and any other id casts it to IncogEdit.
     */
    public final /* synthetic */ KeyEvent.Callback f$0;

    public /* synthetic */ PageActivity$$ExternalSyntheticLambda36(KeyEvent.Callback obj, int i) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        switch (this.$r8$classId) {
            case 0:
                PageActivity.$r8$lambda$L4bNLo89lVCr5lcXihG_6XFk96M((PageActivity) this.f$0, compoundButton, z);
                return;
            case 1:
                PageActivity.$r8$lambda$WWr9yXxUdX2ZOk_hsJhLHWAmslM((PageActivity) this.f$0, compoundButton, z);
                return;
            default:
                MainActivity.$r8$lambda$Wq58UFlwEo1aZZCFn1PIXTvpj4k((IncogEdit) this.f$0, compoundButton, z);
                return;
        }
    }
}
