/*
 * Stand-in for the WebRTC Android SDK (org.webrtc): a stats report, entries by id.
 */
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
    private final Map<String, RTCStats> stats;

    // The time is taken as in the real SDK; nothing reads it.
    public RTCStatsReport(long timestampUs, Map<String, RTCStats> stats) {
        this.stats = stats;
    }

    public Map<String, RTCStats> getStatsMap() { return stats; }
}
