/*
 * Runs the app's background jobs under Robolectric with two paired devices from the Devices
 * harness in one process, switching which one Store acts for with Devices.use. MeshAdapter is
 * installed as the BluetoothAdapter shadow so the test can reach the RFCOMM server socket Mesh
 * listens on and connect fake phones to it. Every stream and socket the test opens goes into pipes
 * so tearDown can close it. tearDown also resets the static state of Mesh, CallManager, Ringer and
 * Lock and drops Store.p, since these statics would otherwise carry one test's links, pending
 * calls or lock state into the next.
 */
package com.prirorio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** Jobs with no screen of their own: the background service, notifications, incoming calls, the mesh, auto-lock. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemJobsTest.MeshAdapter.class)
public class SystemJobsTest {
    // An audio offer as the WebRTC stand-in reads it.
    static final String OFFER = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
            + "a=mid:0\r\na=sendrecv\r\na=ice-ufrag:abcd\r\na=ice-pwd:abcdefghijklmnopqrstuv\r\n"
            + "a=fingerprint:sha-256 AB:CD\r\na=rtpmap:111 opus/48000/2\r\n";
    /**
     * dev is the harness; alice and bob are each device's preferences, and aliceId and bobId are
     * what Store.id() returned while that device had just been set up.
     */
    Devices dev;
    SharedPreferences alice, bob;
    String aliceId, bobId;
    final List<Closeable> pipes = new ArrayList<>();
    /**
     * A counter subtracted from the current time in offer(), so two offers made in the same
     * millisecond still get different timestamps.
     */
    static long seq;

