package com.prirorio.app;

/**
 * Runnable that runs one of seven actions on the captured activity, chosen by $r8$classId. Ids 0
 * to 5 are explicit, and anything else reaches the default.
 */
public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda10 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ PageActivity f$0;

    public /* synthetic */ PageActivity$$ExternalSyntheticLambda10(PageActivity pageActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = pageActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                PageActivity.$r8$lambda$38jDAR9ekvBWDSOOLzdhrDuUQ2k(this.f$0);
                return;
            case 1:
                PageActivity.$r8$lambda$OnQeYJOMKZyBCcfTQRq1G4K2c1A(this.f$0);
                return;
            case 2:
                PageActivity.$r8$lambda$i3_JeaaUWCY4op89KC_b9oaTvVQ(this.f$0);
                return;
            case 3:
                PageActivity.$r8$lambda$fTatVhBte2SbYH__mB6oR8ofyZg(this.f$0);
                return;
            case 4:
                // Id 4 calls exportDialog directly rather than through a static method, so
                // exportDialog must stay callable from this package.
                this.f$0.exportDialog();
                return;
            case 5:
                PageActivity.$r8$lambda$Gssph9nioF_bJXo_6CLQGBAvp7g(this.f$0);
                return;
            default:
                PageActivity.$r8$lambda$esWfPZeLuTMNJDDJr5tTOm0xZIo(this.f$0);
                return;
        }
    }
}
