/*
 * Stand-in for the WebRTC Android SDK (org.webrtc): a video track that takes sinks (renderers);
 * no frames are ever delivered, so it does not keep them.
 */
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    VideoTrack(String id) { super(id, VIDEO_TRACK_KIND); }

    public void addSink(VideoSink sink) {}
    public void removeSink(VideoSink sink) {}
}
