/*
 * Stand-in for the WebRTC Android SDK (org.webrtc): makes peer connections, sources and tracks.
 * No native library is loaded; initialize() only records that it ran and may be called again.
 */
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        final Context ctx;

        private InitializationOptions(Context ctx) { this.ctx = ctx; }

        public static Builder builder(Context ctx) { return new Builder(ctx); }

        public static class Builder {
            private final Context ctx;

            Builder(Context ctx) { this.ctx = ctx; }

            public InitializationOptions createInitializationOptions() { return new InitializationOptions(ctx); }
        }
    }

    public static class Builder {
        private AudioDeviceModule adm;
        private VideoEncoderFactory encoders;
        private VideoDecoderFactory decoders;

        Builder() {}

        public Builder setAudioDeviceModule(AudioDeviceModule adm) { this.adm = adm; return this; }
        public Builder setVideoEncoderFactory(VideoEncoderFactory f) { encoders = f; return this; }
        public Builder setVideoDecoderFactory(VideoDecoderFactory f) { decoders = f; return this; }
        public PeerConnectionFactory createPeerConnectionFactory() {
            // The real factory refuses to start before initialize().
            if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            return new PeerConnectionFactory(adm, encoders, decoders);
        }
    }

    private static volatile boolean initialized;

    public static void initialize(InitializationOptions o) { initialized = true; }
    public static Builder builder() { return new Builder(); }

    final AudioDeviceModule adm;
    final VideoEncoderFactory encoders;
    final VideoDecoderFactory decoders;
    volatile boolean disposed;

    private PeerConnectionFactory(AudioDeviceModule adm, VideoEncoderFactory encoders, VideoDecoderFactory decoders) {
        this.adm = adm; this.encoders = encoders; this.decoders = decoders;
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rc, PeerConnection.Observer obs) {
        return new PeerConnection(rc, obs);
    }

    public AudioSource createAudioSource(MediaConstraints c) { return new AudioSource(c); }
    public AudioTrack createAudioTrack(String id, AudioSource s) { return new AudioTrack(id); }
    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(isScreencast); }
    public VideoTrack createVideoTrack(String id, VideoSource s) { return new VideoTrack(id); }
    public void dispose() { disposed = true; }
}
