/*
 * Defers one of two five-argument calls, chosen by constructor. Kind 0 runs Net.pubOne with a
 * label, tag, success flag, latch and counter. Kind 1 runs ChatActivity.readPicked for a picked
 * Uri with media and reply strings.
 */
package com.prirorio.app;

import android.net.Uri;

import java.io.Serializable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class NetTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object gate;
    public final String label;
    public final String tag;
    public final Serializable extra;

    public NetTask(String what, String auth, AtomicBoolean ok, CountDownLatch done, AtomicInteger nodes) {
        kind = 0;
        owner = ok;
        gate = done;
        this.label = what;
        this.tag = auth;
        // The AtomicInteger fits in the Serializable field because Number implements Serializable.
        // run() casts it back before calling Net.pubOne.
        this.extra = nodes;
    }

    public NetTask(ChatActivity chat, Uri item, String media, String replyText, String replyId) {
        kind = 1;
        owner = chat;
        gate = item;
        this.label = media;
        this.tag = replyText;
        this.extra = replyId;
    }

    public void run() {
        switch (kind) {
            case 0:
                Net.pubOne(label, tag, (AtomicBoolean) owner, (CountDownLatch) gate, (AtomicInteger) extra);
                break;
            default:
                ((ChatActivity) owner).readPicked((Uri) gate, label, tag, (String) extra);
                break;
        }
    }
}
