/*
 * Defers one call that takes a single string, chosen by kind. Kind 0 runs Net.deleteStory, 1 runs
 * MainActivity.sendStory, 2 runs Net.inviteAll, and any other value runs Net.pollServer.
 */
package com.prirorio.app;

public final class NetStringTask implements Runnable {
    public final int kind;
    public final String value;

    public NetStringTask(String value, int kind) {
        this.value = value;
        this.kind = kind;
    }

    public void run() {
        switch (kind) {
            case 0:
                Net.deleteStory(value);
                break;
            case 1:
                MainActivity.sendStory(value);
                break;
            case 2:
                Net.inviteAll(value);
                break;
            default:
                Net.pollServer(value);
                break;
        }
    }
}
