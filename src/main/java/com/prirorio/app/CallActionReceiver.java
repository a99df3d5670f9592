/*
 * Handles the call notification's inline buttons. It initializes Store, sends the decline action
 * to CallManager.decline and the hangup action to CallManager.hangup, ignores any other action and
 * swallows any exception.
 */
package com.prirorio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Inline actions from the call notification: decline (incoming call) or hangup (active call). */
public class CallActionReceiver extends BroadcastReceiver {
    static final String DECLINE = "com.prirorio.app.CALL_DECLINE";
    static final String HANGUP  = "com.prirorio.app.CALL_HANGUP";
    @Override public void onReceive(Context ctx, Intent i) {
        try {
            Store.init(ctx);
            // A null intent gives a null action, which matches neither constant, so nothing
            // happens.
            String a = i == null ? null : i.getAction();
            if (DECLINE.equals(a)) CallManager.decline();
            else if (HANGUP.equals(a)) CallManager.hangup();
        } catch (Exception ignored) {}
    }
}
