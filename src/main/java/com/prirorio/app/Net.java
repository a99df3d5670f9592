/*
 * Carries the app's encrypted messages over a list of HTTP relay servers and the mesh. Chat
 * payloads built by the send helpers reach post(), which queues them on the single sender thread.
 * There send() splits large call descriptions, deliver() signs and encrypts each payload, and
 * publish() races it to the recipient's inbox topic on every server; a payload that is not a call
 * signal and that no server takes is parked in the outbox for flush() to retry. A background loop
 * polls my inbox on every server in parallel, retries the outbox, checks key rotation and reads
 * the official channel. Each envelope goes through handle(), which drops repeats via the seen set,
 * decrypts it and routes it through dispatch() to calls, groups, profile, stories or chat. Shared
 * static state includes per-server failure counts, which order the servers and can switch traffic
 * to Tor, and the listener that ping() tells about every change.
 */
package com.prirorio.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * Transport over ntfy-style relays (and the mesh): every message is ratchet-encrypted to one peer,
 * published to the peer's inbox topic on every server and read back by polling my own inbox. The
 * same envelope goes over the mesh, so handle() is the single way in.
 */
final class Net {
    /**
     * Hears a chat id, or one of the tags "story", "ppl" or "dir", each time ping() reports a
     * change; any exception it throws is swallowed by ping().
     */
    interface Listener { void changed(String id); }
    static volatile Listener listener;
    /**
     * Set true by any successful publish or poll, and recomputed each round by pollAll() from
     * whether some server has no failure entry.
     */
    static volatile boolean connected;

    /**
     * Used when the "server" setting is unset; servers() splits it on commas, trims each entry,
     * strips trailing slashes and drops duplicates.
     */
    static final String DEF = "https://ntfy.sh, https://ntfy.tedomum.fr, https://ntfy.jae.fi, https://ntfy.adminforge.de, https://ntfy.envs.net, https://ntfy.mzte.de, https://ntfy.hostux.net, https://ntfy.fossman.de";
    /**
     * Shared topics holding the signed people and group directory entries, written by publishNow()
     * and read back by entries().
     */
    static final String PPL = "mnm2-people", DIR = "mnm2-dir";
    // Call descriptions above this many characters go out in compressed parts (CallManager.assemble).
    static final int PART = 1200;

