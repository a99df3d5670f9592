/*
 * Stand-in for the WebRTC Android SDK (org.webrtc.audio): the Java audio device module. It accepts
 * its settings and mute calls; no AudioRecord or AudioTrack is opened, so the error callback is
 * never called and has no methods.
 */
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule implements AudioDeviceModule {
    // Only named as a parameter type of the app's handler; the stand-in reports no errors.
    public enum AudioTrackStartErrorCode {}

    public interface AudioTrackErrorCallback {}

    public static class Builder {
        Builder() {}

        public Builder setUseHardwareAcousticEchoCanceler(boolean b) { return this; }
        public Builder setUseHardwareNoiseSuppressor(boolean b) { return this; }
        public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback cb) { return this; }
        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(); }
    }

    public static Builder builder(Context ctx) { return new Builder(); }

    private JavaAudioDeviceModule() {}

    public void release() {}
    public void setSpeakerMute(boolean mute) {}
    public void setMicrophoneMute(boolean mute) {}
}
