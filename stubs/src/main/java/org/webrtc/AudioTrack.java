/*
 * Stand-in for the WebRTC Android SDK (org.webrtc): an audio track (see MediaStreamTrack).
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) { super(id, AUDIO_TRACK_KIND); }
}
