/*
 * Defers a call with one JSON object. Kind 0 passes it to Net.joinPublic, and every other kind
 * passes it to DevSec.post.
 */
package com.prirorio.app;

import org.json.JSONObject;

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
                Net.joinPublic(json);
                break;
            default:
                DevSec.post(json);
                break;
        }
    }
}
