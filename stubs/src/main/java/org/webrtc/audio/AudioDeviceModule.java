/*
 * Stand-in for the WebRTC Android SDK (org.webrtc.audio): the audio device layer (speaker and
 * microphone). No audio device is opened.
 */
package org.webrtc.audio;

public interface AudioDeviceModule {
    void release();
    void setSpeakerMute(boolean mute);
    void setMicrophoneMute(boolean mute);
}
