package com.prirorio.app;

import org.json.JSONObject;

/**
 * Kind 0 hands the object to Net, and every other kind hands it to DevSec.
 */
public final class NetJsonTask implements Runnable {
    public final int kind;
    public final JSONObject json;

    public NetJsonTask(JSONObject json, int kind) {
        this.kind = kind;
        this.json = json;
    }

    public void run() {
        switch (kind) {
            case 0:
                Net.$r8$lambda$Wc9cIYECA2E2qPjFuzEiENuc_oM(json);
                break;
            default:
                DevSec.$r8$lambda$4claPu_vzHpqHfcMC2fkRR70HWo(json);
                break;
        }
    }
}
