/*
 * Stand-in for the WebRTC Android SDK (org.webrtc): one entry of a stats report, with members named
 * as in the W3C WebRTC stats (counters Long, times Double in seconds, flags Boolean).
 */
package org.webrtc;

import java.util.Map;

public class RTCStats {
    private final String type, id;
    private final Map<String, Object> members;

    // The time is taken as in the real SDK; nothing reads it.
    public RTCStats(long timestampUs, String type, String id, Map<String, Object> members) {
        this.type = type;
        this.id = id;
        this.members = members;
    }

    public String getType() { return type; }
    public String getId() { return id; }
    public Map<String, Object> getMembers() { return members; }
}
