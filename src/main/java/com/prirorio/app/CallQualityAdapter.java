/*
 * Every 3 s while the call lasts, asks for stats when camera video is being sent and uses them to
 * move the capture between 1280x720 and 1920x1080. adjustQuality reads the outgoing video's
 * limitation reason, incoming video jitter and the nominated pair's available outgoing bitrate. It
 * counts consecutive good samples in qualityHi and constrained ones in qualityLo, and calls setCap
 * once either count is high enough.
 */
package com.prirorio.app;

import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

class CallQualityAdapter implements Runnable {
    final CallActivity activity;

    public CallQualityAdapter(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Once ended is set or pc is cleared, the loop stops simply by not reposting itself.
        if (!activity.ended && activity.pc != null) {
            try {
                if (activity.video && activity.vtrack != null && activity.capturer != null && activity.camOn) {
                    activity.pc.getStats(new NetCallbacks(2, this));
                }
            } catch (Exception e) {
            }
            // Reposted even when no stats were requested, so checks resume if the camera comes
            // back on.
            activity.handler.postDelayed(this, 3000);
        }
    }

    void adjustQuality(RTCStatsReport report) {
        double bitrate = -1.0d;
        boolean hasVideo = false;
        String limitReason = "none";
        // Incoming video jitter above 80 ms (the stat is in seconds) blocks the move up.
        boolean jittery = false;
        for (RTCStats stats : report.getStatsMap().values()) {
            Map<String, Object> members = stats.getMembers();
            String type = stats.getType();
            if (type.equals("outbound-rtp") && "video".equals(members.get("kind"))) {
                Object reason = members.get("qualityLimitationReason");
                if (reason != null) {
                    limitReason = String.valueOf(reason);
                }
                hasVideo = true;
            } else if (type.equals("inbound-rtp") && "video".equals(members.get("kind"))) {
                Object jitter = members.get("jitter");
                if (jitter instanceof Number && ((Number) jitter).doubleValue() > 0.08) jittery = true;
            } else if (type.equals("candidate-pair") && Boolean.TRUE.equals(members.get("nominated"))) {
                Object available = members.get("availableOutgoingBitrate");
                if (available instanceof Number) {
                    bitrate = ((Number) available).doubleValue();
                }
            }
        }
        // Without outgoing video or a bitrate figure, both counters keep their old values.
        if (hasVideo && !(bitrate < 0.0d)) {
            // Example: 4,000,000 bps with reason "none" and no jitter is room to grow; 3,000,000
            // bps with reason "none" is neither, so both counters reset to 0.
            boolean roomToGrow = bitrate > 3800000.0d && limitReason.equals("none") && !jittery;
            boolean constrained = bitrate < 2300000.0d || limitReason.equals("bandwidth") || limitReason.equals("cpu");
            // Consecutive samples needed before switching resolution
            activity.qualityHi = roomToGrow ? activity.qualityHi + 1 : 0;
            activity.qualityLo = constrained ? activity.qualityLo + 1 : 0;
            // Four good samples in a row (about 12 s of polling) move up, only when ALLOW_1080 is
            // set; two constrained samples move down, only from wider than 1280. The counters are
            // not reset by either switch.
            if (CallActivity.ALLOW_1080 && activity.capW < 1920 && activity.qualityHi >= 4) {
                activity.setCap(1920, 1080, CallActivity.V_MAX_1080);
            } else if (activity.capW > 1280 && activity.qualityLo >= 2) {
                activity.setCap(1280, 720, CallActivity.V_MAX_720);
            }
        }
    }
}
