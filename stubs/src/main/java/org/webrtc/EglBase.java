/*
 * Stand-in for the WebRTC Android SDK (org.webrtc): an EGL context holder. No OpenGL is touched;
 * the context is only an object the renderers and factories are given.
 */
package org.webrtc;

public interface EglBase {
    interface Context {}

    static EglBase create() {
        return new EglBase() {
            private final Context ctx = new Context() {};
            @Override public Context getEglBaseContext() { return ctx; }
            @Override public void release() {}
        };
    }

    Context getEglBaseContext();
    void release();
}
