package com.prirorio.app;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

/**
 * Serves both as a PageActivity.Pick and as an ActivityResultCallback. Each interface method reads
 * $r8$classId with its own mapping.
 */
public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda34 implements PageActivity.Pick, ActivityResultCallback {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ PageActivity f$0;

    public /* synthetic */ PageActivity$$ExternalSyntheticLambda34(PageActivity pageActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = pageActivity;
    }

    @Override // com.prirorio.app.PageActivity.Pick
    public final void on(String str) {
        // For picks, id 0 runs the first handler and any other id runs the second.
        switch (this.$r8$classId) {
            case 0:
                PageActivity.$r8$lambda$GK4mMIFR9nNsTt3EfczHCXIyPEQ(this.f$0, str);
                return;
            default:
                PageActivity.$r8$lambda$9A5TsUeajPTywgxZKYgkJA6ljsw(this.f$0, str);
                return;
        }
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object obj) {
        // For results, id 2 goes to saveWall and every other id goes to impPicked. The result is
        // cast to Uri, so it must be a Uri or null.
        switch (this.$r8$classId) {
            case 2:
                this.f$0.saveWall((Uri) obj);
                return;
            default:
                this.f$0.impPicked((Uri) obj);
                return;
        }
    }
}
