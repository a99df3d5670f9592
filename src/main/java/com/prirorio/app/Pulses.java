package com.prirorio.app;

import java.util.concurrent.atomic.AtomicBoolean;

/** Catch-up after the network comes back, and the presence pulse that keeps the peers' last seen fresh. */
final class Pulses {
    // A network flap fires onAvailable several times; one catch-up at a time is enough.
    static final AtomicBoolean busy = new AtomicBoolean();
    static volatile long last;

    /** A network came back: poll every server now, send the outbox, then tell paired contacts I am here. */
    static void catchUp() {
        if (Store.p == null || !busy.compareAndSet(false, true)) return;
        try {
            Net.pollAll();
            Net.flush();
            // Every message carries my last-seen visibility, so a pulse is just an empty one: at
            // most one round a minute, and none while my last seen is hidden.
            long now = System.currentTimeMillis();
            if (!Store.lsShow() || now - last < 60000) return;
            last = now;
            for (String c : Net.contactIds()) if (Store.isPaired(c)) Net.post(c, CallActivity.J("t", "pulse"));
        } finally {
            busy.set(false);
        }
    }
}
