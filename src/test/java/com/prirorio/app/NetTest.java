/*
 * Robolectric tests of Net between two identities from Devices, each with its own Store and both
 * on one relay. setUp makes bob first and keeps his link, then makes alice, who learns and pairs
 * bob from the link fields; alice is current when each test begins. A test sends as one identity,
 * calls drain(), switches with use(), and then polls or hands an envelope to Net.handle as the
 * other, checking the result in Store. The first group covers delivery of texts, invites,
 * directory and profile listings and the outbox; the second covers input Net must drop.
 */
package com.prirorio.app;

import static com.prirorio.app.Devices.drain;
import static com.prirorio.app.Devices.use;
import static org.junit.Assert.*;

import android.content.SharedPreferences;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import relay.RelayServer;

/**
 * Two app identities (each its own Store) talk through the relay stand-in (see Devices). A test
 * switches identity with use() only after the sender thread is idle.
 */
@RunWith(RobolectricTestRunner.class)
public class NetTest {
    Devices dev;
    SharedPreferences alice, bob;
    String aliceId, bobId;

    @Before
    public void setUp() throws Exception {
        dev = new Devices();
        bob = dev.device("bob");
        bobId = Store.id();
        // Read while bob is current, before alice's device replaces him.
        String bobLink = Store.myLink(bobId);
        alice = dev.device("alice");
        aliceId = Store.id();
        // Alice scanned Bob's code; Bob learns Alice from her first message.
        String[] k = bobLink.split(":");
        Store.learn(bobId, k[1], k[2], Long.parseLong(k[3]), "Bob");
        Store.pair(bobId);
    }

    @After
    public void tearDown() {
        dev.stop();
        // Later tests start from an uninitialised Store.
        Store.p = null;
        // Session state is static, so it is cleared to keep one test's sessions out of the next.
        Sessions.forgetAll();
    }

    /**
     * Polls the topic with since=all up to 100 times at 50 ms, about 5 s, and returns quietly on
     * timeout, leaving the later assertions to fail.
     */
    static void awaitOn(String server, String topic, int n) throws Exception {
        for (int i = 0; i < 100 && Net.lines(server + "/" + topic + "/json?poll=1&since=all").size() < n; i++) Thread.sleep(50);
    }

    /**
     * Throws on an empty array, which fails the test rather than yielding null.
     */
    static JSONObject last(JSONArray a) throws Exception { return a.getJSONObject(a.length() - 1); }

    static JSONObject text(String id, String s) throws Exception {
        return new JSONObject().put("t", "m").put("id", id).put("ts", System.currentTimeMillis()).put("text", s);
    }

    // ── what Net must do ────────────────────────────────────────────

    @Test
    public void textReachesPeerAndReplyComesBack() throws Exception {
        Net.sendText(bobId, "hi Bob", -1, false, null, null);
        // drain() lets the sender thread finish before use() switches identity, as the class
        // comment requires.
        drain();
        use(bob);
        Net.pollAll();
        JSONObject got = last(Store.msgs(aliceId));
        assertEquals("hi Bob", got.getString("text"));
        // out is false for a received message.
        assertFalse(got.getBoolean("out"));
        // The reply passes bob's copy of the message id, which must come back to alice as rid.
        Net.sendText(aliceId, "hi Alice", -1, false, "hi Bob", got.getString("id"));
        drain();
        use(alice);
        Net.pollAll();
        JSONArray chat = Store.msgs(bobId);
        // Two entries: alice's own sent text and bob's reply.
        assertEquals(2, chat.length());
        assertEquals("hi Alice", chat.getJSONObject(1).getString("text"));
        assertEquals(got.getString("id"), chat.getJSONObject(1).getString("rid"));
    }

    @Test
    public void groupInviteReachesMember() throws Exception {
        Store.putGroup("g01", new JSONObject().put("name", "Team").put("type", "g").put("owner", aliceId)
                .put("members", new JSONArray().put(aliceId).put(bobId)));
        Net.sendInvite("g01");
        drain();
        use(bob);
        Net.pollAll();
        JSONObject g = Store.group("g01");
        assertEquals("Team", g.getString("name"));
        assertEquals(aliceId, g.getString("owner"));
        assertTrue(Net.has(g.getJSONArray("members"), bobId));
    }

    @Test
    public void publishedGroupAndProfileAreListed() throws Exception {
        // With find mode all, publishMe lists alice in the people topic that peopleRefresh reads.
        Store.ps("find", "all");
        Store.setBio("likes relays");
        Store.putGroup("g02", new JSONObject().put("name", "Open").put("type", "c").put("owner", aliceId)
                .put("members", new JSONArray().put(aliceId)).put("pub", true));
        Net.publishMe(false);
        Net.publishDir("g02", false);
        // Waits until both posts are on the relay before bob reads them.
        awaitOn(dev.relay.url(), Net.PPL, 1);
        awaitOn(dev.relay.url(), Net.DIR, 1);
        use(bob);
        Net.dirRefresh();
        Net.peopleRefresh();
        assertEquals("Open", Store.dir().getJSONObject("g02").getString("name"));
        assertEquals(aliceId, Store.dir().getJSONObject("g02").getString("owner"));
        assertEquals("likes relays", Store.people().getJSONObject(aliceId).getString("bio"));
    }

