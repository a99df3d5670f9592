/*
 * Stand-in for the WebRTC Android SDK (org.webrtc): only passed to PeerConnection.Observer.
 */
package org.webrtc;

public class MediaStream {}
