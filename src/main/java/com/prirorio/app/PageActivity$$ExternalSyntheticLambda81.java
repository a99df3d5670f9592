package com.prirorio.app;

import android.view.View;

import java.io.File;
import java.text.DateFormat;

import org.json.JSONObject;

/**
 * One listener class with three constructors, one per handler. Each constructor fixes $r8$classId
 * itself, so a caller cannot pair stored values with the wrong id.
 */
public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda81 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    /**
     * Typed as BaseAct so it can hold either a PageActivity or a ChatActivity.
     */
    public final /* synthetic */ BaseAct f$0;
    /**
     * f$2 and f$3 are Object because their types depend on the id. Id 0 stores a String and a
     * Pick, id 1 a File and a JSONObject, and id 2 a JSONObject and a DateFormat.
     */
    public final /* synthetic */ Object f$2;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ Object f$3;

    public /* synthetic */ PageActivity$$ExternalSyntheticLambda81(PageActivity pageActivity, String str, String str2, PageActivity.Pick pick) {
        this.$r8$classId = 0;
        this.f$0 = pageActivity;
        this.f$1 = str;
        this.f$2 = str2;
        this.f$3 = pick;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0:
                PageActivity.$r8$lambda$xhEoYHF_5cPXwexLxweLUy8mCZU((PageActivity) this.f$0, this.f$1, (String) this.f$2, (PageActivity.Pick) this.f$3, view);
                return;
            case 1:
                File file = (File) this.f$2;
                ChatActivity.$r8$lambda$afpivIjAYi27LBlNwIFRhCgJhCg((ChatActivity) this.f$0, file, this.f$1, (JSONObject) this.f$3, view);
                return;
            default:
                DateFormat dateFormat = (DateFormat) this.f$3;
                PageActivity.$r8$lambda$EfHDBiXj1_p2TQJeviYrcOwl7e0((PageActivity) this.f$0, (JSONObject) this.f$2, dateFormat, this.f$1, view);
                return;
        }
    }

    public /* synthetic */ PageActivity$$ExternalSyntheticLambda81(ChatActivity chatActivity, File file, String str, JSONObject jSONObject) {
        this.$r8$classId = 1;
        this.f$0 = chatActivity;
        // In this layout f$2 holds the File and f$1 the string. Case 1 in onClick must read them
        // the same way.
        this.f$2 = file;
        this.f$1 = str;
        this.f$3 = jSONObject;
    }

    public /* synthetic */ PageActivity$$ExternalSyntheticLambda81(PageActivity pageActivity, JSONObject jSONObject, DateFormat dateFormat, String str) {
        this.$r8$classId = 2;
        this.f$0 = pageActivity;
        this.f$2 = jSONObject;
        this.f$3 = dateFormat;
        this.f$1 = str;
    }
}
