package com.prirorio.app;

/**
 * There are no arguments, so kind alone picks a static target in Net, DevSec, LanMesh,
 * PageActivity, Tor or WifiDirect.
 */
public final class NetVoidTask implements Runnable {
    public final int kind;

    public NetVoidTask(int kind) {
        this.kind = kind;
    }

    public void run() {
        switch (kind) {
            case 0:
                Net.$r8$lambda$_JGRNaQMLhVses0K4CfhPEhuOfQ();
                break;
            case 1:
                DevSec.$r8$lambda$kP8lVwUNzjh7CcHAG_nfs26WC8c();
                break;
            case 2:
                DevSec.$r8$lambda$dN9EYoSEjhwFJjeQ2K4WBLrMJm0();
                break;
            case 3:
                LanMesh.serve();
                break;
            case 4:
                LanMesh.listen();
                break;
            case 5:
                LanMesh.beacon();
                break;
            case 6:
                Net.checkRotation();
                break;
            case 7:
                Net.$r8$lambda$5oXMd_ZCmI5IryAjRwb_RtX_BP4();
                break;
            case 8:
                Net.flush();
                break;
            case 9:
                PageActivity.$r8$lambda$ZGvKDwhM626NjfUrfq__clouUcI();
                break;
            case 10:
                PageActivity.$r8$lambda$_PY15y6PDEL32Ot2BXTtbKJtJoA();
                break;
            case 11:
                Tor.$r8$lambda$uFuuA_sTaXRln_lcWXVCODBI29w();
                break;
            // Kind 12 and any value outside 0 to 11 run this branch, so a mistyped kind runs
            // WifiDirect work instead of failing.
            default:
                WifiDirect.$r8$lambda$tGUMQDdWc17Bb4aQ4IV6N7IPla4();
                break;
        }
    }
}
