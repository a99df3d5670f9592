/*
 * Stand-in for the WebRTC Android SDK (org.webrtc): a microphone source; no microphone is opened.
 */
package org.webrtc;

public class AudioSource extends MediaSource {
    AudioSource() {}
}
