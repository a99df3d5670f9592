package com.prirorio.app;

import android.widget.LinearLayout;

/**
 * kind picks one of five receivers, and target must be the type that branch casts to. The flag is
 * passed through unchanged.
 */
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
                Net.$r8$lambda$flTOa2aITmjbrYbX56SFPXOK_70((String) target, flag);
                break;
            case 1:
                CallActivity$14.$r8$lambda$2LhcAPb7imzuu1c_zgBRWCiqGyo((CallActivity$14) target, flag);
                break;
            case 2:
                MsgMenu.$r8$lambda$47rdvQWtY90_6i3AChjQwFce0ko((LinearLayout) target, flag);
                break;
            case 3:
                ManageActivity.$r8$lambda$AvMUpElONdOrVU2bMdDsAgI5vks((ManageActivity) target, flag);
                break;
            // Kind 4 and any unknown kind reach VideoEditActivity.
            default:
                VideoEditActivity.$r8$lambda$2_PNNlNhZ_LrKs8m2dybkwvk1W0((VideoEditActivity) target, flag);
                break;
        }
    }
}
