/*
 * Checks the call screen's separate pieces under Robolectric without a live peer connection: SDP
 * checks and rewrites, quality labels and capture sizing from hand-built stats reports, ICE state
 * handling, and reassembly of a chunked offer. Every test gets a freshly started relay that the
 * Store points at, with the tor, autotor and mesh flags off. The stats and adapter tests build
 * RTCStatsReport maps through the small builders at the end of the class. tearDown clears the
 * static PREF_H264 flag and CallManager.cur, because both outlive a single test.
 */
package com.prirorio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.Deflater;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.Camera2Enumerator;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

import relay.RelayServer;

/** The call screen's pieces: SDP rules, stats reading, ICE recovery, signal assembly. */
@RunWith(RobolectricTestRunner.class)
public class CallPiecesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private RelayServer relay;

    @Before
    public void setUp() throws Exception {
        // The Store is given whatever url() reports after the relay starts, not a fixed address.
        relay = RelayServer.start(0);
        Store.init(app);
        Store.ps("server", relay.url());
        Store.pb("tor", false); Store.pb("autotor", false); Store.pb("mesh", false);
    }

    @After
    public void tearDown() {
        // sdpRules sets this static to true, and a later test would otherwise see H.264
        // reordering.
        CallActivity.PREF_H264 = false;
        CallManager.cur = null;
        relay.stop();
    }

    @Test
    public void sdpRules() {
        String sdp = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111 0\r\na=rtpmap:111 opus/48000/2\r\n"
                + "a=fmtp:111 minptime=10\r\na=fingerprint:sha-256 AB:CD\r\n";
        // Only an SDP with a sha-256 fingerprint and no a=crypto line passes; an a=crypto line, a
        // sha-1 fingerprint or null each fail.
        assertTrue(CallActivity.secureSdp(sdp));
        assertFalse(CallActivity.secureSdp(sdp + "a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:x\r\n"));
        assertFalse(CallActivity.secureSdp(sdp.replace("sha-256", "sha-1")));
        assertFalse(CallActivity.secureSdp(null));

        // Opus is pinned: an existing fmtp line is replaced, a missing one follows the rtpmap line.
        String pinned = "a=fmtp:111 minptime=10;useinbandfec=1;usedtx=0;stereo=0;sprop-stereo=0;"
                + "maxaveragebitrate=48000;maxplaybackrate=48000;cbr=0\r\n";
        String tuned = CallActivity.tune(sdp);
        assertTrue(tuned.contains(pinned));
        assertFalse(tuned.contains("a=fmtp:111 minptime=10\r\n"));
        assertTrue(CallActivity.tune(sdp.replace("a=fmtp:111 minptime=10\r\n", ""))
                .contains("a=rtpmap:111 opus/48000/2\r\n" + pinned));
        // With no Opus rtpmap the input comes back unchanged.
        assertEquals("no opus", CallActivity.tune("no opus"));

        // With a hardware H.264 encoder, H.264 (High profile first) leads the video m-line.
        String video = "m=video 9 UDP/TLS/RTP/SAVPF 96 97 102 104\r\na=rtpmap:96 VP8/90000\r\n"
                + "a=rtpmap:97 rtx/90000\r\na=rtpmap:102 H264/90000\r\na=fmtp:102 profile-level-id=42e01f;packetization-mode=1\r\n"
                + "a=rtpmap:104 H264/90000\r\na=fmtp:104 profile-level-id=640c1f;packetization-mode=1\r\n";
        // While PREF_H264 is false the video section is returned as is.
        assertEquals(video, CallActivity.preferVideo(video));
        CallActivity.PREF_H264 = true;
        // Payloads 96 97 102 104 become 104 102 96 97: 104 (profile-level-id 640c1f, High) leads,
        // then 102 (42e01f), then the rest in their old order.
        assertTrue(CallActivity.preferVideo(video).startsWith("m=video 9 UDP/TLS/RTP/SAVPF 104 102 96 97\r\n"));
    }

    @Test
    public void statsGiveTheQualityLabelAndTheCaptureSize() {
        CallActivity a = Robolectric.buildActivity(CallActivity.class).get();
        a.debugText = new TextView(a);
        // The poller writes its label into a.debugText, which is why a TextView is put there
        // first.
        CallStatsPoller poller = new CallStatsPoller(a);
        // Good under 250 ms and 3 % loss, fair under 500 ms and 9 %, else bad; nothing without audio.
        poller.buildStats(audioReport(100, 0, 0.042));
        assertEquals("●  " + a.getString(R.string.q_good), a.debugText.getText().toString());
        poller.buildStats(audioReport(97, 3, 0.042));
        assertEquals("●  " + a.getString(R.string.q_ok), a.debugText.getText().toString());
        poller.buildStats(audioReport(100, 0, 0.6));
        assertEquals("●  " + a.getString(R.string.q_bad), a.debugText.getText().toString());
        poller.buildStats(new RTCStatsReport(0, new HashMap<>()));
        assertEquals("", a.debugText.getText().toString());

        // 4 roomy samples in a row move the capture up to 1080p, 2 constrained ones back to 720p;
        // incoming video jitter over 80 ms keeps it down.
        a.capturer = new Camera2Enumerator(a).createCapturer("0", null);
        CallQualityAdapter adapt = new CallQualityAdapter(a);
        // 5 Mbps and no limitation would count as roomy, but inbound video jitter of 0.09 s (90
        // ms) is over 80 ms, so these four samples leave 720p in place.
        RTCStatsReport jittery = sendReport(5_000_000, "none");
        jittery.getStatsMap().put("in", stats("inbound-rtp", "in", "kind", "video", "jitter", 0.09));
        for (int i = 0; i < 4; i++) adapt.adjustQuality(jittery);
        assertEquals(1280, a.capW);
        // The jittery samples added nothing toward the four, so three clean ones still leave the
        // width at 1280 and the fourth lifts it to 1920.
        for (int i = 0; i < 3; i++) adapt.adjustQuality(sendReport(5_000_000, "none"));
        assertEquals(1280, a.capW);
        adapt.adjustQuality(sendReport(5_000_000, "none"));
        assertEquals(1920, a.capW);
        assertEquals(CallActivity.V_MAX_1080, a.vMax);
        // The "cpu" sample is the first constrained one, the 3 Mbps sample resets both counts, and
        // 2 Mbps starts the constrained count again at one.
        adapt.adjustQuality(sendReport(5_000_000, "cpu"));
        adapt.adjustQuality(sendReport(3_000_000, "none"));   // in between: both counts start over
        adapt.adjustQuality(sendReport(2_000_000, "none"));
        assertEquals(1920, a.capW);
        // This bandwidth-limited sample is the second constrained one in a row, so capture drops
        // to 1280 and vMax to V_MAX_720.
        adapt.adjustQuality(sendReport(5_000_000, "bandwidth"));
        assertEquals(1280, a.capW);
        assertEquals(CallActivity.V_MAX_720, a.vMax);
    }

    @Test
    public void iceStatesDriveRecovery() {
        CallActivity a = Robolectric.buildActivity(CallActivity.class).get();
        // With connectedOnce set and three restarts recorded, CONNECTED zeroes the count and
        // DISCONNECTED starts recovery.
        a.peer = "bob"; a.connectedOnce = true; a.restarts = 3;
        CallPeerObserver observer = new CallPeerObserver(a);
        observer.handleIceConnectionChange(PeerConnection.IceConnectionState.CONNECTED);
        assertEquals(0, a.restarts);
        observer.handleIceConnectionChange(PeerConnection.IceConnectionState.DISCONNECTED);
        assertTrue(a.recovering);
        // With the restart count at 6, FAILED ends the call instead of starting another recovery.
        a.restarts = 6;
        observer.handleIceConnectionChange(PeerConnection.IceConnectionState.FAILED);
        assertTrue(a.ended);
    }

    @Test
    public void chunkedSignalIsAssembledOnce() throws Exception {
        String sdp = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n";
        // The true argument selects raw deflate with no zlib header or trailer.
        Deflater d = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        d.setInput(sdp.getBytes("UTF-8")); d.finish();
        // One deflate call into 256 bytes holds this short SDP; n is the compressed length.
        byte[] buf = new byte[256];
        int n = d.deflate(buf);
        String zd = Base64.encodeToString(buf, 0, n, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        // A nanoTime-based cid keeps these parts apart from any other assembly that reuses the
        // name "bob".
        String cid = "c" + System.nanoTime();
        JSONObject[] parts = new JSONObject[3];
        // Rounding the third up makes the three slices cover the whole string, and Math.min keeps
        // them in range. For example, a length of 50 gives step 17 and slices 0–17, 17–34 and
        // 34–50.
        int step = (zd.length() + 2) / 3;
        for (int i = 0; i < 3; i++)
            parts[i] = CallActivity.J("t", "c_offer", "cid", cid, "cn", 3, "ci", i,
                    "zd", zd.substring(Math.min(zd.length(), i * step), Math.min(zd.length(), (i + 1) * step)));
        // Parts may come in any order; the last one completes the message, and only once.
        assertNull(CallManager.assemble("bob", parts[2]));
        assertNull(CallManager.assemble("bob", parts[0]));
        // The result carries the inflated text as "sdp" and keeps "t", with the chunk fields
        // removed.
        JSONObject m = CallManager.assemble("bob", parts[1]);
        assertEquals(sdp, m.getString("sdp"));
        assertEquals("c_offer", m.getString("t"));
        assertFalse(m.has("zd") || m.has("cid"));
        // A repeated part after completion yields null, so one offer cannot be delivered twice.
        assertNull(CallManager.assemble("bob", parts[1]));
        // A part outside its count, or more than 40 parts, is refused.
        assertNull(CallManager.assemble("bob", CallActivity.J("t", "c_offer", "cid", "x", "cn", 2, "ci", 2, "zd", zd)));
        assertNull(CallManager.assemble("bob", CallActivity.J("t", "c_offer", "cid", "y", "cn", 41, "ci", 0, "zd", zd)));
    }

    /**
     * rttS is in seconds, and bytesReceived is set at 100 bytes per received packet.
     */
    private static RTCStatsReport audioReport(long received, long lost, double rttS) {
        Map<String, RTCStats> m = new HashMap<>();
        m.put("in", stats("inbound-rtp", "in", "kind", "audio", "packetsReceived", received, "packetsLost", lost, "bytesReceived", received * 100));
        m.put("cp", stats("candidate-pair", "cp", "nominated", true, "state", "succeeded", "currentRoundTripTime", rttS,
                "localCandidateId", "l", "remoteCandidateId", "r"));
        return new RTCStatsReport(0, m);
    }

    private static RTCStatsReport sendReport(double availableBps, String limitation) {
        Map<String, RTCStats> m = new HashMap<>();
        m.put("out", stats("outbound-rtp", "out", "kind", "video", "qualityLimitationReason", limitation));
        m.put("cp", stats("candidate-pair", "cp", "nominated", true, "availableOutgoingBitrate", availableBps));
        return new RTCStatsReport(0, m);
    }

    private static RTCStats stats(String type, String id, Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // kv holds alternating key and value entries.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return new RTCStats(0, type, id, m);
    }

    /** Runs the main looper, with its clock, until the condition holds (10 s at most). */
    static void await(BooleanSupplier ok) throws InterruptedException {
        // Each round moves the looper clock 100 ms and sleeps 25 ms of real time so background
        // threads can post. That gives 400 rounds, or 10 s of real sleeping.
        for (int i = 0; i < 400 && !ok.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(ok.getAsBoolean());
    }
}
