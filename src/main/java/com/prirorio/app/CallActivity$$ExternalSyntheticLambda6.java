package com.prirorio.app;

import android.view.View;

public final /* synthetic */ class CallActivity$$ExternalSyntheticLambda6 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ CallActivity f$0;

    /**
     * Every button gets the same activity; only classId tells the handlers apart.
     */
    public /* synthetic */ CallActivity$$ExternalSyntheticLambda6(CallActivity callActivity, int classId) {
        this.$r8$classId = classId;
        this.f$0 = callActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // classId picks one of twelve click handlers. Values 0 to 10 map one to one, and 11 or any
        // other value reaches the last handler, so a new case must go before default.
        switch (this.$r8$classId) {
            case 0:
                CallActivity.$r8$lambda$_Gdom3qsDcgCwRVyyqXFiAS80V8(this.f$0, view);
                return;
            case 1:
                CallActivity.$r8$lambda$kEt2048CLyiS4o4ZTaiglkUaqow(this.f$0, view);
                return;
            case 2:
                CallActivity.$r8$lambda$Ggw9ApsY8jJULf7U4LUYhFZeIRY(this.f$0, view);
                return;
            case 3:
                CallActivity.$r8$lambda$aixR6yL64qgKG494nCYVl5NjWF0(this.f$0, view);
                return;
            case 4:
                CallActivity.$r8$lambda$B2_e8P6X0qK7Fz8qVHK5MbZUxTA(this.f$0, view);
                return;
            case 5:
                CallActivity.$r8$lambda$ONLDTO_uWyGgatAOdPOphfNvY5k(this.f$0, view);
                return;
            case 6:
                CallActivity.$r8$lambda$h2GZUkq2hoZC8_GNUdDnR_lKOLM(this.f$0, view);
                return;
            case 7:
                CallActivity.$r8$lambda$gRazG0xvadf2iSbnbGsY8xbzAQo(this.f$0, view);
                return;
            case 8:
                CallActivity.$r8$lambda$s0ot7YOK3n_yyNbry4bcqXA4yMQ(this.f$0, view);
                return;
            case 9:
                CallActivity.$r8$lambda$wXo35JZOUpqfLs6HJSPFzO2Oc_8(this.f$0, view);
                return;
            case 10:
                CallActivity.$r8$lambda$bIXbHvUSSDQbTJXjnCwLpdOdFT0(this.f$0, view);
                return;
            default:
                CallActivity.$r8$lambda$LL98MVkqSh0AfZBt7ild_T4LBOc(this.f$0, view);
                return;
        }
    }
}
