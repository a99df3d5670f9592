/*
 * buildStats walks one stats report, collecting audio bytes, packets and level, video bytes and
 * frame counts, loss, jitter, the round trip of the nominated pair, and counts of candidates by
 * type. It formats these as text and grades the call from round-trip time and audio packet loss.
 * The work runs on the stats callback, and only the final text and colour are applied on the UI
 * thread. run asks for stats and reposts itself for as long as the call lasts.
 */
package com.prirorio.app;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

/**
 * Repeating stats poller. Every 1.5 s it asks the peer connection for stats, then shows either a
 * technical summary or a quality label in debugText.
 */
class CallStatsPoller implements Runnable {
    final CallActivity activity;

    public CallStatsPoller(CallActivity activity) {
        this.activity = activity;
    }

    void buildStats(RTCStatsReport report) {
        // Maps each candidate id to its type, so the pair's local and remote ids can be shown as a
        // path such as "host ↔ srflx".
        HashMap<String, String> candidateTypes = new HashMap<>();
        // -1 means the report never gave the value; the text prints it as "-" or as -1.
        long packetsReceived = -1;
        long bytesReceived = -1;
        long packetsLost = -1;
        long bytesSent = -1;
        // The video and loss figures: incoming video bytes, frames sent (the peer's count of
        // frames received when no sender reports one), the highest frames-decoded count, lost
        // packets summed over the streams that report a loss, and audio jitter in ms.
        long videoBytes = -1, framesSent = -1, peerFrames = -1, framesDecoded = 0, lost = -1, jitterMs = -1;
        double audioLevel = -1.0d;
        double rttMs = -1.0d;
        String localId = null;
        String remoteId = null;
        int theirCount = 0;
        int hostCount = 0;
        int srflxCount = 0;
        int relayCount = 0;
        for (RTCStats stats : report.getStatsMap().values()) {
            Map<String, Object> members = stats.getMembers();
            String type = stats.getType();
            if (type.equals("inbound-rtp")) {
                long l = CallActivity.num(members.get("packetsLost"));
                // lost stays -1 until some stream reports a positive loss, then sums them: losses
                // of 3 and 5 give 8.
                if (l > 0) lost = (lost < 0 ? 0 : lost) + l;
                if (!"audio".equals(members.get("kind"))) {
                    // Every non-audio inbound stream matches, so with several of them the last one
                    // iterated sets videoBytes.
                    videoBytes = CallActivity.num(members.get("bytesReceived"));
                    if (members.get("framesDecoded") instanceof Number) framesDecoded = Math.max(framesDecoded, ((Number) members.get("framesDecoded")).longValue());
                }
            } else if (type.equals("outbound-rtp") && members.get("framesSent") instanceof Number) {
                // Only streams that report framesSent reach here, and the highest count wins.
                framesSent = Math.max(framesSent < 0 ? 0 : framesSent, ((Number) members.get("framesSent")).longValue());
            } else if (type.equals("remote-inbound-rtp") && members.get("framesReceived") instanceof Number) {
                peerFrames = Math.max(peerFrames < 0 ? 0 : peerFrames, ((Number) members.get("framesReceived")).longValue());
            }
            // A separate chain from the one above, so inbound audio feeds both the loss sum and
            // these audio figures.
            if (type.equals("inbound-rtp") && "audio".equals(members.get("kind"))) {
                bytesReceived = CallActivity.num(members.get("bytesReceived"));
                packetsReceived = CallActivity.num(members.get("packetsReceived"));
                packetsLost = CallActivity.num(members.get("packetsLost"));
                Object level = members.get("audioLevel");
                if (level instanceof Number) {
                    audioLevel = ((Number) level).doubleValue();
                }
                Object jitter = members.get("jitter");
                // Seconds to milliseconds, rounded: 0.0125 gives 13.
                if (jitter instanceof Number) jitterMs = Math.round(((Number) jitter).doubleValue() * 1000);
            } else if (type.equals("outbound-rtp") && "audio".equals(members.get("kind"))) {
                bytesSent = CallActivity.num(members.get("bytesSent"));
            } else if (type.equals("candidate-pair") && Boolean.TRUE.equals(members.get("nominated")) && "succeeded".equals(members.get("state"))) {
                localId = String.valueOf(members.get("localCandidateId"));
                remoteId = String.valueOf(members.get("remoteCandidateId"));
                Object rtt = members.get("currentRoundTripTime");
                if (rtt instanceof Number) {
                    rttMs = ((Number) rtt).doubleValue() * 1000.0d;
                }
            } else if (type.equals("local-candidate") || type.equals("remote-candidate")) {
                String candidateType = String.valueOf(members.get("candidateType"));
                candidateTypes.put(stats.getId(), candidateType);
                // Every remote candidate counts in theirCount whatever its type, while local
                // candidates of any other type are stored but not counted.
                if (type.equals("remote-candidate")) {
                    theirCount++;
                } else if (candidateType.equals("host")) {
                    hostCount++;
                } else if (candidateType.equals("srflx")) {
                    srflxCount++;
                } else if (candidateType.equals("relay")) {
                    relayCount++;
                }
            }
        }
        // If a candidate id has no matching entry, string concatenation prints it as "null".
        String path = localId == null ? "no path yet" : candidateTypes.get(localId) + " ↔ " + candidateTypes.get(remoteId);
        StringBuilder sb = new StringBuilder();
        sb.append("ice: ").append(activity.iceState);
        sb.append(" | pc: ").append(activity.connState);
        sb.append("\n").append(path);
        sb.append("\nmy cand: host ").append(hostCount).append(" srflx ").append(srflxCount).append(" relay ").append(relayCount);
        sb.append(" | their: ").append(theirCount);
        // Integer division by 1024: 2560 bytes shows as 2 KB.
        sb.append("\n↓ ").append(bytesReceived < 0 ? "-" : (bytesReceived / 1024) + " KB");
        sb.append(" (").append(packetsReceived).append(" pkt)  lvl ").append(audioLevel < 0.0d ? "-" : String.format(Locale.US, "%.2f", audioLevel));
        sb.append("   ↑ ").append(bytesSent >= 0 ? (bytesSent / 1024) + " KB" : "-");
        sb.append("\nvideo ↓ ").append(videoBytes < 0 ? "-" : (videoBytes / 1024) + " KB");
        // Falls back to the peer's received-frame count; with neither reported it prints -1.
        sb.append("  frames sent ").append(framesSent >= 0 ? framesSent : peerFrames).append(" decoded ").append(framesDecoded);
        sb.append("\nlost ").append(lost).append("  jitter ").append(jitterMs).append(" ms");
        String statsText = sb.toString();
        double lossPct;
        long totalPackets;
        // The assignment inside the condition computes totalPackets only when both counts exist.
        // Example: 5 lost and 95 received give 5 of 100, so 5%; a total of 0 gives 0%.
        if (packetsLost < 0 || packetsReceived < 0 || (totalPackets = packetsReceived + packetsLost) <= 0) {
            lossPct = 0.0d;
        } else {
            lossPct = (((double) packetsLost) * 100.0d) / ((double) totalPackets);
        }
        String quality;
        int color;
        // No quality label until audio packets or a round-trip time are known
        if (packetsReceived < 0 || (rttMs < 0.0d && packetsReceived == 0)) {
            color = UI.GRAY;
            quality = "";
        } else if (rttMs < 250.0d && lossPct < 3.0d) {
            quality = "●  " + activity.getString(R.string.q_good);
            color = 0xFF2ECC71;
        } else if (rttMs < 500.0d && lossPct < 9.0d) {
            quality = "●  " + activity.getString(R.string.q_ok);
            color = 0xFFFFC107;
        } else {
            quality = "●  " + activity.getString(R.string.q_bad);
            color = 0xFFE53935;
        }
        activity.runOnUiThread(() -> updateDebugText(statsText, quality, color));
    }

    @Override
    public void run() {
        if (!activity.ended && activity.pc != null) {
            try {
                activity.pc.getStats(new NetCallbacks(1, this));
            } catch (Exception e) {
            }
            // Reposted even when getStats throws, so a single failure does not stop the polling.
            activity.handler.postDelayed(this, 1500);
        }
    }

    private void updateDebugText(String statsText, String qualityText, int color) {
        // The update can arrive after the call has ended or before debugText exists, so both are checked
        // again here.
        if (activity.debugText != null && !activity.ended) {
            activity.debugText.setText(activity.showTech ? statsText : qualityText);
            if (activity.showTech) {
                // In the technical view the colour is always gray, so quality colours show only
                // with the label.
                color = UI.GRAY;
            }
            activity.debugText.setTextColor(color);
        }
    }
}
