/*
 * Stand-in for the WebRTC Android SDK (org.webrtc): makes peer connections, sources and tracks.
 * No native library is loaded; initialize() only records that it ran and may be called again.
 */
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        private InitializationOptions() {}

        public static Builder builder(Context ctx) { return new Builder(); }

        public static class Builder {
            Builder() {}

            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }

    // The audio module and codec factories are accepted and not used: no audio or video is coded.
    public static class Builder {
        Builder() {}

        public Builder setAudioDeviceModule(AudioDeviceModule adm) { return this; }
        public Builder setVideoEncoderFactory(VideoEncoderFactory f) { return this; }
        public Builder setVideoDecoderFactory(VideoDecoderFactory f) { return this; }
        public PeerConnectionFactory createPeerConnectionFactory() {
            // The real factory refuses to start before initialize().
            if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            return new PeerConnectionFactory();
        }
    }

    private static volatile boolean initialized;

    public static void initialize(InitializationOptions o) { initialized = true; }
    public static Builder builder() { return new Builder(); }

    private PeerConnectionFactory() {}

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rc, PeerConnection.Observer obs) {
        return new PeerConnection(rc, obs);
    }

    public AudioSource createAudioSource(MediaConstraints c) { return new AudioSource(); }
    public AudioTrack createAudioTrack(String id, AudioSource s) { return new AudioTrack(id); }
    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }
    public VideoTrack createVideoTrack(String id, VideoSource s) { return new VideoTrack(id); }
    /** Nothing native to free here. */
    public void dispose() {}
}
