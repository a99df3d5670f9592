/*
 * Stand-in for the WebRTC Android SDK (org.webrtc.PeerConnection). There is no ICE, DTLS or media
 * transport: the connection negotiates SDP text and then behaves like a working local link.
 * - createOffer/createAnswer build SDP from the transceivers: CRLF lines, BUNDLE, ice-ufrag/pwd, a
 *   random sha-256 fingerprint, Opus (111) for audio and VP8 (96) for video, one m-section per
 *   sender. An answer mirrors the remote offer's sections, mids and directions. The constraint
 *   IceRestart=true makes new ICE credentials.
 * - setRemoteDescription makes the remote track of each section the remote side starts sending
 *   in, and reports it with onAddTrack and onTrack.
 * - the first setLocalDescription, and the first after new credentials, gathers one host
 *   candidate. Its address is the system property "webrtc.host" (default 127.0.0.1), so a test can
 *   pick one that the app's LAN filter accepts; the port is random and nothing listens on it.
 * - once both descriptions are set, ICE goes CHECKING, then 100 ms later CONNECTED, and stays so
 *   through renegotiation and ICE restarts until close().
 * - getStats reports the candidates, the nominated pair and RTP counters that grow with the time
 *   connected at fixed rates (audio 50 packets/s of 100 bytes, video 1.5 Mbit/s at 30 fps; sent
 *   counters grow only while the local track is enabled), no loss, 20 ms round trip.
 * Every callback (SdpObserver, Observer, stats) runs on this connection's own daemon "signaling"
 * thread in call order, never inside the caller, as with the real library.
 */
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum PeerConnectionState { CONNECTING, CONNECTED }
    public enum IceGatheringState { GATHERING, COMPLETE }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    public enum SdpSemantics { UNIFIED_PLAN }
    public enum IceTransportsType { RELAY, ALL }
    public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }
    public enum TcpCandidatePolicy { ENABLED }
    public enum BundlePolicy { MAXBUNDLE }
    public enum RtcpMuxPolicy { REQUIRE }
    public enum KeyType { ECDSA }

    // Only an object to configure: no STUN or TURN server is ever reached, so nothing is kept.
    public static class IceServer {
        private IceServer() {}

        public static Builder builder(String url) { return new Builder(); }

        public static class Builder {
            Builder() {}

            public Builder setUsername(String u) { return this; }
            public Builder setPassword(String p) { return this; }
            public IceServer createIceServer() { return new IceServer(); }
        }
    }

    public static class RTCConfiguration {
        // Only iceTransportsType is read (RELAY gathers no host candidate); the ICE servers and the
        // other settings are taken and not used.
        public SdpSemantics sdpSemantics;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public TcpCandidatePolicy tcpCandidatePolicy;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public KeyType keyType;
        public int iceCandidatePoolSize;
        public boolean enableDscp;
        public boolean audioJitterBufferFastAccelerate;

        public RTCConfiguration(List<IceServer> iceServers) {}
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        default void onConnectionChange(PeerConnectionState newState) {}
        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
        default void onTrack(RtpTransceiver transceiver) {}
    }

    // Simulated link: rates of the counters in getStats.
    static final long AUDIO_PPS = 50, AUDIO_PACKET_BYTES = 100, VIDEO_BPS = 1_500_000, VIDEO_PPS = 150, VIDEO_FPS = 30;
    static final double RTT_S = 0.02, JITTER_S = 0.002, LINK_BPS = 3e6;
    static final long CONNECT_DELAY_MS = 100;

    private static final SecureRandom RND = new SecureRandom();
    private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final RTCConfiguration config;
    private final Observer obs;
    private final ScheduledExecutorService signaling = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "signaling");
        t.setDaemon(true);
        return t;
    });
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final List<RtpSender> senders = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final List<String> remoteMids = new ArrayList<>();  // section order of the last remote description
    private final String fingerprint, sessionId;
    private long sdpVersion = 1;
    private String ufrag, pwd, gatheredUfrag, remoteUfrag, candidateId, candidateAddr;
    private int candidatePort;
    private SessionDescription local, remote;
    private IceConnectionState ice = IceConnectionState.NEW;
    private SignalingState signalingState = SignalingState.STABLE;
    private boolean closed;
    private long connectedAt, closedAt;  // System.nanoTime(), 0 = not yet

    PeerConnection(RTCConfiguration config, Observer obs) {
        this.config = config;
        this.obs = obs;
        byte[] fp = new byte[32];
        RND.nextBytes(fp);
        StringBuilder b = new StringBuilder();
        for (byte x : fp) b.append(b.length() == 0 ? "" : ":").append(String.format("%02X", x & 0xff));
        fingerprint = b.toString();
        sessionId = Long.toString(RND.nextLong() & Long.MAX_VALUE);
        newCredentials();
    }

    public void createOffer(SdpObserver o, MediaConstraints c) {
        post(() -> {
            String sdp = null;
            synchronized (this) {
                if (!closed) {
                    for (MediaConstraints.KeyValuePair kv : c.mandatory)
                        if ("IceRestart".equals(kv.getKey()) && "true".equals(kv.getValue())) newCredentials();
                    for (RtpTransceiver t : transceivers) if (t.mid == null) t.mid = freeMid();
                    sdp = sdp(transceivers, true);
                }
            }
            if (sdp == null) o.onCreateFailure("PeerConnection is closed");
            else o.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
        });
    }

    public void createAnswer(SdpObserver o, MediaConstraints c) {
        post(() -> {
            String sdp = null;
            synchronized (this) {
                if (!closed && signalingState == SignalingState.HAVE_REMOTE_OFFER) {
                    List<RtpTransceiver> ts = new ArrayList<>();
                    for (String mid : remoteMids) ts.add(byMid(mid));
                    sdp = sdp(ts, false);
                }
            }
            if (sdp == null) o.onCreateFailure("no remote offer to answer");
            else o.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
        });
    }

    public void setLocalDescription(SdpObserver o, SessionDescription d) {
        post(() -> {
            SignalingState s = null;
            boolean changed = false;
            IceCandidate cand = null;
            synchronized (this) {
                if (!closed) {
                    local = d;
                    SignalingState old = signalingState;
                    signalingState = d.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE;
                    s = signalingState;
                    changed = s != old;
                    boolean host = config.iceTransportsType != IceTransportsType.RELAY;
                    if (host && !ufrag.equals(gatheredUfrag)) {
                        gatheredUfrag = ufrag;
                        candidateId = random(8);
                        candidateAddr = System.getProperty("webrtc.host", "127.0.0.1");
                        candidatePort = 49152 + RND.nextInt(16384);
                        cand = new IceCandidate(firstMid(d.description), 0, "candidate:1 1 udp 2122260223 " + candidateAddr + " "
                            + candidatePort + " typ host generation 0 ufrag " + ufrag + " network-id 1");
                    }
                }
            }
            if (s == null) { o.onSetFailure("PeerConnection is closed"); return; }
            if (changed) obs.onSignalingChange(s);
            o.onSetSuccess();
            if (cand != null) {
                obs.onIceGatheringChange(IceGatheringState.GATHERING);
                obs.onIceCandidate(cand);
                obs.onIceGatheringChange(IceGatheringState.COMPLETE);
            }
            startChecks();
        });
    }

    public void setRemoteDescription(SdpObserver o, SessionDescription d) {
        post(() -> {
            SignalingState s = null;
            boolean changed = false;
            List<RtpTransceiver> started = new ArrayList<>();
            synchronized (this) {
                if (!closed) {
                    // Loose parse: the kind, mid and direction of each section, and the ICE ufrag.
                    List<String[]> sections = new ArrayList<>();  // {kind, mid, direction}
                    String ruf = null;
                    String[] cur = null;
                    for (String l : d.description.split("\r?\n")) {
                        if (l.startsWith("m=")) {
                            int sp = l.indexOf(' ');
                            cur = new String[] { l.substring(2, sp < 0 ? l.length() : sp), null, "sendrecv" };
                            sections.add(cur);
                        } else if (l.startsWith("a=ice-ufrag:")) { if (ruf == null) ruf = l.substring(12).trim(); }
                        else if (cur != null && l.startsWith("a=mid:")) cur[1] = l.substring(6).trim();
                        else if (cur != null && (l.equals("a=sendrecv") || l.equals("a=sendonly") || l.equals("a=recvonly") || l.equals("a=inactive")))
                            cur[2] = l.substring(2);
                    }
                    // A remote ICE restart drops the old remote candidates, and is answered with new
                    // credentials on this side too.
                    if (remoteUfrag != null && ruf != null && !ruf.equals(remoteUfrag)) {
                        remoteCandidates.clear();
                        if (d.type == SessionDescription.Type.OFFER) newCredentials();
                    }
                    if (ruf != null) remoteUfrag = ruf;
                    long now = System.nanoTime();
                    remoteMids.clear();
                    for (int i = 0; i < sections.size(); i++) {
                        String[] sec = sections.get(i);
                        String mid = sec[1] != null ? sec[1] : String.valueOf(i);
                        RtpTransceiver t = byMid(mid);
                        // A track added before the offer arrived takes the first section of its kind.
                        if (t == null) for (RtpTransceiver x : transceivers) if (x.mid == null && x.kind.equals(sec[0])) { t = x; break; }
                        if (t == null) { t = new RtpTransceiver(sec[0], random(8)); transceivers.add(t); }
                        t.mid = mid;
                        remoteMids.add(mid);
                        boolean sends = sec[2].equals("sendrecv") || sec[2].equals("sendonly");
                        if (sends && !t.remoteSending) { t.remoteSince = now; started.add(t); }
                        t.remoteSending = sends;
                    }
                    remote = d;
                    SignalingState old = signalingState;
                    signalingState = d.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE;
                    s = signalingState;
                    changed = s != old;
                }
            }
            if (s == null) { o.onSetFailure("PeerConnection is closed"); return; }
            if (changed) obs.onSignalingChange(s);
            for (RtpTransceiver t : started) {
                obs.onAddTrack(t.getReceiver(), new MediaStream[0]);
                obs.onTrack(t);
            }
            o.onSetSuccess();
            startChecks();
        });
    }

    public synchronized boolean addIceCandidate(IceCandidate c) {
        if (closed || remote == null) return false;
        remoteCandidates.add(c);
        return true;
    }

    /** A track of a kind the remote side already offered takes that section; otherwise a new one is made. */
    public synchronized RtpSender addTrack(MediaStreamTrack t, List<String> streamIds) {
        RtpTransceiver tr = null;
        for (RtpTransceiver x : transceivers) if (x.sender == null && x.mid != null && x.kind.equals(t.kind())) { tr = x; break; }
        if (tr == null) { tr = new RtpTransceiver(t.kind(), random(8)); transceivers.add(tr); }
        RtpSender s = new RtpSender(t, streamIds.isEmpty() ? "-" : streamIds.get(0));
        s.lastNs = System.nanoTime();
        tr.sender = s;
        senders.add(s);
        return s;
    }

    public synchronized List<RtpSender> getSenders() { return new ArrayList<>(senders); }

    public synchronized boolean setBitrate(Integer min, Integer start, Integer max) { return !closed; }

    public void getStats(RTCStatsCollectorCallback cb) { post(() -> cb.onStatsDelivered(report())); }

    public synchronized IceConnectionState iceConnectionState() { return ice; }

    /** Stops the connection; pending create/set calls then fail, and the stats stop growing. */
    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
            closedAt = System.nanoTime();
            ice = IceConnectionState.CLOSED;
            signalingState = SignalingState.CLOSED;
        }
    }

    /** Closes, then lets the signaling thread finish what is queued and end. */
    public void dispose() {
        close();
        signaling.shutdown();
    }

    private void startChecks() {
        synchronized (this) {
            if (closed || local == null || remote == null || ice != IceConnectionState.NEW) return;
            ice = IceConnectionState.CHECKING;
        }
        obs.onIceConnectionChange(IceConnectionState.CHECKING);
        obs.onConnectionChange(PeerConnectionState.CONNECTING);
        post(() -> {
            synchronized (this) {
                if (closed) return;
                ice = IceConnectionState.CONNECTED;
                connectedAt = System.nanoTime();
            }
            obs.onIceConnectionChange(IceConnectionState.CONNECTED);
            obs.onConnectionChange(PeerConnectionState.CONNECTED);
        }, CONNECT_DELAY_MS);
    }

    private void post(Runnable r) { post(r, 0); }

    private void post(Runnable r, long delayMs) {
        try {
            signaling.schedule(() -> {
                // An exception from an app callback is reported like an uncaught one, and the
                // thread goes on with the next callback.
                try { r.run(); } catch (Throwable e) {
                    Thread t = Thread.currentThread();
                    t.getUncaughtExceptionHandler().uncaughtException(t, e);
                }
            }, delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException disposed) {
            // dispose() ran: nothing is called back any more.
        }
    }

    private void newCredentials() {
        ufrag = random(4);
        pwd = random(24);
    }

    private static String random(int n) {
        StringBuilder b = new StringBuilder(n);
        for (int i = 0; i < n; i++) b.append(ALNUM.charAt(RND.nextInt(ALNUM.length())));
        return b.toString();
    }

    private RtpTransceiver byMid(String mid) {
        for (RtpTransceiver t : transceivers) if (mid.equals(t.mid)) return t;
        return null;
    }

    private String freeMid() {
        for (int i = 0; ; i++) if (byMid(String.valueOf(i)) == null) return String.valueOf(i);
    }

    private static String firstMid(String sdp) {
        for (String l : sdp.split("\r?\n")) if (l.startsWith("a=mid:")) return l.substring(6).trim();
        return "0";
    }

    private String sdp(List<RtpTransceiver> ts, boolean offer) {
        StringBuilder b = new StringBuilder();
        line(b, "v=0");
        line(b, "o=- " + sessionId + " " + sdpVersion++ + " IN IP4 127.0.0.1");
        line(b, "s=-");
        line(b, "t=0 0");
        StringBuilder group = new StringBuilder("a=group:BUNDLE");
        for (RtpTransceiver t : ts) group.append(' ').append(t.mid);
        line(b, group.toString());
        for (RtpTransceiver t : ts) {
            boolean audio = MediaStreamTrack.AUDIO_TRACK_KIND.equals(t.kind);
            // An offer always wants to receive; an answer receives only what the offer sends.
            boolean send = t.sender != null, recv = offer || t.remoteSending;
            line(b, "m=" + t.kind + " 9 UDP/TLS/RTP/SAVPF " + (audio ? "111" : "96"));
            line(b, "c=IN IP4 0.0.0.0");
            line(b, "a=ice-ufrag:" + ufrag);
            line(b, "a=ice-pwd:" + pwd);
            line(b, "a=ice-options:trickle");
            line(b, "a=fingerprint:sha-256 " + fingerprint);
            line(b, "a=setup:" + (offer ? "actpass" : "active"));
            line(b, "a=mid:" + t.mid);
            line(b, "a=" + (send ? (recv ? "sendrecv" : "sendonly") : (recv ? "recvonly" : "inactive")));
            if (send) line(b, "a=msid:" + t.sender.streamId + " " + t.sender.track().id());
            line(b, "a=rtcp-mux");
            if (audio) {
                line(b, "a=rtpmap:111 opus/48000/2");
                line(b, "a=fmtp:111 minptime=10;useinbandfec=1");
            } else line(b, "a=rtpmap:96 VP8/90000");
        }
        return b.toString();
    }

    private static void line(StringBuilder b, String l) { b.append(l).append("\r\n"); }

    private static Map<String, Object> members(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private synchronized RTCStatsReport report() {
        long now = closed ? closedAt : System.nanoTime();
        long ts = System.currentTimeMillis() * 1000;
        Map<String, RTCStats> m = new LinkedHashMap<>();
        String lid = null, rid = null;
        if (gatheredUfrag != null) {
            lid = "I" + candidateId;
            m.put(lid, new RTCStats(ts, "local-candidate", lid,
                members("candidateType", "host", "address", candidateAddr, "port", candidatePort, "protocol", "udp")));
        }
        for (int i = 0; i < remoteCandidates.size(); i++) {
            String[] f = remoteCandidates.get(i).sdp.replaceFirst("^a=", "").split(" ");
            String typ = "";
            for (int k = 0; k + 1 < f.length; k++) if (f[k].equals("typ")) typ = f[k + 1];
            String id = "R" + i;
            m.put(id, new RTCStats(ts, "remote-candidate", id, members("candidateType", typ, "address", f.length > 4 ? f[4] : "")));
            if (rid == null) rid = id;
        }
        if (connectedAt == 0) return new RTCStatsReport(ts, m);
        if (rid == null) {
            // Reached without a signalled candidate, which ICE reports as peer-reflexive.
            rid = "Rprflx";
            m.put(rid, new RTCStats(ts, "remote-candidate", rid, members("candidateType", "prflx")));
        }
        if (lid != null) {
            String pid = "CP" + lid + "_" + rid;
            m.put(pid, new RTCStats(ts, "candidate-pair", pid, members("localCandidateId", lid, "remoteCandidateId", rid,
                "state", "succeeded", "nominated", Boolean.TRUE, "currentRoundTripTime", RTT_S, "availableOutgoingBitrate", LINK_BPS)));
        }
        for (RtpTransceiver t : transceivers) {
            boolean audio = MediaStreamTrack.AUDIO_TRACK_KIND.equals(t.kind);
            if (t.sender != null) {
                RtpSender s = t.sender;
                if (s.track().enabled()) s.sentS += Math.max(0, now - Math.max(s.lastNs, connectedAt)) / 1e9;
                s.lastNs = now;
                long packets = Math.round(s.sentS * (audio ? AUDIO_PPS : VIDEO_PPS));
                long bytes = audio ? packets * AUDIO_PACKET_BYTES : Math.round(s.sentS * VIDEO_BPS / 8);
                String oid = "OT" + t.mid, rid2 = "RI" + t.mid;
                Map<String, Object> out = members("kind", t.kind, "mid", t.mid, "packetsSent", packets, "bytesSent", bytes);
                Map<String, Object> ri = members("kind", t.kind, "localId", oid, "packetsLost", 0, "roundTripTime", RTT_S);
                if (!audio) {
                    long frames = Math.round(s.sentS * VIDEO_FPS);
                    out.put("framesSent", frames);
                    out.put("qualityLimitationReason", "none");
                    ri.put("framesReceived", frames);  // no loss: the peer got every frame
                }
                m.put(oid, new RTCStats(ts, "outbound-rtp", oid, out));
                m.put(rid2, new RTCStats(ts, "remote-inbound-rtp", rid2, ri));
            }
            if (t.remoteSending) {
                double sec = Math.max(0, now - Math.max(t.remoteSince, connectedAt)) / 1e9;
                long packets = Math.round(sec * (audio ? AUDIO_PPS : VIDEO_PPS));
                long bytes = audio ? packets * AUDIO_PACKET_BYTES : Math.round(sec * VIDEO_BPS / 8);
                String iid = "IT" + t.mid;
                Map<String, Object> in = members("kind", t.kind, "mid", t.mid, "packetsReceived", packets, "bytesReceived", bytes,
                    "packetsLost", 0, "jitter", JITTER_S);
                if (audio) in.put("audioLevel", 0.0);  // no sound is carried
                else {
                    long frames = Math.round(sec * VIDEO_FPS);
                    in.put("framesReceived", frames);
                    in.put("framesDecoded", frames);
                }
                m.put(iid, new RTCStats(ts, "inbound-rtp", iid, in));
            }
        }
        return new RTCStatsReport(ts, m);
    }
}
