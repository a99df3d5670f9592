/*
 * Defers a call with a name and a list. Kind 0 runs Net.invite, and any other kind runs
 * Net.sendRead with the same two values.
 */
package com.prirorio.app;

import java.util.List;

public final class NetListTask implements Runnable {
    public final int kind;
    public final String name;
    public final List items;

    public NetListTask(String name, List items, int kind) {
        this.kind = kind;
        this.name = name;
        this.items = items;
    }

    public void run() {
        switch (kind) {
            case 0:
                Net.invite(name, items);
                break;
            default:
                Net.sendRead(name, items);
                break;
        }
    }
}
