/*
 * Stand-in for the WebRTC Android SDK (org.webrtc): a track is an id, a kind and an enabled flag;
 * no audio or video flows through it. PeerConnection's stats count sent packets only while the
 * local track is enabled.
 */
package org.webrtc;

public class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";

    private final String id, kind;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id, String kind) { this.id = id; this.kind = kind; }

    public String id() { return id; }
    public String kind() { return kind; }
    public boolean enabled() { return enabled; }
    public boolean setEnabled(boolean enable) { enabled = enable; return true; }
    /** Nothing native to free here. */
    public void dispose() {}
}
