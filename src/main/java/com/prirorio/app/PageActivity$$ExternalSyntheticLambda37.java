package com.prirorio.app;

import android.widget.CompoundButton;

/**
 * Checked-change listener with no captured state. The seven handlers get only the button and its
 * new checked value, so anything they change must be reached through the button or static members.
 */
public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda37 implements CompoundButton.OnCheckedChangeListener {
    public final /* synthetic */ int $r8$classId;

    public /* synthetic */ PageActivity$$ExternalSyntheticLambda37(int i) {
        this.$r8$classId = i;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        // Ids 0 to 5 are matched exactly. Id 6, and any higher or negative id, reaches the default
        // handler.
        switch (this.$r8$classId) {
            case 0:
                PageActivity.$r8$lambda$kEZZndFhhgiLWlOlqVwQPD25ILY(compoundButton, z);
                return;
            case 1:
                PageActivity.$r8$lambda$om0h2JqJab2ytm4dZD7PNCkOUjo(compoundButton, z);
                return;
            case 2:
                PageActivity.$r8$lambda$LUfRQ75rvZLW6Wxpszin2IF5h_g(compoundButton, z);
                return;
            case 3:
                PageActivity.$r8$lambda$00LesIa_CPiVLPnajYuz3FWk0s8(compoundButton, z);
                return;
            case 4:
                PageActivity.$r8$lambda$qouc_rICBls556TPid3hVlkElVw(compoundButton, z);
                return;
            case 5:
                PageActivity.$r8$lambda$hiBIcXBo19uqdIQCrPovJo2YgT8(compoundButton, z);
                return;
            default:
                PageActivity.$r8$lambda$s1Rc07PFkNrw_a1wi0xwVuXLNIc(compoundButton, z);
                return;
        }
    }
}
