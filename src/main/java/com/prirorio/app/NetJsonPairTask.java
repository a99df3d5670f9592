/*
 * Defers a call that takes a name and a JSON object. The constructor used decides the call: the
 * name-first form sets kind 1 for Net.send, and the JSON-first form sets kind 0 for
 * Net.postOfficial.
 */
package com.prirorio.app;

import org.json.JSONObject;

public final class NetJsonPairTask implements Runnable {
    public final int kind;
    public final String name;
    public final JSONObject json;

    public NetJsonPairTask(String name, JSONObject json) {
        kind = 1;
        this.name = name;
        this.json = json;
    }

    public NetJsonPairTask(JSONObject json, String name) {
        kind = 0;
        this.json = json;
        this.name = name;
    }

    public void run() {
        switch (kind) {
            case 0:
                Net.postOfficial(name, json);
                break;
            default:
                Net.send(name, json);
                break;
        }
    }
}
