/*
 * Empty SdpObserver for calls whose results and failures need no handling; subclasses can override
 * single callbacks.
 */
package com.prirorio.app;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/** SdpObserver that ignores all callbacks. */
public class SdpA implements SdpObserver {
    @Override public void onCreateSuccess(SessionDescription d) {}
    @Override public void onSetSuccess() {}
    @Override public void onCreateFailure(String e) {}
    @Override public void onSetFailure(String e) {}
}
