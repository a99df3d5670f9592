/*
 * Stand-in for the WebRTC Android SDK (org.webrtc): a microphone source; it keeps the constraints
 * it was made with, no microphone is opened.
 */
package org.webrtc;

public class AudioSource extends MediaSource {
    final MediaConstraints constraints;

    AudioSource(MediaConstraints constraints) { this.constraints = constraints; }
}
