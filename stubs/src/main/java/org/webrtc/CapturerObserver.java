/*
 * Stand-in for the WebRTC Android SDK (org.webrtc): the link from a capturer to its VideoSource.
 * The stand-in's capturers produce no frames, so it has no methods.
 */
package org.webrtc;

public interface CapturerObserver {}
