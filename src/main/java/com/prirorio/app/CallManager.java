/*
 * Routes call-signalling messages from peers. Chunked messages are rebuilt into one message that
 * carries an sdp. Expired or repeated offers are dropped, and offers the app cannot take get a bye
 * reply. While a call screen is live, messages from its peer go to it on the UI thread. Otherwise
 * an offer is held in pending, together with the ICE messages that follow it, while the phone
 * rings; a timer or a bye from the caller turns it into a missed call. All state is static and
 * shared, and onSignal, the missed runnable and decline's pending branch lock on the class.
 */
package com.prirorio.app;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Inflater;

import org.json.JSONObject;

public class CallManager {
    /**
     * Main-thread handler, so the missed timer runs on the UI thread.
     */
    static final Handler H = new Handler(Looper.getMainLooper());

    /**
     * Volatile because decline and hangup read it without taking the class lock.
     */
    static volatile CallActivity cur;
    static long lastOffer;
    static final List<JSONObject> pending = new ArrayList<>();
    static String lastOfferFrom = "";
    static String pendingFrom;
    /**
     * Chunk slots keyed by "peer|cid", so two peers using the same cid never mix; asmT holds each
     * buffer's creation time.
     */
    static final Map<String, String[]> asm = new HashMap<>();
    static final Map<String, Long> asmT = new HashMap<>();
    /**
     * Keys of messages already rebuilt, so a late duplicate chunk cannot open a fresh buffer; the
     * set is emptied once it holds more than 60.
     */
    static final Set<String> doneCid = new HashSet<>();