    /** Robolectric's adapter, keeping the RFCOMM server socket Mesh listens on, so a device can connect to it. */
    @Implements(BluetoothAdapter.class)
    public static class MeshAdapter extends ShadowBluetoothAdapter {
        /**
         * The test thread polls this field while another thread may set it; volatile makes that
         * write visible to the poll.
         */
        static volatile BluetoothServerSocket server;
        @Implementation @Override
        protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid) {
            // Each new server socket is recorded, so the field changes whenever the listener
            // reopens; the accept-failure test waits for exactly that change.
            return server = super.listenUsingInsecureRfcommWithServiceRecord(name, uuid);
        }
    }

    @Before
    public void setUp() throws Exception {
        dev = new Devices();
        bob = dev.device("bob");
        bobId = Store.id();
        alice = dev.device("alice");
        // Each id is read right after its device() call; alice is set up last.
        aliceId = Store.id();
        Devices.pair(alice, bob);
    }

    @After
    public void tearDown() throws Exception {
        for (Closeable c : pipes) c.close();
        // The mesh tests set this static to true; resetting it starts later tests with the mesh
        // off.
        Mesh.enabled = false;
        Mesh.conns.clear(); Mesh.active.clear(); Mesh.seen.clear();
        MeshAdapter.server = null;
        // The missed-call runnable is posted on CallManager.H; removing it keeps a ring from one
        // test from logging a missed call in a later one.
        CallManager.H.removeCallbacks(CallManager.missed);
        synchronized (CallManager.class) { CallManager.pending.clear(); }
        CallManager.cur = null;
        Ringer.stop();
        Lock.locked = false; Lock.showing = false;
        dev.stop();
        Store.p = null;
    }

    // Jobs: A2
    @Test
    public void netServiceStaysInTheForegroundAndSendsTheQueueWhenTheNetworkReturns() throws Exception {
        // Offline: the message waits in the outbox.
        Store.ps("server", "http://127.0.0.1:1");
        Net.sendText(bobId, "queued", -1, false, null, null);
        Devices.until(() -> Store.outbox().length() == 1);
        Store.ps("server", dev.relay.url());
        // netReg is static, so it is reset before this service is created; the test then expects
        // exactly one registered network callback.
        NetService.netReg = false;
        NetService s = Robolectric.buildService(NetService.class).create().get();
        // START_STICKY asks the system to recreate the service if it is killed.
        assertEquals(Service.START_STICKY, s.onStartCommand(new Intent(dev.app, NetService.class), 0, 1));
        assertEquals(1, shadowOf(s).getLastForegroundNotificationId());
        assertEquals(NetService.CHANNEL_BG, shadowOf(s).getLastForegroundNotification().getChannelId());
        ConnectivityManager cm = dev.app.getSystemService(ConnectivityManager.class);
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        // Calling onAvailable by hand plays the network coming back; the server setting already
        // points at the relay, so the queued message is delivered and the outbox empties.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(cm.getActiveNetwork());
        Devices.until(() -> dev.count(bobId) == 1 && Store.outbox().length() == 0);
    }

    // Jobs: A3
    @Test
    public void newMessageIsNotifiedAndTheTapOpensItsChat() throws Exception {
        Store.setName("Alice");
        dev.sent(bobId, () -> Net.sendText(bobId, "are you there?", -1, false, null, null));
        // Message notifications are looked up under the sender's id hash code.
        Devices.receive(bob, () -> shown(aliceId.hashCode()) != null);
        Notification n = shown(aliceId.hashCode());
        assertEquals(NetService.CHANNEL_MSG, n.getChannelId());
        assertEquals("Alice", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("are you there?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the contentIntent and settling plays the user's tap; the activity it starts is
        // checked next.
        n.contentIntent.send();
        Devices.settle();
        Intent open = shadowOf(dev.app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(aliceId, open.getStringExtra("id"));
    }

    // Jobs: A4
    @Test
    public void incomingCallRingsAndIsMissedAfter47Seconds() throws Exception {
        dev.sent(bobId, () -> Net.post(bobId, CallActivity.J("t", "c_offer", "sdp", OFFER, "vid", 0)));
        Devices.use(bob);
        Store.pb("wcalls", true);   // calls may cross the internet, whatever this machine's network
        Devices.receive(bob, () -> shown(42) != null);
        Notification n = shown(42);
        assertEquals(NetService.CHANNEL_CALL2, n.getChannelId());
        // The full-screen intent carries the caller as "peer" and "in" true, the same extras the
        // call screen is built from in the ongoing-call test.
        Intent full = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(CallActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(aliceId, full.getStringExtra("peer"));
        assertTrue(full.getBooleanExtra("in", false));
        // The call screen is also started directly, not only through the full-screen intent.
        assertEquals(CallActivity.class.getName(), shadowOf(dev.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ringing());
        // Nobody answers: the ring stops, the chat logs a missed call and the caller is told.
        dev.sent(aliceId, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(47)));
        assertNull(shown(42));
        assertFalse(ringing());
        assertEquals("missed", last(Store.msgs(aliceId)).getString("text"));
    }

    // Jobs: A5
    @Test
    public void declineOnTheCallNotificationStopsRingingAndTellsTheCaller() throws Exception {
        ring();
        PendingIntent decline = shown(42).extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class);
        dev.sent(aliceId, () -> send(decline));
        assertNull(shown(42));
        assertFalse(ringing());
        // A declined call leaves no entry, not even later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(0, Store.msgs(aliceId).length());
    }

    // Jobs: A5, A6
    @Test
    public void ongoingCallNotificationShowsTheCallAndItsHangUpEndsIt() throws Exception {
        // Answering needs the microphone; granting RECORD_AUDIO first lets the call connect
        // without a permission request.
        shadowOf(dev.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ring();
        CallActivity a = Robolectric.buildActivity(CallActivity.class, new Intent(dev.app, CallActivity.class)
                .putExtra("peer", aliceId).putExtra("in", true).putExtra("answer", true)).setup().get();
        CallPiecesTest.await(() -> a.connectedOnce);
        // The call screen asked for CallService; the host starts it.
        Intent si;
        while (!(si = shadowOf(dev.app).getNextStartedService()).getComponent().getClassName().equals(CallService.class.getName())) ;
        // Robolectric does not run a started service by itself, so the test builds it from that
        // intent and calls onStartCommand directly.
        CallService s = Robolectric.buildService(CallService.class, si).create().get();
        assertEquals(Service.START_NOT_STICKY, s.onStartCommand(si, 0, 1));
        // The call's foreground notification uses id 2, not the id 1 of NetService's foreground
        // notification.
        assertEquals(2, shadowOf(s).getLastForegroundNotificationId());
        // The microphone foreground type is what Android requires for a service to keep recording
        // audio while the app is in the background.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, s.getForegroundServiceType());
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals(NetService.CHANNEL_ONGOING, n.getChannelId());
        assertEquals("A", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        PendingIntent hangUp = n.extras.getParcelable(Notification.EXTRA_HANG_UP_INTENT, PendingIntent.class);
        dev.sent(aliceId, () -> send(hangUp));
        assertTrue(a.ended);
        // An ended call logs a message starting with "call:", unlike the "missed" entry of an
        // unanswered one.
        assertTrue(last(Store.msgs(aliceId)).getString("text").startsWith("call:"));
    }

    // Jobs: A4
    @Test
    public void callsFromWhoMayNotCallAreRefusedAndAByeBeforeAnswerIsMissed() throws Exception {
        Devices.use(bob);
        Store.pb("wcalls", true);
        // "Who can call me: Nobody": no ring, and the caller gets c_bye.
        Store.ps("callm", "nobody");
        dev.sent(aliceId, () -> CallManager.onSignal(aliceId, offer()));
        assertNull(shown(42));
        assertNull(shadowOf(dev.app).getNextStartedActivity());
        // "Contacts": a stranger does not ring, a paired contact does.
        Store.ps("callm", "contacts");
        // A random id is paired with nobody, so under the "contacts" setting its offer does not
        // ring.
        CallManager.onSignal(Crypto.hex(Crypto.rnd(12), 12), offer());
        assertNull(shown(42));
        CallManager.onSignal(aliceId, offer());
        assertNotNull(shown(42));
        // The caller hangs up first: the ring stops and the chat logs a missed call.
        CallManager.onSignal(aliceId, CallActivity.J("t", "c_bye", "ts", System.currentTimeMillis()));
        assertNull(shown(42));
        assertFalse(ringing());
        assertEquals("missed", last(Store.msgs(aliceId)).getString("text"));
    }

    // Jobs: A8
    @Test
    public void meshCarriesAMessageBetweenTwoBluetoothPipesAndRelaysFromTheLan() throws Exception {
        // One process plays both phones (Store is static): pipe 1 is Alice's link, pipe 2 Bob's, and
        // the test carries the line between them. Bob's phone reaches no relay server.
        Devices.use(bob);
        Store.ps("server", "http://127.0.0.1:1");
        Devices.use(alice);
        Mesh.enabled = true;
        // Two RFCOMM links; on each the test plays the far phone.
        BluetoothSocket p1 = connect("00:11:22:33:44:01"), p2 = connect("00:11:22:33:44:02");
        SecureLink lan = lan();
        BufferedReader lanIn = new BufferedReader(new InputStreamReader(lan.in(), StandardCharsets.UTF_8));
        Net.sendText(bobId, "over the air", -1, false, null, null);
        // The same packet goes out unchanged on both Bluetooth pipes, and on the LAN link as well.
        String pkt = line(p1);
        assertEquals(pkt, line(p2));
        String l;
        while ((l = lanIn.readLine()).isEmpty()) ;   // LanMesh's keepalives, if it runs
        assertEquals(pkt, l);
        Devices.use(bob);
        Mesh.seen.clear();   // Bob's phone has not seen it
        // Bob's phone reaches no server, so this packet fed into pipe 2 is the only way the
        // message can reach it.
        feed(p2, pkt);
        Devices.until(() -> Store.msgs(aliceId).length() == 1);
        assertEquals("over the air", Store.msgs(aliceId).optJSONObject(0).optString("text"));
        // A packet for a phone out of reach comes in over the LAN and goes on with one hop less.
        OutputStream o = lan.out();
        // A packet with ttl 3 for an id neither device holds comes in over the LAN and is passed
        // on to both Bluetooth pipes.
        o.write((packet("r1", 3) + "\n").getBytes(StandardCharsets.UTF_8));
        o.flush();
        assertEquals(2, new JSONObject(line(p1)).getInt("ttl"));
        assertEquals(2, new JSONObject(line(p2)).getInt("ttl"));
    }

    // Jobs: A8
    @Test
    public void meshDropsSpentAndRepeatedPacketsAndServesOnlyPartners() throws Exception {
        Mesh.enabled = true;
        BluetoothSocket p1 = connect("00:11:22:33:44:01"), p2 = connect("00:11:22:33:44:02");
        feed(p1, packet("spent", 0));
        feed(p1, packet("twice", 2));
        feed(p1, packet("twice", 2));
        feed(p1, packet("last", 1));
        // Of the four packets fed in, only two reach p2: the one with ttl 0 and the repeat are
        // dropped, and the first copy of "twice" arrives with its ttl lowered from 2 to 1.
        JSONObject a = new JSONObject(line(p2)), b = new JSONObject(line(p2));
        assertEquals("twice", a.getString("p"));
        assertEquals(1, a.getInt("ttl"));
        assertEquals("last", b.getString("p"));
        // Nothing goes back on the pipe it came from.
        assertEquals(0, ((ShadowBluetoothSocket) Shadow.extract(p1)).getOutputStreamSink().available());
        // With partners chosen, another device's link is closed at once; a partner's is taken.
        Store.p.edit().putStringSet("partners", Collections.singleton("00:11:22:33:44:01")).commit();
        // Device :03 is not in partners, so its link is closed at once; the partner :01 that
        // connects next is taken, making three links with the two pipes from before.
        BluetoothSocket other = ((ShadowBluetoothServerSocket) Shadow.extract(MeshAdapter.server))
                .deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:03"));
        connect("00:11:22:33:44:01");
        assertFalse(other.isConnected());
        assertEquals(3, Mesh.conns.size());
        // An accept that fails (Bluetooth went off and took the server socket) does not end the
        // listener: it listens again and takes the next device.
        BluetoothServerSocket gone = MeshAdapter.server;
        // Closing the server socket makes the accept that is waiting on it fail.
        gone.close();
        ((ShadowBluetoothServerSocket) Shadow.extract(gone)).deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:04"));
        // A different server object in MeshAdapter shows that the listener opened a new one.
        Devices.until(() -> MeshAdapter.server != gone);
        connect("00:11:22:33:44:01");
        // The partner's new link brings the count to four; device :04, which connected to the
        // closed socket, adds none.
        assertEquals(4, Mesh.conns.size());
    }

    // Jobs: A10
    @Test
    public void autoLockShowsTheKeypadAfterTimeAway() throws Exception {
        for (int k = 0; k < 100; k++) Lock.onStop();
        BaseAct.started = 0;
        Lock.set("2468");
        // With pin_auto 0, any time away from the app locks it.
        Store.p.edit().putInt("pin_auto", 0).commit();   // "Immediately"
        ActivityController<PageActivity> c = Robolectric.buildActivity(PageActivity.class,
                new Intent(dev.app, PageActivity.class).putExtra("p", "privacy")).setup();
        // Right after setup the app has not been left, so no keypad is started.
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        // FLAG_SECURE keeps the window out of screenshots and hides its content in the recent-apps
        // view.
        assertTrue((c.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        c.pause().stop();
        // Moving leftAt 3000 ms back makes the app look as if it had been left three seconds ago.
        Lock.leftAt -= 3_000;   // three seconds away
        c.restart().resume();
        Intent pad = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), pad.getComponent().getClassName());
        // NO_ANIMATION makes the keypad appear without a transition over the screen it locks.
        assertTrue((pad.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
        ActivityController<LockActivity> l = Robolectric.buildActivity(LockActivity.class, pad).setup();
        // Lock.showing is set once LockActivity is up; the next check depends on it.
        assertTrue(Lock.showing);
        // While the pad is up, the screen below opens no second one.
        c.pause().resume();
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        l.pause().stop().destroy();
        c.pause().stop().destroy();
    }

    // ── helpers ─────────────────────────────────────────────────────

    Notification shown(int id) {
        // The shadow NotificationManager returns null for an id that was never posted or has been
        // cancelled, which the tests use to see a ring end.
        return shadowOf(dev.app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /**
     * Vibration is the sign of ringing that the tests check.
     */
    boolean ringing() { return shadowOf(dev.app.getSystemService(Vibrator.class)).isVibrating(); }

    /**
     * For an empty array the index is -1, and optJSONObject returns null.
     */
    static JSONObject last(JSONArray a) { return a.optJSONObject(a.length() - 1); }

    /** A fresh offer (a repeated timestamp would be dropped as the same offer). */
    static JSONObject offer() { return CallActivity.J("t", "c_offer", "sdp", OFFER, "vid", 0, "ts", System.currentTimeMillis() - ++seq); }

    /** Bob's phone rings for Alice's offer. */
    void ring() {
        Devices.use(bob);
        Store.pb("wcalls", true);
        CallManager.onSignal(aliceId, offer());
        // ring() checks the notification before returning, so callers can read shown(42) at once.
        assertNotNull(shown(42));
    }

    static void send(PendingIntent pi) {
        // A cancelled PendingIntent fails the test; idling the main looper then runs whatever the
        // intent started before send returns.
        try { pi.send(); } catch (PendingIntent.CanceledException e) { throw new AssertionError(e); }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String packet(String p, int ttl) throws Exception {
        // Every packet has the same "to" address and an empty JSON body in "b"; only p and ttl
        // vary between calls.
        return new JSONObject().put("p", p).put("to", "0123456789abcdef01234567").put("ttl", ttl).put("b", "{}").toString();
    }

    /** A phone at addr connects to the mesh's RFCOMM server, which takes it in. */
    BluetoothSocket connect(String addr) {
        // The server socket is opened lazily: the first connect starts Mesh's Bluetooth listener
        // and waits until MeshAdapter has recorded the socket.
        if (MeshAdapter.server == null) {
            Mesh.startBt(dev.app);
            Devices.until(() -> MeshAdapter.server != null);
        }
        // The link count before connecting lets the wait below see that Mesh took this socket in.
        int n = Mesh.conns.size();
        BluetoothSocket s = ((ShadowBluetoothServerSocket) Shadow.extract(MeshAdapter.server))
                .deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr));
        Devices.until(() -> Mesh.conns.size() > n);
        // Both ends of the pipe are added to pipes, so tearDown closes them.
        pipes.add(((ShadowBluetoothSocket) Shadow.extract(s)).getInputStreamFeeder());
        pipes.add(((ShadowBluetoothSocket) Shadow.extract(s)).getOutputStreamSink());
        return s;
    }

    /** A LAN link over loopback, as LanMesh makes it; the test holds the other end. */
    SecureLink lan() throws Exception {
        int n = Mesh.conns.size();
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Socket mine = new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort()), theirs = ss.accept();
            // The handshake blocks until both sides take part, so the app's side runs on its own
            // thread while the test's end opens its SecureLink with true.
            new Thread(() -> LanMesh.link("lan:127.0.0.1", theirs, false)).start();
            // A 10-second read timeout makes a missing line fail the test instead of hanging it.
            mine.setSoTimeout(10_000);
            pipes.add(mine);
            SecureLink l = SecureLink.open(mine, true);
            Devices.until(() -> Mesh.conns.size() > n);
            return l;
        }
    }

    /** The far phone writes a line into the pipe. */
    static void feed(BluetoothSocket s, String line) throws IOException {
        // The input-stream feeder is what the app reads from this socket, so writing to it plays
        // the far phone.
        OutputStream o = ((ShadowBluetoothSocket) Shadow.extract(s)).getInputStreamFeeder();
        o.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        o.flush();
    }

    /** The next line the app wrote into the pipe. */
    static String line(BluetoothSocket s) {
        // The output-stream sink holds what the app wrote into the socket.
        java.io.InputStream in = ((ShadowBluetoothSocket) Shadow.extract(s)).getOutputStreamSink();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        boolean[] done = {false};
        Devices.until(() -> {
            try {
                // Bytes are read one at a time and only while some are available, so each poll
                // returns without blocking; reading stops at the newline, leaving later bytes for
                // the next call, and UTF-8 text is decoded only once the whole line is in.
                while (!done[0] && in.available() > 0) { int c = in.read(); if (c == '\n') done[0] = true; else b.write(c); }
            } catch (IOException e) { throw new UncheckedIOException(e); }
            return done[0];
        });
        // trim removes a trailing carriage return or spaces before the line is compared.
        return new String(b.toByteArray(), StandardCharsets.UTF_8).trim();
    }
}
