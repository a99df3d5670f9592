/*
 * Stand-in for the WebRTC Android SDK (org.webrtc): only a parameter type of
 * PeerConnection.Observer.onDataChannel; the stand-in never opens data channels.
 */
package org.webrtc;

public class DataChannel {}
