/*
 * Stand-in for the WebRTC Android SDK (org.webrtc.audio): the Java audio device module. It keeps
 * its settings and mute flags; no AudioRecord or AudioTrack is opened, so the error callback is
 * never called.
 */
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule implements AudioDeviceModule {
    public enum AudioTrackStartErrorCode { AUDIO_TRACK_START_EXCEPTION, AUDIO_TRACK_START_STATE_MISMATCH }

    public interface AudioTrackErrorCallback {
        void onWebRtcAudioTrackInitError(String message);
        void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode code, String message);
        void onWebRtcAudioTrackError(String message);
    }

    public static class Builder {
        private final Context ctx;
        private boolean hwAec = true, hwNs = true;
        private AudioTrackErrorCallback trackErrors;

        Builder(Context ctx) { this.ctx = ctx; }

        public Builder setUseHardwareAcousticEchoCanceler(boolean b) { hwAec = b; return this; }
        public Builder setUseHardwareNoiseSuppressor(boolean b) { hwNs = b; return this; }
        public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback cb) { trackErrors = cb; return this; }
        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(ctx, hwAec, hwNs, trackErrors); }
    }

    public static Builder builder(Context ctx) { return new Builder(ctx); }

    final Context ctx;
    final boolean hwAec, hwNs;
    final AudioTrackErrorCallback trackErrors;
    volatile boolean speakerMute, microphoneMute, released;

    private JavaAudioDeviceModule(Context ctx, boolean hwAec, boolean hwNs, AudioTrackErrorCallback trackErrors) {
        this.ctx = ctx; this.hwAec = hwAec; this.hwNs = hwNs; this.trackErrors = trackErrors;
    }

    @Override public void release() { released = true; }
    @Override public void setSpeakerMute(boolean mute) { speakerMute = mute; }
    @Override public void setMicrophoneMute(boolean mute) { microphoneMute = mute; }
}
