/*
 * Stand-in for the WebRTC Android SDK (org.webrtc.audio): the audio device layer (speaker and
 * microphone). No audio device is opened, and the app calls its JavaAudioDeviceModule directly,
 * so the interface has no methods.
 */
package org.webrtc.audio;

public interface AudioDeviceModule {}
