package com.prirorio.app;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;

/**
 * One click listener serves three unrelated handlers. $r8$classId picks the target, so each caller
 * must pass the id that matches the types it stores in f$0 to f$2.
 */
public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda0 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    /**
     * Typed as KeyEvent.Callback so it can hold a TextView, a ChatActivity or a PublicActivity.
     * onClick casts it back, so a mismatched id throws ClassCastException.
     */
    public final /* synthetic */ KeyEvent.Callback f$0;
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ Object f$2;

    public /* synthetic */ PageActivity$$ExternalSyntheticLambda0(KeyEvent.Callback obj, Object obj2, Object obj3, int i) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
        this.f$2 = obj3;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0:
                TextView textView = (TextView) this.f$1;
                String str = (String) this.f$2;
                PageActivity.$r8$lambda$98bLW4x8wN7GKO1gsioNfPfEIcw((TextView) this.f$0, textView, str, view);
                return;
            case 1:
                ChatActivity.$r8$lambda$e6_8biBlqk1yg8kz1Tsat1sLW0s((ChatActivity) this.f$0, (AlertDialog) this.f$1, (Button) this.f$2, view);
                return;
            // Any id other than 0 or 1 lands here, so an unexpected id is never rejected.
            default:
                PublicActivity.$r8$lambda$zW_hUc2tLlZXdPhbbtXwxbZPVHA((PublicActivity) this.f$0, (JSONObject) this.f$1, (Button) this.f$2, view);
                return;
        }
    }
}
