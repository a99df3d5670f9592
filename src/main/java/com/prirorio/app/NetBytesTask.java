/*
 * Defers one of two calls as a Runnable. The URL constructor sets kind 0, which runs Net.fetch.
 * The activity constructor sets kind 1, which fills a PageActivity preview in the given layout.
 */
package com.prirorio.app;

import android.widget.FrameLayout;

public final class NetBytesTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object payload;
    /**
     * Holds the size for kind 0 and the count for kind 1.
     */
    public final int index;

    public NetBytesTask(String url, int size, byte[] data) {
        kind = 0;
        owner = url;
        index = size;
        payload = data;
    }

    public NetBytesTask(PageActivity activity, FrameLayout layout, int count) {
        kind = 1;
        owner = activity;
        payload = layout;
        index = count;
    }

    public void run() {
        switch (kind) {
            case 0:
                Net.fetch((String) owner, index, (byte[]) payload);
                break;
            default:
                ((PageActivity) owner).fillPreview((FrameLayout) payload, index);
                break;
        }
    }
}
