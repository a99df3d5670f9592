package com.prirorio.app;

import android.view.View;

/**
 * Click listener for twenty-four PageActivity handlers that take only the activity and the clicked
 * view. $r8$classId selects which one runs.
 */
public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda6 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    /**
     * The activity stays referenced for as long as this listener remains attached to a view.
     */
    public final /* synthetic */ PageActivity f$0;

    public /* synthetic */ PageActivity$$ExternalSyntheticLambda6(PageActivity pageActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = pageActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Cases 0 to 22 are matched exactly. Id 23 and every value outside that range run the
        // default handler, so a wrong id at a call site does not fail; it silently runs that
        // handler. Adding a handler means inserting a case before default and giving callers the
        // new id.
        switch (this.$r8$classId) {
            case 0:
                PageActivity.$r8$lambda$ZNTaXnf0fevt2lSALOAHEZiHTk8(this.f$0, view);
                return;
            case 1:
                PageActivity.$r8$lambda$iyjBsjzjCBS84lZZoUlE4X6YGeY(this.f$0, view);
                return;
            case 2:
                PageActivity.$r8$lambda$83r43uRXBGxgeh5hZ3fsmAILHCU(this.f$0, view);
                return;
            case 3:
                PageActivity.$r8$lambda$jrcha_c9oc0i08doDwDeU3FhHbg(this.f$0, view);
                return;
            case 4:
                PageActivity.$r8$lambda$5BkBsCm_xrLpAjvVO0BkrXqiUrs(this.f$0, view);
                return;
            case 5:
                PageActivity.$r8$lambda$pzJsL9_Cap7MTgRIozMa42_7YE8(this.f$0, view);
                return;
            case 6:
                PageActivity.$r8$lambda$AUNvicEkH_IjyRc7NnPEjTSicI0(this.f$0, view);
                return;
            case 7:
                PageActivity.$r8$lambda$CRjl4IORlB_sgRM1s0r4ZKY8Cc4(this.f$0, view);
                return;
            case 8:
                PageActivity.$r8$lambda$F80IohRxikHR7B8HZZ7gZNpiIls(this.f$0, view);
                return;
            case 9:
                PageActivity.$r8$lambda$PCHL1s3GYVXrW3m6JC3BxMG3Kpk(this.f$0, view);
                return;
            case 10:
                PageActivity.$r8$lambda$J5LbRAUs_6Kx8BKRTU4IQx10GLI(this.f$0, view);
                return;
            case 11:
                PageActivity.$r8$lambda$jFKybHf_MkkiyG3DzmA5w8r5qIk(this.f$0, view);
                return;
            case 12:
                PageActivity.$r8$lambda$yE5ouSQr5E__dg3XsjzlVXDaYI0(this.f$0, view);
                return;
            case 13:
                PageActivity.$r8$lambda$0P7EtfMyud9y1HhbNfDqxsYkRvA(this.f$0, view);
                return;
            case 14:
                PageActivity.$r8$lambda$H7AbvNnoNVOQ_dWGsxUrDC0owwI(this.f$0, view);
                return;
            case 15:
                PageActivity.$r8$lambda$66D1Fry4oDLr8LUJsMv1F3xhq_o(this.f$0, view);
                return;
            case 16:
                PageActivity.$r8$lambda$GS_O4sHHkH8hWZnSZlrryiWFFik(this.f$0, view);
                return;
            case 17:
                PageActivity.$r8$lambda$RFV99gkUYqFnNCFDuH0SaiHVUhw(this.f$0, view);
                return;
            case 18:
                PageActivity.$r8$lambda$uyCSBCx4FQ9VkP4APTtq5ki4U5k(this.f$0, view);
                return;
            case 19:
                PageActivity.$r8$lambda$tVVlQrUmt2Qg01EVZCGCQHgesdE(this.f$0, view);
                return;
            case 20:
                PageActivity.$r8$lambda$PqJtv5Yea5sjZ9b_0td7NllsGKQ(this.f$0, view);
                return;
            case 21:
                PageActivity.$r8$lambda$XgrDZVsXlcNah_gP_nZoVExTjpg(this.f$0, view);
                return;
            case 22:
                PageActivity.$r8$lambda$zJ8yDZnA5C_WcEfXt8jyGWeAzQA(this.f$0, view);
                return;
            default:
                // Reached by id 23 and by any id the switch does not list.
                PageActivity.$r8$lambda$EwSko3k5o1xgMUl95A3yrXvyZDs(this.f$0, view);
                return;
        }
    }
}
