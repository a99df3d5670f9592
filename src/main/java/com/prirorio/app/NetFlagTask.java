/*
 * Runs one call that takes a target and a boolean flag, chosen by kind. The calls are
 * Net.publishNow, CallReOfferSet.onRemoteSet, MsgMenu.listFaded and ManageActivity.toggleVerified.
 * Any kind outside 0 to 3 calls VideoEditActivity.trimmed.
 */
package com.prirorio.app;

import android.widget.LinearLayout;

public final class NetFlagTask implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean flag;

    public NetFlagTask(Object target, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    public void run() {
        switch (kind) {
            case 0:
                Net.publishNow((String) target, flag);
                break;
            case 1:
                ((CallReOfferSet) target).onRemoteSet(flag);
                break;
            case 2:
                MsgMenu.listFaded((LinearLayout) target, flag);
                break;
            case 3:
                ((ManageActivity) target).toggleVerified(flag);
                break;
            default:
                ((VideoEditActivity) target).trimmed(flag);
                break;
        }
    }
}