    // One sender thread, so everything posted goes out in the order it was posted.
    static final ExecutorService OUT = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "net-out");
        // A daemon thread does not keep the process alive just because sends are still queued.
        t.setDaemon(true);
        return t;
    });
    // Envelopes already handled: several servers and the mesh deliver the same one.
    static final Set<String> seen = Collections.newSetFromMap(Collections.synchronizedMap(
            new LinkedHashMap<String, Boolean>() {
                // Once more than 3000 hashes are stored, the oldest inserted one is dropped, so a
                // copy that turns up after that many newer envelopes is handled again.
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Boolean> e) { return size() > 3000; }
            }));
    // Failures in a row per server; servers that answer go first.
    static final Map<String, Integer> fails = new ConcurrentHashMap<>();
    // Downloads in progress: url -> {chat, media id, or "" and the stamp for a group photo}.
    static final Map<String, String[]> dl = new ConcurrentHashMap<>();
    /**
     * wake pairs with kicked to cut the loop's 4 s wait short; FLUSH keeps outbox retries from
     * overlapping; IN makes handle() process one envelope at a time.
     */
    static final Object wake = new Object(), FLUSH = new Object(), IN = new Object();
    /**
     * Set under wake by kick() and cleared by loop(), so a kick that lands while a round is
     * running still skips the next wait.
     */
    static boolean kicked;
    /**
     * Assigned once by start(); later start() calls only kick the running thread.
     */
    static Thread loop;
    // Auto-Tor: the relays could not be reached directly while the device had a network.
    static volatile boolean censored;
    /**
     * Poll rounds in a row in which every server failed; any answering server resets it to 0, and
     * the third such round can switch on auto-Tor.
     */
    static int lost;

    // ── loop ────────────────────────────────────────────────────────
    static synchronized void start() {
        // Because start() is synchronized, the loop thread is created at most once and a repeat
        // call only wakes it.
        if (loop != null) { kick(); return; }
        loop = new Thread(new NetVoidTask(0), "net");
        loop.setDaemon(true);
        loop.start();
    }

    /** Settings, routing or my id changed: forget the failures and poll now. */
    static void kick() {
        // Clearing the counts gives every server rank 0 again, so the next publish or upload
        // orders them afresh.
        fails.clear();
        // Setting kicked before notifying also covers a loop that is not waiting yet: its next
        // wait is skipped.
        synchronized (wake) { kicked = true; wake.notifyAll(); }
    }

    /**
     * Runs forever on the net thread. Each round polls, then retries the outbox. Key rotation is
     * checked hourly and the official channel every five minutes, and the round ends with a wait
     * of up to 4 s unless kicked; any throwable is swallowed so the loop keeps going.
     */
    static void loop() {
        // rot and off start at 0, so both timed jobs run in the first round.
        long rot = 0, off = 0;
        while (true) {
            try {
                long now = System.currentTimeMillis();
                pollAll();
                if (Store.outbox().length() > 0) flush();
                if (now - rot > 3600_000) { rot = now; checkRotation(); }
                if (now - off > 300_000 && Official.enabled()) { off = now; official(); }
                synchronized (wake) { if (!kicked) wake.wait(4000); kicked = false; }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Contacts are told and the directory timestamps reset only when Store.rotateIfNeeded()
     * reports that a rotation happened.
     */
    static void checkRotation() {
        if (!Store.rotateIfNeeded()) return;
        announce();
        // The directory entries carry the DH key too.
        Store.p.edit().putLong("pplast", 0).putLong("dglast", 0).apply();
        Store.postDigest();
    }

    static void flush() {
        // Walks the stored outbox oldest first under FLUSH; each entry holds the peer id p and the
        // finished envelope c.
        synchronized (FLUSH) {
            JSONArray a = Store.outbox();
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                String p = o.optString("p"), c = o.optString("c");
                // The mesh copy goes out for each entry reached, including the one whose publish
                // then fails and ends the walk.
                Mesh.send(p, c);
                // In order: stop at the first one no server takes.
                if (!publish(inbox(p), c)) break;
                // Only an entry that some server accepted leaves the outbox; the rest wait for the
                // next round.
                Store.removeOut(c);
            }
        }
    }

    // ── sending ─────────────────────────────────────────────────────
    static void post(String to, JSONObject m) { OUT.execute(new NetJsonPairTask(to, m)); }

    /** The sender thread's part of post(). */
    static void send(String to, JSONObject m) {
        // An empty or null recipient is skipped, and any failure while encrypting or delivering is
        // swallowed, so callers of post() get no error back.
        try {
            if (to == null || to.isEmpty()) return;
            // CallManager drops signals without a fresh ts.
            if (!m.has("ts")) m.put("ts", System.currentTimeMillis());
            // Call descriptions longer than PART go as deflated, base64 parts, while ICE candidate
            // messages always go whole.
            if (m.optString("sdp").length() > PART && !m.optString("t").equals("c_ice"))
                for (JSONObject part : parts(m)) deliver(to, part);
            else deliver(to, m);
        } catch (Exception ignored) {}
    }

    /**
     * Wraps the payload with wrap() and encrypts it, with the self key when sending to my own id
     * and otherwise through the peer's ratchet session. The ciphertext goes into a version 3
     * envelope under "s" or "d", the field handle() uses to tell the two apart.
     */
    static void deliver(String to, JSONObject m) throws Exception {
        byte[] plain = Crypto.u8(wrap(m).toString());
        // My own id: the account's other devices share the signing key, not the ratchet.
        String env = to.equals(Store.id())
                ? new JSONObject().put("v", 3).put("s", Crypto.b64(Crypto.gcmEnc(selfKey(), plain, null))).toString()
                : new JSONObject().put("v", 3).put("d", Crypto.b64(Sessions.get().encrypt(to, plain))).toString();
        // The mesh gets the envelope whatever the relays do.
        Mesh.send(to, env);
        // Call signals are useless a minute later, so only the rest waits in the outbox.
        if (!publish(inbox(to), env) && !m.optString("t").startsWith("c_")) Store.addOut(to, env);
    }

    /** The authenticated plaintext around a payload. */
    static JSONObject wrap(JSONObject m) throws Exception {
        // Each payload carries my id, signing public key, current DH public key and its timestamp,
        // a signature over dhCtx() of those three, my name and the last-seen flag; auth() on the
        // receiving side checks the id and the DH signature.
        String me = Store.id(), dh = Crypto.b64(Store.dhPub());
        long dt = Store.dhTs();
        return new JSONObject().put("f", me).put("sp", Store.sp()).put("dh", dh).put("dt", dt)
                .put("ds", Crypto.b64(Crypto.sign(Store.signPriv(), dhCtx(me, dh, dt))))
                .put("n", Store.name()).put("ls", Store.lsShow() ? 1 : 0).put("m", m);
    }

    /**
     * wrap() and auth() must build this string identically, or DH signatures never verify.
     */
    static byte[] dhCtx(String id, String dh, long dt) { return Crypto.u8("mnm-dh|" + id + "|" + dh + "|" + dt); }

    static byte[] selfKey() throws GeneralSecurityException {
        // HKDF over the base64-decoded stored "sk" value, with an empty salt and a fixed info
        // label, gives 32 bytes; every device holding the same value derives the same GCM key.
        return Crypto.hkdf(Crypto.unb64(Store.s("sk", "")), new byte[0], Crypto.u8("mnm2-self"), 32);
    }

    /**
     * deliver() and flush() publish to the peer's topic, while pollServer() reads the topic for my
     * own id.
     */
    static String inbox(String id) { return "mnm2-" + id; }

    /** A large call description as raw-deflated, base64 parts. */
    static List<JSONObject> parts(JSONObject m) throws JSONException {
        // Level 9 with nowrap gives raw deflate data with no zlib header or checksum.
        Deflater d = new Deflater(9, true);
        d.setInput(Crypto.u8(m.getString("sdp")));
        d.finish();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        while (!d.finished()) o.write(b, 0, d.deflate(b));
        // Frees the deflater's native memory.
        d.end();
        // cid is a random id shared by every part of one description; ci is the part's index and
        // cn the part count.
        String z = Crypto.b64(o.toByteArray()), cid = Crypto.hex(Crypto.rnd(6), 6);
        // Ceiling division: a 2401-character base64 string gives (2401 + 1199) / 1200 = 3 parts.
        int n = (z.length() + PART - 1) / PART;
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Each part is a full copy of the message without sdp, so t, ts and the other fields
            // travel with every part.
            JSONObject p = new JSONObject(m.toString());
            p.remove("sdp");
            // Every part but the last holds exactly PART characters; the last one holds the
            // remainder.
            out.add(p.put("cid", cid).put("ci", i).put("cn", n).put("zd", z.substring(i * PART, Math.min(z.length(), (i + 1) * PART))));
        }
        return out;
    }

    /** Publishes to every server; true once one took it. The slower ones finish on their own. */
    static boolean publish(String topic, String body) {
        // Servers are sorted with NetComparator before one thread per server starts, all at once.
        List<String> s = servers();
        s.sort(new NetComparator(0));
        AtomicBoolean ok = new AtomicBoolean();
        // The latch counts down once per server, success or failure, so the wait can end early
        // when every server has failed.
        CountDownLatch done = new CountDownLatch(s.size());
        AtomicInteger nodes = new AtomicInteger();
        for (String b : s) new Thread(new NetTask(b + "/" + topic, body, ok, done, nodes)).start();
        try {
            // Waits in 200 ms steps, at most 100 of them (about 20 s), and stops as soon as one
            // server succeeds or all have finished; a success that comes later is not seen by the
            // caller.
            for (int i = 0; i < 100 && !ok.get() && !done.await(200, TimeUnit.MILLISECONDS); i++) ;
        } catch (InterruptedException ignored) {}
        return ok.get();
    }

    static void pubOne(String url, String body, AtomicBoolean ok, CountDownLatch done, AtomicInteger nodes) {
        // The base is the url up to its last slash, which is the server entry as servers() lists
        // it, so fails stays keyed by server.
        String base = url.substring(0, url.lastIndexOf('/'));
        try {
            call(url, "POST", Crypto.u8(body), null);
            health(base, true);
            nodes.incrementAndGet();
            // done counts down in finally, so the latch completes even when the call throws.
            ok.set(true);
        } catch (Exception e) {
            health(base, false);
        } finally {
            done.countDown();
        }
    }

    /**
     * Fewest consecutive failures first; a server without an entry counts as 0.
     */
    static int byHealth(String a, String b) { return Integer.compare(fails.getOrDefault(a, 0), fails.getOrDefault(b, 0)); }

    static void health(String base, boolean ok) {
        // A success removes the server's entry entirely rather than storing 0, which pollAll()
        // relies on when it checks containsKey.
        if (ok) { fails.remove(base); connected = true; }
        else fails.merge(base, 1, Integer::sum);
    }

    static void postAll(String m, Collection<String> to) {
        // Each recipient gets a freshly parsed copy, so send() adding ts changes no shared object;
        // a parse error stops every send in the batch.
        try { for (String id : to) post(id, new JSONObject(m)); } catch (JSONException ignored) {}
    }

    /** Who a chat's payloads go to: the peer, the group, or a channel's owner unless I own it. */
    static List<String> to(String chat) {
        List<String> out = new ArrayList<>();
        // Saved messages and the official chat have no recipients.
        if (chat.equals(Store.SAVED) || chat.equals(Official.ID)) return out;
        JSONObject g = Store.group(chat);
        // A chat id that is not a group is a direct chat with that peer.
        if (g == null) { out.add(chat); return out; }
        String me = Store.id(), owner = g.optString("owner");
        if (g.optString("type").equals("c") && !owner.equals(me)) { out.add(owner); return out; }
        JSONArray a = g.optJSONArray("members");
        // Otherwise every member except me; a group with no members array yields an empty list.
        for (int i = 0; a != null && i < a.length(); i++) if (!a.optString(i).equals(me)) out.add(a.optString(i));
        return out;
    }

    /** Sends a chat payload to whoever the chat reaches; the official chat takes only the owner's posts. */
    static void out(String chat, JSONObject m) {
        // In the official chat only a plain message from the owner goes anywhere: just its id, ts
        // and text are queued for the official url, and everything else is dropped.
        if (chat.equals(Official.ID)) {
            if (m.optString("t").equals("m") && Official.isOwner())
                OUT.execute(new NetJsonPairTask(CallActivity.J("id", m.optString("id"), "ts", m.optLong("ts"), "text", m.optString("text")), Official.url()));
            return;
        }
        // The "g" field is how the receiving chat() tells which group the payload belongs to.
        try { if (Store.group(chat) != null) m.put("g", chat); } catch (JSONException ignored) {}
        postAll(m.toString(), to(chat));
    }

    static void postOfficial(String url, JSONObject body) {
        // Failures are dropped silently; nothing goes to the outbox for retry.
        try { call(url, "POST", Crypto.u8(Official.pack(body)), null); } catch (Exception ignored) {}
    }

    static JSONObject msg(String chat, int ttl, boolean once, String replyText, String replyId) {
        // A negative ttl means the chat's default from Store. When the resulting ttl is 0 or less,
        // tl is passed as null, and so is once when it is false.
        if (ttl < 0) ttl = Store.ttl(chat);
        return CallActivity.J("t", "m", "id", UUID.randomUUID().toString(), "ts", System.currentTimeMillis(), "tl", ttl > 0 ? ttl : null,
                "once", once ? 1 : null, "reply", replyText, "rid", replyId);
    }

    /** The chat-list copy of a payload. My own timed messages expire from sending, the peer's from reading. */
    static JSONObject stored(JSONObject m, boolean out, String au) throws JSONException {
        JSONObject s = new JSONObject(m.toString());
        // Transport fields are stripped: type, group, attachment url and key, and any author
        // relayed on the wire; the author comes back only through the au parameter.
        s.remove("t"); s.remove("g"); s.remove("url"); s.remove("key"); s.remove("au");
        s.put("out", out);
        if (au != null) s.put("au", au);
        // For my own timed messages, ts 1,000,000 and tl 30 give xat = 1,000,000 + 30 × 1000 =
        // 1,030,000 ms; incoming copies get no xat here.
        if (out && s.optInt("tl") > 0) s.put("xat", s.optLong("ts") + s.optInt("tl") * 1000L);
        return s;
    }

    static JSONObject sendText(String chat, String text, int ttl, boolean once, String replyText, String replyId) {
        JSONObject m = msg(chat, ttl, once, replyText, replyId), s;
        // Returns null only when building the stored copy fails, and in that case nothing is
        // stored or sent.
        try { s = stored(m.put("text", text), true, null); } catch (JSONException e) { return null; }
        // My copy is stored before sending, so the chat shows it even if every send fails.
        Store.addMsg(chat, s);
        out(chat, m);
        return s;
    }

    static void sendEdit(String chat, String msgId, String text) {
        // The edit goes out only if Store accepted it locally.
        if (Store.editMsg(chat, msgId, text, null)) out(chat, CallActivity.J("t", "ed", "id", msgId, "text", text));
    }

    static void sendDelete(String chat, String msgId) {
        // Deleted locally first, and the deletion is sent whatever Store reported.
        Store.deleteMsg(chat, msgId, null);
        out(chat, CallActivity.J("t", "del", "id", msgId));
    }

    static void sendReaction(String chat, String msgId, String emoji) {
        Store.setReaction(chat, msgId, Store.id(), emoji);
        // A null emoji goes out as an empty string, which the receiving chat() passes unchanged to
        // setReaction.
        out(chat, CallActivity.J("t", "rx", "id", msgId, "e", emoji == null ? "" : emoji));
    }

    static void sendRead(String chat, List<String> ids) {
        JSONObject g = Store.group(chat);
        // Channels count views instead.
        if (Store.b("rr", true) && !ids.isEmpty() && (g == null || !g.optString("type").equals("c")))
            out(chat, CallActivity.J("t", "rd", "ids", new JSONArray(ids)));
    }

    static void sendBurn(String chat, String msgId) {
        // Burned locally with false; the receiving chat() calls Store.burn with true for the same
        // id.
        Store.burn(chat, msgId, false);
        out(chat, CallActivity.J("t", "burn", "id", msgId));
    }

    static void sendViews(String chat, List<String> ids) {
        // An empty list sends nothing.
        if (!ids.isEmpty()) out(chat, CallActivity.J("t", "vw", "ids", new JSONArray(ids)));
    }

    /** Media goes up encrypted as an attachment first; the message carries its url and key. */
    static void sendMedia(String chat, String kind, byte[] data, String fileName, int seconds, String caption,
                          int ttl, boolean once, String replyText, String replyId) throws Exception {
        // The message is built first because its id also names the local media file.
        JSONObject m = msg(chat, ttl, once, replyText, replyId).put("k", kind).put("fn", fileName)
                .put("sz", data.length).put("text", caption == null ? "" : caption);
        if (seconds > 0) m.put("sec", seconds);
        // The upload happens only when someone will receive the message, so saved messages stay
        // local with no url or key. A failed upload throws before anything is stored.
        if (!to(chat).isEmpty() && !attach(m, data)) throw new IOException("upload");
        Store.writeMedia(m.getString("id"), data);
        Store.addMsg(chat, stored(m, true, null));
        ping(chat);
        out(chat, m);
    }

    static boolean attach(JSONObject m, byte[] data) throws Exception {
        // Each attachment gets a fresh key, and url and key are added to the message only after an
        // upload succeeds.
        String key = Crypto.newKey(), url = upload(Crypto.encB(key, data));
        if (url != null) m.put("url", url).put("key", key);
        return url != null;
    }

    /** Races the upload on the three best servers; the first attachment url wins. */
    static String upload(byte[] blob) {
        List<String> s = servers();
        s.sort(new NetComparator(0));
        // At most the three servers first in NetComparator order are tried.
        if (s.size() > 3) s = s.subList(0, 3);
        LinkedBlockingQueue<String> q = new LinkedBlockingQueue<>();
        // Each upload goes to a new random topic.
        String topic = "mnm2-f-" + Crypto.hex(Crypto.rnd(8), 8);
        for (String b : s) new Thread(new NetArgsTask(blob, q, b + "/" + topic, 6)).start();
        try {
            // Takes one result per server started, waiting up to 120 s for each. An empty string
            // means that server failed, so the next result is awaited; silence for 120 s gives up.
            for (int i = 0; i < s.size(); i++) {
                String u = q.poll(120, TimeUnit.SECONDS);
                if (u == null) break;
                if (!u.isEmpty()) return u;
            }
        } catch (InterruptedException ignored) {}
        return null;
    }

    static void putOne(String url, byte[] blob, LinkedBlockingQueue<String> q) {
        String u = "";
        try {
            // The attachment url is read from the "attachment" object of the server's JSON reply
            // to the PUT.
            u = new JSONObject(new String(call(url, "PUT", blob, "blob.bin"), StandardCharsets.UTF_8))
                    .getJSONObject("attachment").getString("url");
        } catch (Exception ignored) {}
        // Always offers exactly one value, empty on any failure, which upload() relies on when it
        // counts results per server.
        q.offer(u);
    }

    /** Uploads data, if any, into the payload and sends it; chat "story" goes to every contact. */
    static void ship(byte[] data, String chat, String wire) {
        boolean ok = false;
        try {
            JSONObject m = new JSONObject(wire);
            // With null data nothing is uploaded; otherwise the payload is sent only after its
            // attachment uploads.
            if (data == null || attach(m, data)) {
                postAll(m.toString(), chat.equals("story") ? contactIds() : to(chat));
                ok = true;
            }
        } catch (Exception ignored) {}
        // Only story posts report back to the user.
        if (!chat.equals("story")) return;
        // A final copy of ok so the lambda can read it; Toast runs on the main looper.
        boolean posted = ok;
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(Store.ctx,
                posted ? R.string.story_posted : R.string.story_fail, Toast.LENGTH_SHORT).show());
    }

    static List<String> contactIds() { return keys(Store.contacts()); }

    /**
     * Keys in the JSON object's own iteration order.
     */
    static List<String> keys(JSONObject o) {
        List<String> out = new ArrayList<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) out.add(it.next());
        return out;
    }

    // ── groups ──────────────────────────────────────────────────────
    static void sendInvite(String gid) { OUT.execute(new NetStringTask(gid, 2)); }

    /**
     * Queuing on OUT keeps invites in order with the sends already posted.
     */
    static void sendInvite(String gid, List<String> ids) { OUT.execute(new NetListTask(gid, ids, 0)); }

    static void sendInvite(String gid, String id) { sendInvite(gid, Collections.singletonList(id)); }

    /**
     * Passes every listed member, me included; invite() skips me and banned ids.
     */
    static void inviteAll(String gid) {
        JSONObject g = Store.group(gid);
        if (g == null) return;
        List<String> ids = new ArrayList<>();
        JSONArray a = g.optJSONArray("members");
        for (int i = 0; a != null && i < a.length(); i++) ids.add(a.optString(i));
        invite(gid, ids);
    }

    /** The owner's group state, to each id. A channel lists only the owner, its admins and the recipient. */
    static void invite(String gid, List<String> ids) {
        try {
            JSONObject g = Store.group(gid);
            String me = Store.id();
            // Only the owner sends group state; on any other device this returns silently.
            if (g == null || !g.optString("owner").equals(me)) return;
            boolean chan = g.optString("type").equals("c");
            JSONArray admins = g.optJSONArray("admins");
            long avt = g.optLong("avt");
            File av = Store.avatarFile(gid);
            // The photo is uploaded once per change.
            if (avt > 0 && av.exists() && g.optLong("avs") != avt) {
                // The avatar file is read whole and encrypted with a fresh key before upload.
                String key = Crypto.newKey(), url = upload(Crypto.encB(key, readAll(av)));
                if (url != null) {
                    Store.setGroupField(gid, "avu", url);
                    Store.setGroupField(gid, "avk", key);
                    Store.setGroupField(gid, "avs", avt);
                    // Re-read so the new avu, avk and avs reach the invites below.
                    g = Store.group(gid);
                }
            }
            for (String to : ids) {
                if (to.equals(me) || Store.isBanned(gid, to)) continue;
                // My own entry is rebuilt for each recipient and always comes first.
                JSONArray mem = new JSONArray().put(new JSONObject().put("id", me).put("sp", Store.sp())
                        .put("dh", Crypto.b64(Store.dhPub())).put("dt", Store.dhTs()).put("n", Store.name()));
                JSONArray all = g.optJSONArray("members");
                for (int i = 0; all != null && i < all.length(); i++) {
                    String id = all.optString(i);
                    JSONObject c = Store.contacts().optJSONObject(id);
                    // Members without a contact record are left out because their keys are
                    // unknown; in a channel, subscribers other than the recipient are hidden too,
                    // and only admins are listed.
                    if (id.equals(me) || c == null || chan && !id.equals(to) && !has(admins, id)) continue;
                    mem.put(new JSONObject().put("id", id).put("sp", c.optString("sp")).put("dh", c.optString("dh"))
                            .put("dt", c.optLong("dt")).put("n", c.optString("pn")));
                }
                JSONObject inv = new JSONObject().put("t", "g_inv").put("gid", gid).put("owner", me)
                        .put("name", g.optString("name")).put("type", g.optString("type")).put("desc", g.optString("desc"))
                        .put("adm", has(admins, to)).put("pub", g.optBoolean("pub")).put("members", mem).put("avt", avt);
                // The photo url goes out only if it was uploaded for the current avt, so an
                // outdated upload is never offered as the current photo.
                if (g.has("avu") && g.optLong("avs") == avt) inv.put("avu", g.optString("avu")).put("avk", g.optString("avk"));
                post(to, inv);
            }
        } catch (Exception ignored) {}
    }

    static void banMember(String gid, String m) {
        Store.ban(gid, m);
        // The removed member is told first, so its copy of the group is deleted.
        post(m, CallActivity.J("t", "g_rm", "gid", gid));
        JSONObject g = Store.group(gid);
        // A regular group resends its state to the remaining members; a channel does not.
        if (g != null && g.optString("type").equals("g")) sendInvite(gid);
        // A public group's directory entry is republished, since its member count changed.
        if (Store.isPub(gid)) publishDir(gid, false);
    }

    static void joinPublic(JSONObject g) {
        String owner = g.optString("owner");
        // The owner's keys come from the directory entry, learned before the join request is
        // posted to that owner.
        Store.learn(owner, g.optString("sp"), g.optString("dh"), g.optLong("dt"), g.optString("n"));
        post(owner, CallActivity.J("t", "g_join", "gid", g.optString("gid")));
    }

    // ── profile, directories, stories ───────────────────────────────
    static void announce() { postAll(CallActivity.J("t", "prof", "bio", Store.bio()).toString(), contactIds()); }

    static void publishMe(boolean off) { new Thread(new NetFlagTask(Store.id(), off, 0)).start(); }

    static void publishDir(String gid, boolean off) { new Thread(new NetFlagTask(gid, off, 0)).start(); }

    /** Publishes (or withdraws) a signed directory entry: my id goes to the people directory, a gid I own to the group one. */
    static void publishNow(String id, boolean off) {
        try {
            // An id equal to mine goes to the people directory; any other id is treated as a group
            // id.
            boolean me = id.equals(Store.id());
            JSONObject e = new JSONObject().put("sp", Store.sp()).put("dh", Crypto.b64(Store.dhPub())).put("dt", Store.dhTs())
                    .put("n", Store.name()).put("ts", System.currentTimeMillis()).put("off", off ? 1 : 0);
            if (me) e.put("id", id).put("bio", Store.bio());
            else {
                e.put("gid", id).put("owner", Store.id());
                // A withdrawal needs nothing else: the group may already be gone locally.
                if (!off) {
                    JSONObject g = Store.group(id);
                    if (g == null || !g.optString("owner").equals(Store.id())) return;
                    JSONArray a = g.optJSONArray("members");
                    e.put("name", g.optString("name")).put("type", g.optString("type")).put("desc", g.optString("desc"))
                            .put("mc", a == null ? 0 : a.length());
                }
            }
            String b = e.toString();
            // The wrapper keeps the body as a string so the signature covers its exact bytes. The
            // prefix differs per directory, so a people entry cannot verify as a group entry.
            String w = new JSONObject().put("b", b).put("s", Crypto.b64(Crypto.sign(Store.signPriv(),
                    Crypto.u8((me ? "mnm-ppl|" : "mnm-dir|") + b)))).toString();
            // pplast is stamped only after a successful listing of me, not after a withdrawal or a
            // group entry.
            if (publish(me ? PPL : DIR, w) && me && !off) Store.p.edit().putLong("pplast", System.currentTimeMillis()).apply();
        } catch (Exception ignored) {}
    }

    static void peopleRefresh() {
        // A null result means no server answered, and the stored list is kept; the listener is
        // pinged either way.
        JSONObject p = entries(PPL, "mnm-ppl|", "id", "id");
        if (p != null) Store.putPeople(p);
        ping("ppl");
    }

    static void dirRefresh() {
        JSONObject d = entries(DIR, "mnm-dir|", "gid", "owner");
        if (d != null) Store.putDir(d);
        ping("dir");
    }

    /** The newest verified entry per key, withdrawn ones left out; null when no server answered. */
    static JSONObject entries(String topic, String ctx, String key, String who) {
        List<JSONObject> all = new ArrayList<>();
        boolean any = false;
        for (String s : servers()) {
            try {
                // Each server's whole history on the topic is read.
                for (JSONObject l : lines(s + "/" + topic + "/json?poll=1&since=all")) {
                    try {
                        JSONObject w = new JSONObject(l.optString("message"));
                        String b = w.getString("b");
                        JSONObject e = new JSONObject(b);
                        byte[] sp = Crypto.unb64(e.getString("sp"));
                        // An entry counts only if the field named by who equals the id derived
                        // from its signing key and the signature over prefix plus body checks out.
                        // A bad line is skipped without failing the server.
                        if (Crypto.idOf(sp).equals(e.optString(who))
                                && Crypto.verify(Crypto.pubFrom(sp), Crypto.u8(ctx + b), Crypto.unb64(w.getString("s")))) all.add(e);
                    } catch (Exception ignored) {}
                }
                // Set as soon as one server's poll returned, even if none of its lines were valid.
                any = true;
            } catch (Exception ignored) {}
        }
        if (!any) return null;
        // Oldest first, so a publisher's later entry replaces its earlier one; copies read from
        // several servers simply overwrite each other.
        all.sort((a, b) -> Long.compare(a.optLong("ts"), b.optLong("ts")));
        JSONObject out = new JSONObject();
        try {
            for (JSONObject e : all) {
                JSONObject cur = out.optJSONObject(e.optString(key));
                // Only the first publisher of a key may replace or withdraw it.
                if (cur == null || cur.optString(who).equals(e.optString(who))) out.put(e.optString(key), e);
            }
            // Withdrawals are removed last. For example, A lists g at ts 1, B lists g at ts 2
            // (ignored, as B is not the first publisher), and A withdraws at ts 3: the result has
            // no g at all.
            for (String k : keys(out)) if (out.getJSONObject(k).optInt("off") == 1) out.remove(k);
        } catch (JSONException ignored) {}
        return out;
    }

    static void postStory(String text, int bg, byte[] jpeg) {
        try {
            long now = System.currentTimeMillis();
            String id = UUID.randomUUID().toString();
            JSONObject s = new JSONObject().put("id", id).put("au", Store.id()).put("ts", now)
                    .put("exp", now + Store.STORY_LIFE).put("text", text == null ? "" : text);
            // Text stories carry a background colour; photo stories keep the jpeg locally under
            // the story id and are marked "img".
            if (jpeg == null) s.put("bg", bg);
            else { Store.writeMedia(id, jpeg); s.put("k", "img"); }
            Store.addStory(s);
            ping("story");
            // The author field is dropped from the wire copy; receivers set the author from the
            // sender's id in story().
            s.remove("au");
            s.put("t", "story");
            new Thread(new NetArgsTask(jpeg, "story", s.toString(), 5)).start();
        } catch (Exception ignored) {}
    }

    static void storySeen(String author, String storyId) { post(author, CallActivity.J("t", "st_seen", "id", storyId)); }

    static void deleteStory(String id) {
        Store.deleteStory(id, null);
        postAll(CallActivity.J("t", "st_del", "id", id).toString(), contactIds());
    }

    // ── receiving ───────────────────────────────────────────────────
    static void pollAll() {
        List<String> s = servers();
        List<Thread> ts = new ArrayList<>();
        // One thread per server polls in parallel, and each join waits at most 60 s.
        for (String b : s) {
            Thread t = new Thread(new NetStringTask(b, 3));
            t.start();
            ts.add(t);
        }
        for (Thread t : ts) try { t.join(60000); } catch (InterruptedException ignored) {}
        boolean any = false;
        // A server counts as reachable when it has no failure entry after this round.
        for (String b : s) if (!fails.containsKey(b)) any = true;
        connected = any;
        if (any) lost = 0;
        else if (!s.isEmpty() && ++lost >= 3 && !censored && Store.b("autotor", true) && !Store.b("tor", false) && online()) {
            censored = true;
            Tor.ensure(Store.ctx);
        }
    }

    /** My inbox on one server, from where the last poll stopped. */
    static void pollServer(String base) {
        // Each server keeps its own "since" cursor, stored under a key built from the server url's
        // hash; the first poll reads everything.
        String key = "since_" + Integer.toHexString(base.hashCode());
        try {
            for (JSONObject o : lines(base + "/" + inbox(Store.id()) + "/json?poll=1&since=" + Store.s(key, "all"))) {
                handle(o.optString("message"));
                // The cursor advances after each message is handled, so a poll that breaks midway
                // resumes after the last one handled.
                Store.ps(key, o.getString("id"));
            }
            health(base, true);
        } catch (Exception e) {
            health(base, false);
        }
    }

    /** The signed posts of the official channel. */
    static void official() {
        try {
            for (JSONObject o : lines(Official.url() + "/json?poll=1&since=" + Store.s("off_since", "all"))) {
                try {
                    JSONObject b = Official.unpack(o.optString("message"));
                    // When the packed body lacks id or ts, the relay's message id and its time in
                    // seconds × 1000 are used.
                    JSONObject s = new JSONObject().put("id", b.optString("id", o.optString("id")))
                            .put("ts", b.optLong("ts", o.optLong("time") * 1000)).put("text", b.optString("text"))
                            .put("out", Official.isOwner());
                    if (Store.addMsg(Official.ID, s)) {
                        if (!Official.isOwner()) notify(Official.ID, s);
                        ping(Official.ID);
                    }
                } catch (Exception ignored) {}
                // The cursor advances even past lines that fail to unpack, so they are never
                // retried.
                Store.ps("off_since", o.getString("id"));
            }
        } catch (Exception ignored) {}
    }

    static void handle(String envelope) {
        synchronized (IN) {
            try {
                // Repeats are caught by a hash of the raw envelope before any parsing or
                // decryption, so each copy from another server or the mesh costs only one hash.
                if (!seen.add(Crypto.hex(Crypto.sha256(Crypto.u8(envelope)), 16))) return;
                JSONObject e = new JSONObject(envelope);
                if (e.has("s")) {
                    // From another device of this account.
                    JSONObject j = new JSONObject(new String(Crypto.gcmDec(selfKey(), Crypto.unb64(e.getString("s")), null), StandardCharsets.UTF_8));
                    JSONObject m = j.getJSONObject("m");
                    // Only device-sync messages from my own id are acted on; anything else under
                    // the self key is dropped.
                    if (j.optString("f").equals(Store.id()) && m.optString("t").startsWith("ds_")) DevSec.onMessage(m);
                    return;
                }
                // h goes to NetCallbacks; once receive() returns, its first slot holds the inner
                // JSON read below.
                JSONObject[] h = new JSONObject[1];
                Sessions.Opened o = Sessions.get().receive(Crypto.unb64(e.getString("d")), new NetCallbacks(0, h));
                String from = o.peer;
                JSONObject j = h[0], m = j.getJSONObject("m");
                Store.learn(from, j.getString("sp"), j.optString("dh"), j.optLong("dt"), j.optString("n"));
                Store.markV3(from);
                // The last-seen time is capped at now, so a sender whose clock runs ahead cannot
                // push it into the future.
                Store.seen(from, Math.min(m.optLong("ts"), System.currentTimeMillis()), j.optInt("ls") == 1);
                dispatch(from, m);
            } catch (Exception ignored) {}
        }
    }

    /** Sessions' author check: the sender's id must be its signing key's, and a new session must start from its signed DH key. */
    static String auth(JSONObject[] holder, byte[] plain, Sessions.Opened o)
            throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException, JSONException {
        JSONObject j = new JSONObject(new String(plain, StandardCharsets.UTF_8));
        String from = j.getString("f"), sp = j.getString("sp"), dh = j.optString("dh");
        // The claimed id must be the one derived from the included signing key.
        if (!Crypto.idOf(Crypto.unb64(sp)).equals(from)) throw new SecurityException("id");
        JSONObject c = Store.contacts().optJSONObject(from);
        // A known contact must still present the signing key already stored for it.
        if (c != null && !c.optString("sp").equals(sp)) throw new SecurityException("sp");
        // A fresh session must also start from a DH key the sender signed, or from the one stored
        // for that sender.
        if (o.fresh) {
            boolean signed = Arrays.equals(o.initDh, Crypto.unb64(dh)) && Crypto.verify(Crypto.pubFrom(Crypto.unb64(sp)),
                    dhCtx(from, dh, j.optLong("dt")), Crypto.unb64(j.optString("ds")));
            // A sender that rotated may still start from the key I know.
            if (!signed && !Arrays.equals(o.initDh, Store.dhOf(from))) throw new SecurityException("dh");
        }
        // The parsed plaintext is passed back through holder so handle() need not parse it twice.
        holder[0] = j;
        return from;
    }

    /**
     * Routes by type: "c_" goes to calls and "g_" to groups, "pulse" is ignored, and any other
     * type, unknown ones included, goes to chat(), which drops what it does not recognise.
     */
    static void dispatch(String from, JSONObject m) throws Exception {
        String t = m.optString("t");
        if (t.startsWith("c_")) CallManager.onSignal(from, m);
        else if (t.startsWith("g_")) group(from, m);
        else if (t.equals("prof")) { Store.setPeerBio(from, m.optString("bio")); ping(from); }
        else if (t.equals("story")) story(from, m);
        else if (t.equals("st_seen")) { if (Store.storyView(m.optString("id"), from)) ping("story"); }
        else if (t.equals("st_del")) { if (Store.deleteStory(m.optString("id"), from)) ping("story"); }
        else if (!t.equals("pulse")) chat(from, m);
    }

    static void story(String from, JSONObject m) throws Exception {
        // Expired stories are dropped on arrival.
        if (m.optLong("exp") <= System.currentTimeMillis()) return;
        String id = m.getString("id");
        JSONObject s = new JSONObject().put("id", id).put("au", from).put("ts", m.optLong("ts"))
                .put("exp", m.getLong("exp")).put("text", m.optString("text"));
        if (m.has("bg")) s.put("bg", m.optInt("bg"));
        if (m.has("url")) s.put("k", "img");
        // If Store does not add the story, nothing is downloaded or pinged.
        if (!Store.addStory(s)) return;
        if (m.has("url")) fetchLater(m, "story", id, "");
        ping("story");
    }

    /** Group requests reach the owner; invites and removals come from it. */
    static void group(String from, JSONObject m) throws Exception {
        String t = m.getString("t"), gid = m.optString("gid"), me = Store.id();
        if (t.equals("g_inv")) {
            JSONObject had = Store.group(gid);
            // applyInvite decides whether the invite is taken; a null result ends here.
            if (Store.applyInvite(m, from) == null) return;
            // The photo is fetched only when the invite's avt is newer than the one held. The
            // empty media id tells fetch() that this is a group photo, and the stamp travels along
            // as avt.
            if (m.optLong("avt") > (had == null ? 0 : had.optLong("avt")) && m.has("avu"))
                fetchLater(new JSONObject().put("url", m.getString("avu")).put("key", m.getString("avk")), gid, "", String.valueOf(m.optLong("avt")));
            ping(gid);
            return;
        }
        JSONObject g = Store.group(gid);
        if (g == null) return;
        String owner = g.optString("owner");
        boolean chan = g.optString("type").equals("c");
        JSONArray members = g.optJSONArray("members"), admins = g.optJSONArray("admins");
        // A removal counts only when it comes from the owner.
        if (t.equals("g_rm") && from.equals(owner)) { Store.deleteChat(gid); ping(gid); return; }
        // Everything below runs only on the owner's device.
        if (!owner.equals(me)) return;
        if (t.equals("g_join")) {
            // Public groups take anyone; private ones need the link's token.
            if (Store.isBanned(gid, from) || !g.optBoolean("pub") && !m.optString("tok").equals(Store.tok(gid))) return;
            // A regular group is capped at 7 members, though an existing member may rejoin;
            // channels have no cap. With 7 members listed, a new id is turned away.
            if (!chan && !has(members, from) && members != null && members.length() >= 7) return;
            Store.addToArr(gid, "members", from);
            // A channel sends state only to the newcomer; a group resends it to everyone.
            if (chan) sendInvite(gid, from); else sendInvite(gid);
        } else if (t.equals("g_leave")) {
            Store.removeMember(gid, from);
            if (!chan) sendInvite(gid);
        } else if (t.equals("g_edit") && has(admins, from)) {
            // Admins may rename; only a channel takes the description, and an empty one is stored
            // too.
            if (!m.optString("name").isEmpty()) Store.setGroupField(gid, "name", m.optString("name"));
            if (chan) Store.setGroupField(gid, "desc", m.optString("desc"));
            sendInvite(gid);
        } else if (t.equals("g_ban") && has(admins, from)) {
            String who = m.optString("who");
            // Neither the owner nor an admin can be banned this way.
            if (!who.equals(owner) && !has(admins, who)) banMember(gid, who);
            ping(gid);
            return;
        } else return;
        // Public groups republish their directory entry after a change.
        if (g.optBoolean("pub")) publishDir(gid, false);
        ping(gid);
    }

    /** Chat payloads: messages, edits, deletions, reactions, receipts, burns and views. */
    static void chat(String from, JSONObject m) throws Exception {
        String t = m.optString("t"), gid = m.optString("g"), chat = gid.isEmpty() ? from : gid, au = null;
        if (!gid.isEmpty()) {
            JSONObject g = Store.group(gid);
            // A group payload from someone not listed as a member is dropped.
            if (g == null || !has(g.optJSONArray("members"), from)) return;
            String owner = g.optString("owner");
            boolean post = t.equals("m") || t.equals("ed") || t.equals("del");
            au = from;
            if (g.optString("type").equals("c")) {
                // From the owner, au names the admin whose post is being relayed, defaulting to
                // the owner.
                if (from.equals(owner)) au = m.optString("au", from);
                // Subscribers hear only the owner, who passes its admins' posts on.
                else if (!owner.equals(Store.id()) || post && !has(g.optJSONArray("admins"), from)) return;
                else if (post) {
                    List<String> to = to(gid);
                    to.remove(from);
                    // The owner passes an admin's post on to everyone else, tagged with its
                    // author.
                    postAll(new JSONObject(m.toString()).put("au", from).toString(), to);
                }
            }
        }
        String id = m.optString("id"), who = au == null ? from : au;
        if (t.equals("m")) {
            JSONObject s = stored(m, false, au);
            // If Store does not add the message, nothing is fetched or notified.
            if (!Store.addMsg(chat, s)) return;
            if (m.has("url")) fetchLater(m, chat, id, "");
            notify(chat, s);
        } else if (t.equals("ed")) Store.editMsg(chat, id, m.optString("text"), who);
        else if (t.equals("del")) Store.deleteMsg(chat, id, who);
        else if (t.equals("rx")) Store.setReaction(chat, id, from, m.optString("e"));
        else if (t.equals("burn")) Store.burn(chat, id, true);
        else if (t.equals("rd") || t.equals("vw")) {
            List<String> ids = new ArrayList<>();
            JSONArray a = m.optJSONArray("ids");
            for (int i = 0; a != null && i < a.length(); i++) ids.add(a.optString(i));
            // Views are recorded per viewer; read receipts mark each listed message read.
            if (t.equals("vw")) Store.addViews(chat, ids, from);
            else for (String r : ids) Store.markRead(chat, r);
        } else return;
        // Unknown types returned above, so only handled changes ping.
        ping(chat);
    }

    static void notify(String chat, JSONObject s) {
        // Both the notif setting (default true) and the chat's mute state are checked.
        if (Store.b("notif", true) && !Store.isMuted(chat))
            NetService.notify(Store.ctx, Store.display(Store.ctx, chat), Store.label(s), chat);
    }

    static void fetchLater(JSONObject m, String chat, String id, String avt) {
        String url = m.optString("url");
        // Records what the url belongs to: chat, media id (empty for a group photo) and avt stamp.
        dl.put(url, new String[]{chat, id, avt});
        new Thread(new NetBytesTask(url, m.optInt("sz"), Crypto.unb64(m.optString("key")))).start();
    }

    /** Downloads and decrypts an attachment into a message's media, a story's photo or a group photo. */
    static void fetch(String url, int size, byte[] key) {
        // Removing the entry first means each registration is downloaded at most once.
        String[] w = dl.remove(url);
        if (w == null) return;
        try {
            byte[] d = Crypto.gcmDec(key, call(url, "GET", null, null), null);
            // An empty media id marks a group photo, which is written to the group's avatar file
            // with avt set from the stored stamp. Media whose decrypted size differs from sz is
            // discarded without a ping.
            if (w[1].isEmpty()) {
                try (OutputStream o = new FileOutputStream(Store.avatarFile(w[0]))) { o.write(d); }
                Store.setGroupField(w[0], "avt", Long.parseLong(w[2]));
            } else if (d.length == size) Store.writeMedia(w[1], d);
            else return;
            ping(w[0]);
        } catch (Exception ignored) {}
    }

    static void ping(String id) {
        Listener l = listener;
        if (l != null) try { l.changed(id); } catch (Exception ignored) {}
    }

    // ── http ────────────────────────────────────────────────────────
    /** Through Tor's SOCKS port when Tor is on or the host is an onion, directly otherwise. */
    static HttpURLConnection open(String url) throws IOException {
        // Tor is used for onion hosts, for the manual tor setting, or when auto-Tor is on.
        boolean onion = isOnion(url), tor = onion || Store.b("tor", false) || autoTorOn();
        // A null from Tor.socks() means no proxy is available yet.
        InetSocketAddress s = tor ? Tor.socks() : null;
        Proxy px = Proxy.NO_PROXY;
        if (s != null) px = new Proxy(Proxy.Type.SOCKS, s);
        // Directly only when allowed and Tor is stuck, and never to an onion.
        else if (tor && (onion || !Tor.stuck() || !Store.b("tor_fallback", false))) throw new IOException("tor");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(px);
        // Over Tor the timeouts are doubled: 30 s to connect and 60 s to read, against 15 s and 30
        // s directly.
        c.setConnectTimeout(s == null ? 15000 : 30000);
        c.setReadTimeout(s == null ? 30000 : 60000);
        return c;
    }

    static byte[] call(String url, String method, byte[] body, String fileName) throws IOException {
        HttpURLConnection c = open(url);
        try {
            c.setRequestMethod(method);
            // Only uploads pass a filename, sent as the Filename header.
            if (fileName != null) c.setRequestProperty("Filename", fileName);
            if (body != null) {
                c.setDoOutput(true);
                // Fixed-length mode streams the body with its length set instead of buffering it.
                c.setFixedLengthStreamingMode(body.length);
                try (OutputStream o = c.getOutputStream()) { o.write(body); }
            }
            // Any status outside 2xx throws, which callers count as a server failure.
            if (c.getResponseCode() / 100 != 2) throw new IOException("http " + c.getResponseCode());
            try (InputStream in = c.getInputStream()) { return read(in); }
        } finally {
            // Runs even when the request throws.
            c.disconnect();
        }
    }

    /** The message events of an ntfy json poll. */
    static List<JSONObject> lines(String url) throws IOException, JSONException {
        List<JSONObject> out = new ArrayList<>();
        // The reply holds one JSON object per line; blank lines and events other than "message"
        // are skipped, and one malformed line fails the whole poll.
        for (String l : new String(call(url, "GET", null, null), StandardCharsets.UTF_8).split("\n")) {
            if (l.trim().isEmpty()) continue;
            JSONObject o = new JSONObject(l);
            if (o.optString("event").equals("message")) out.add(o);
        }
        return out;
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = new byte[65536];
        // Reads until end of stream in 64 KiB chunks.
        for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
        return o.toByteArray();
    }

    static byte[] readAll(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) { return read(in); }
    }

    // ── settings ────────────────────────────────────────────────────
    static List<String> servers() {
        List<String> out = new ArrayList<>();
        for (String s : Store.s("server", DEF).split(",")) {
            s = s.trim();
            while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
            // For example, the entries " a/ , b , a" give [a, b].
            if (!s.isEmpty() && !out.contains(s)) out.add(s);
        }
        return out;
    }

    static boolean isOnion(String url) {
        // A url that cannot be parsed counts as not onion.
        try { return new URL(url).getHost().toLowerCase(Locale.ROOT).endsWith(".onion"); } catch (Exception e) { return false; }
    }

    static boolean hasOnion() {
        for (String s : servers()) if (isOnion(s)) return true;
        return false;
    }

    /**
     * Auto-Tor applies only while censored is set and the autotor setting stays on.
     */
    static boolean autoTorOn() { return censored && Store.b("autotor", true); }

    static boolean online() {
        try {
            // No active network, or any error while checking, counts as offline.
            return ((ConnectivityManager) Store.ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetwork() != null;
        } catch (Exception e) { return false; }
    }

    static boolean worldCalls() { return Store.b("wcalls", false); }

    static boolean relayOnly() { return Store.b("wrelay", false); }

    /** "stun:host:port" or "turn:host:port user pass", one a line. */
    static List<PeerConnection.IceServer> iceServers() {
        List<PeerConnection.IceServer> out = new ArrayList<>();
        for (String line : Store.s("wice", "").split("\n")) {
            String[] p = line.trim().split("\\s+");
            // Lines not starting with stun:, turn: or turns:, blank ones included, are skipped.
            if (!p[0].matches("(stun|turns?):.+")) continue;
            PeerConnection.IceServer.Builder b = PeerConnection.IceServer.builder(p[0]);
            // Username and password are set only when a line has at least three fields.
            if (p.length >= 3) b.setUsername(p[1]).setPassword(p[2]);
            out.add(b.createIceServer());
        }
        return out;
    }

    /** Without world calls only host candidates on a private network are exchanged. */
    static boolean lanCandidate(String c) {
        // With world calls on, every candidate passes.
        if (worldCalls()) return true;
        if (c == null) return false;
        // In a candidate line, field 4 is the address and fields 6 and 7 must read "typ host"; a
        // leading "a=" is stripped first.
        String[] f = c.trim().replaceFirst("^a=", "").split("\\s+");
        return f.length >= 8 && f[6].equals("typ") && f[7].equals("host") && lanHost(f[4]);
    }

    /** A literal private, link-local or unique-local address (no name lookups). */
    static boolean lanHost(String h) {
        if (h == null) return false;
        // Brackets, any zone suffix after '%' and an IPv4-mapped prefix are removed, so mapped and
        // scoped forms are judged by the bare address.
        h = h.toLowerCase(Locale.ROOT).replace("[", "").replace("]", "");
        if (h.indexOf('%') >= 0) h = h.substring(0, h.indexOf('%'));
        if (h.startsWith("::ffff:")) h = h.substring(7);
        try {
            if (h.contains(":")) {
                String f = h.substring(0, h.indexOf(':'));
                // Only the first IPv6 group is checked, against fe80::/10 (link-local) and
                // fc00::/7 (unique-local); a leading "::" gives 0 and fails.
                int v = f.isEmpty() ? 0 : Integer.parseInt(f, 16);
                return (v & 0xffc0) == 0xfe80 || (v & 0xfe00) == 0xfc00;
            }
            String[] p = h.split("\\.");
            if (p.length != 4) return false;
            int[] n = new int[4];
            // Each of the four parts must be a number from 0 to 255; anything else fails.
            for (int i = 0; i < 4; i++) if ((n[i] = Integer.parseInt(p[i])) < 0 || n[i] > 255) return false;
            // Accepts 10.x, 172.16 to 172.31, 192.168.x and link-local 169.254.x.
            return n[0] == 10 || n[0] == 172 && n[1] >= 16 && n[1] < 32 || n[0] == 192 && n[1] == 168 || n[0] == 169 && n[1] == 254;
        } catch (NumberFormatException e) { return false; }
    }

    /** A call can connect: world calls are on, or this device is on a private network. */
    static boolean callsOk() {
        if (worldCalls()) return true;
        try {
            // Any interface that is up, not loopback, and holds a private or link-local address is
            // enough; an error while listing interfaces gives false.
            for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces()))
                if (n.isUp() && !n.isLoopback())
                    for (InetAddress a : Collections.list(n.getInetAddresses())) if (lanHost(a.getHostAddress())) return true;
        } catch (Exception ignored) {}
        return false;
    }

    static boolean has(JSONArray a, String v) {
        // A null array contains nothing.
        for (int i = 0; a != null && i < a.length(); i++) if (a.optString(i).equals(v)) return true;
        return false;
    }
}
