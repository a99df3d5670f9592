/*
 * Stand-in for the WebRTC Android SDK (org.webrtc): a video track that remembers its sinks
 * (renderers); no frames are ever delivered to them.
 */
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id) { super(id, VIDEO_TRACK_KIND); }

    public void addSink(VideoSink sink) { sinks.addIfAbsent(sink); }
    public void removeSink(VideoSink sink) { sinks.remove(sink); }
    @Override public void dispose() { sinks.clear(); }
}