    // Collect chunked signal parts; once all have arrived, return the reassembled message with its sdp
    public static JSONObject assemble(String peer, JSONObject m) {
        try {
            String cid = peer + "|" + m.getString("cid");
            int n = m.getInt("cn");
            int i = m.getInt("ci");
            // A bad count or index returns null, which onSignal treats as nothing to do.
            if (n < 1 || n > 40 || i < 0 || i >= n) return null;
            long now = System.currentTimeMillis();
            // Buffers are evicted 90 s after creation, whether or not they are complete.
            for (Iterator<Map.Entry<String, Long>> it = asmT.entrySet().iterator();
                 it.hasNext(); ) {
                Map.Entry<String, Long> e = it.next();
                if (now - e.getValue() > 90_000) { asm.remove(e.getKey()); it.remove(); }
            }
            if (doneCid.contains(cid)) return null; // this message was already assembled
            String[] buf = asm.get(cid);
            // A chunk with a different count restarts the buffer and discards the parts already
            // held.
            if (buf == null || buf.length != n) {
                buf = new String[n];
                asm.put(cid, buf);
                asmT.put(cid, now);
            }
            buf[i] = m.getString("zd");
            StringBuilder sb = new StringBuilder();
            // Waits until every slot is filled; with cn=3 and parts 0 and 2 received, this returns
            // null until part 1 arrives.
            for (String s : buf) { if (s == null) return null; sb.append(s); }
            asm.remove(cid);
            asmT.remove(cid);
            if (doneCid.size() > 60) doneCid.clear();
            doneCid.add(cid);
            byte[] comp = Base64.decode(sb.toString(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            // true selects raw deflate data with no zlib header.
            Inflater inf = new Inflater(true);
            inf.setInput(comp);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] tmp = new byte[4096];
            try { while (!inf.finished()) {
                int r = inf.inflate(tmp);
                // A truncated stream leaves finished false while inflate returns 0, so without
                // this break the loop would never end.
                if (r <= 0 && (inf.needsInput() || inf.needsDictionary())) break;
                os.write(tmp, 0, r);
                // The check runs after each write, so the output can exceed 96 KiB by up to one
                // 4096-byte block.
                if (os.size() > 96 * 1024) break; // cap the inflated size
            } } finally { inf.end(); }
            // Copies via toString so the caller's object is untouched; t, ts and vid carry over,
            // and the chunk fields become sdp.
            JSONObject out = new JSONObject(m.toString());
            out.remove("cid"); out.remove("ci"); out.remove("cn"); out.remove("zd");
            out.put("sdp", new String(os.toByteArray(), "UTF-8"));
            return out;
        } catch (Exception e) { return null; }
    }

    public static synchronized void onSignal(String peer, JSONObject data) {
        try {
            if (data.has("cn")) data = assemble(peer, data);
            if (data == null) return;
            long now = System.currentTimeMillis();
            // A missing ts reads as 0, so the message counts as expired and is dropped.
            if (now - data.optLong("ts") > 60_000) return; // expired: do not ring or negotiate
            String t = data.getString("t");
            if (t.equals("c_offer")) {
                long ts = data.optLong("ts");
                // Drop a repeated offer
                if (ts == lastOffer && peer.equals(lastOfferFrom)) return;
                // Only the latest offer's ts and sender are kept, so the duplicate check catches
                // only immediate repeats.
                lastOffer = ts;
                lastOfferFrom = peer;
            }
            if (t.equals("c_offer") && !Store.callAllowed(peer)) {
                Net.post(peer, new JSONObject().put("t", "c_bye"));
                return;
            }
            // Calls not possible right now: decline the offer
            if (t.equals("c_offer") && !Net.callsOk()) {
                Net.post(peer, new JSONObject().put("t", "c_bye"));
                return;
            }
            final JSONObject fd = data;
            CallActivity c = cur;
            // A live call screen takes the message; nothing below rings or queues.
            if (c != null && !c.ended) {
                if (t.equals("c_offer")) {
                    if (peer.equals(c.peer)) {
                        // An incoming call from the same peer passes the repeated offer on to the
                        // screen.
                        if (c.incoming) c.runOnUiThread(() -> c.signal(fd));
                        // Collision: the smaller ID's offer wins; the other drops its own
                        else if (!c.remoteSet && !c.connectedOnce && Store.id().compareTo(peer) > 0)
                            c.runOnUiThread(() -> c.yieldTo(fd));
                    } else Net.post(peer, new JSONObject().put("t", "c_bye"));
                    return;
                }
                // Non-offer messages from any other peer are ignored during a call.
                if (peer.equals(c.peer)) c.runOnUiThread(() -> c.signal(fd));
                return;
            }
            if (t.equals("c_offer")) {
                // Hold the offer until the call is answered
                pending.clear();
                pending.add(data);
                pendingFrom = peer;
                boolean video = data.optInt("vid") == 1;
                Ringer.start(Store.ctx);
                NetService.callNotify(Store.ctx, peer, video);
                // When no one answers, say missed and stop ringing
                H.removeCallbacks(missed);
                // The timer restarts on each offer, so it fires 47 s after the latest offer.
                H.postDelayed(missed, 47_000);
                Store.ctx.startActivity(new Intent(Store.ctx, CallActivity.class)
                    .putExtra("peer", peer).putExtra("in", true).putExtra("video", video)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (t.equals("c_ice") && !pending.isEmpty() && peer.equals(pendingFrom)) {
                // Only ICE from the peer whose offer is pending is kept; the rest is dropped.
                pending.add(data); // queue ICE with the pending offer
            } else if (t.equals("c_bye") && !pending.isEmpty() && peer.equals(pendingFrom)) {
                // Caller hung up before an answer: log it as missed
                pending.clear();
                NetService.callCancel(Store.ctx);
                Store.addSys(peer, "missed");
                Net.ping(peer);
            }
        } catch (Exception ignored) {}
    }

    // Nobody answered, so hang up and say missed
    static final Runnable missed = new Runnable() {
        @Override
        public void run() {
            synchronized (CallManager.class) {
                // Does nothing if the offer was already cleared or a call screen exists.
                if (pending.isEmpty() || cur != null) return;
                String peer = pendingFrom;
                pending.clear();
                NetService.callCancel(Store.ctx);
                try {
                    Store.addSys(peer, "missed");
                    Net.ping(peer);
                    Net.post(peer, new JSONObject().put("t", "c_bye"));
                } catch (Exception ignored) {}
            }
        }
    };

    /**
     * Declines through the live screen if it is still unanswered; otherwise clears any ringing
     * offer.
     */
    public static void decline() {
        CallActivity c = cur;
        if (c != null && !c.ended && c.incoming && !c.accepted) {
            // Incoming call not yet answered: mark it declined and end it
            c.runOnUiThread(() -> { c.declined = true; c.end(true); });
            return;
        }
        synchronized (CallManager.class) {
            String peer = pendingFrom;
            boolean ringing = !pending.isEmpty();
            pending.clear();
            NetService.callCancel(Store.ctx);
            // A bye goes out only when an offer was actually pending.
            if (ringing && peer != null) {
                try { Net.post(peer, new JSONObject().put("t", "c_bye")); }
                catch (Exception ignored) {}
            }
        }
    }

    /**
     * Does nothing when no screen exists or it has already ended.
     */
    public static void hangup() {
        CallActivity c = cur;
        if (c != null && !c.ended) c.runOnUiThread(() -> c.end(true));
    }
}