    @Test
    public void outboxWaitsUntilAServerAnswers() throws Exception {
        // No server answers here, so the message must stay in the outbox.
        Store.ps("server", "http://127.0.0.1:1");
        Net.sendText(bobId, "later", -1, false, null, null);
        drain();
        assertEquals(1, Store.outbox().length());
        Store.ps("server", dev.relay.url());
        Net.flush();
        assertEquals(0, Store.outbox().length());
        use(bob);
        Net.pollAll();
        assertEquals("later", last(Store.msgs(aliceId)).getString("text"));
    }

    // ── what Net rejects ────────────────────────────────────────────

    @Test
    public void duplicateFromTwoServersIsStoredOnce() throws Exception {
        // Port 0 lets the relay pick a free port.
        RelayServer second = RelayServer.start(0);
        try {
            // Both relays as one comma-separated server list, so the message is posted to each.
            String both = dev.relay.url() + ", " + second.url();
            Store.ps("server", both);
            Net.sendText(bobId, "once", -1, false, null, null);
            drain();
            awaitOn(second.url(), Net.inbox(bobId), 1);
            use(bob);
            Store.ps("server", both);
            List<String> heard = Collections.synchronizedList(new ArrayList<>());
            // The listener records each chat id Net notifies; a single entry shows the second copy
            // raised no notification.
            Net.listener = heard::add;
            Net.pollAll();
            assertEquals(1, Store.msgs(aliceId).length());
            assertEquals(Collections.singletonList(aliceId), heard);
        } finally {
            second.stop();
        }
    }

    @Test
    public void badSignaturesAreRejected() throws Exception {
        // A directory entry in Alice's name signed by someone else.
        KeyPair other = Crypto.genEc();
        // The entry names alice as owner and carries her sp value, but it is signed with a fresh
        // key that is not hers.
        String b = new JSONObject().put("gid", "g03").put("name", "Fake").put("owner", aliceId).put("sp", Store.sp())
                .put("ts", System.currentTimeMillis()).put("off", 0).toString();
        String w = new JSONObject().put("b", b).put("s", Crypto.b64(Crypto.sign(other.getPrivate(), Crypto.u8("mnm-dir|" + b)))).toString();
        Net.call(dev.relay.url() + "/" + Net.DIR, "POST", Crypto.u8(w), null);
        // An official post with a bad signature.
        String o = new JSONObject().put("b", text("o1", "fake news").toString()).put("s", Crypto.b64(new byte[70])).toString();
        Net.call(dev.relay.url() + "/" + Official.TOPIC, "POST", Crypto.u8(o), null);
        // A first message whose DH key is not signed by its sender.
        JSONObject j = Net.wrap(text("x1", "trust me")).put("ds", Crypto.b64(new byte[70]));
        // Encrypted with the real session to bob, so only the ds field is wrong.
        String env = new JSONObject().put("v", 3).put("d", Crypto.b64(Sessions.get().encrypt(bobId, Crypto.u8(j.toString())))).toString();
        use(bob);
        Net.dirRefresh();
        Net.official();
        Net.handle(env);
        assertFalse(Store.dir().has("g03"));
        assertEquals(0, Store.msgs(Official.ID).length());
        assertEquals(0, Store.msgs(aliceId).length());
        // Nothing from the forged first message may make alice a contact.
        assertFalse(Store.contacts().has(aliceId));
    }

    @Test
    public void staleCallSignalIsDropped() throws Exception {
        use(bob);
        // Bob's call mode is set before the offers arrive; the fresh offer below must still reach
        // CallManager's recorded fields.
        Store.ps("callm", "nobody");
        use(alice);
        // Two minutes old.
        long old = System.currentTimeMillis() - 120_000;
        Net.post(bobId, new JSONObject().put("t", "c_offer").put("sdp", "v=0").put("vid", 0).put("ts", old));
        drain();
        use(bob);
        Net.pollAll();
        drain();
        assertNotEquals(old, CallManager.lastOffer);
        // A fresh offer, large enough to go in parts, is put together and reaches the call code.
        use(alice);
        // Hex of 2000 random bytes makes the offer large enough to be split and rebuilt.
        Net.post(bobId, new JSONObject().put("t", "c_offer").put("sdp", Crypto.hex(Crypto.rnd(2000), 2000)).put("vid", 0));
        drain();
        use(bob);
        Net.pollAll();
        drain();
        // The recorded offer time must be under a minute old, so it came from this fresh offer.
        assertTrue(System.currentTimeMillis() - CallManager.lastOffer < 60_000);
        assertEquals(aliceId, CallManager.lastOfferFrom);
    }

    @Test
    public void unknownSendersAreIgnored() throws Exception {
        // Alice claims a group message in a group she is not in.
        use(bob);
        Store.putGroup("g04", new JSONObject().put("name", "Closed").put("type", "g").put("owner", bobId)
                .put("members", new JSONArray().put(bobId)));
        use(alice);
        Net.post(bobId, text("x2", "let me in").put("g", "g04"));
        drain();
        // A message that names Bob's own id as its sender.
        JSONObject j = Net.wrap(text("x3", "it is me")).put("f", bobId);
        String env = new JSONObject().put("v", 3).put("d", Crypto.b64(Sessions.get().encrypt(bobId, Crypto.u8(j.toString())))).toString();
        use(bob);
        Net.pollAll();
        Net.handle(env);
        assertEquals(0, Store.msgs("g04").length());
        assertEquals(0, Store.msgs(aliceId).length());
        assertEquals(0, Store.msgs(bobId).length());
    }
}
