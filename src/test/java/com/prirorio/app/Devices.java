package com.prirorio.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import relay.RelayServer;

/**
 * Test support: several app instances in one JVM through the relay stand-in. Store is static, so
 * each device is its own preferences file, and use() switches which one acts.
 */
final class Devices {
    final Application app = RuntimeEnvironment.getApplication();
    final RelayServer relay;

    Devices() throws Exception {
        relay = RelayServer.start(0);
        Mesh.enabled = false;
    }

    void stop() { drain(); Net.listener = null; relay.stop(); }

    /** A new phone: its own preferences, a fresh identity, the app pointed at the relay. */
    SharedPreferences device(String file) {
        Store.ctx = app;
        SharedPreferences p = new SecurePrefs(app, app.getSharedPreferences(file, 0));
        use(p);
        Store.ensure();
        Store.ps("server", relay.url());
        Store.ps("official_server", relay.url());
        Store.pb("tor", false); Store.pb("autotor", false); Store.pb("mesh", false); Store.pb("lsv", false);
        return p;
    }

    /**
     * Becomes device p: its preferences, and no session cache or handled envelopes of another. The
     * sender thread reads Store when it runs, so what the last device queued goes out first.
     */
    static void use(SharedPreferences p) { drain(); Store.p = p; Sessions.forgetAll(); Net.seen.clear(); }

    /** Waits until the sender thread has sent what is queued (an invite queues its own posts). */
    static void drain() {
        try { for (int i = 0; i < 3; i++) Net.OUT.submit(() -> {}).get(); } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** a and b have scanned each other's codes: both know and pair the other. */
    static void pair(SharedPreferences a, SharedPreferences b) {
        use(b);
        String bId = Store.id(), bSp = Store.sp(), bDh = Crypto.b64(Store.dhPub());
        long bDt = Store.dhTs();
        use(a);
        String aId = Store.id(), aSp = Store.sp(), aDh = Crypto.b64(Store.dhPub());
        long aDt = Store.dhTs();
        Store.learn(bId, bSp, bDh, bDt, "B"); Store.pair(bId);
        use(b);
        Store.learn(aId, aSp, aDh, aDt, "A"); Store.pair(aId);
        use(a);
    }

    /** Messages waiting in id's inbox on the relay. */
    int count(String id) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(relay.url() + "/" + Net.inbox(id)
                    + "/json?poll=1&since=all").openConnection();
            BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
            int n = 0;
            for (String l; (l = r.readLine()) != null; ) if (l.contains("\"message\"")) n++;
            return n;
        } catch (Exception e) { return -1; }
    }

    /** Runs action as the acting device and waits until it has reached to's inbox. */
    void sent(String to, Runnable action) {
        int n = count(to);
        action.run();
        until(() -> count(to) > n);
    }

    /** Acts as device p and lets it receive until cond holds. */
    static void receive(SharedPreferences p, BooleanSupplier cond) {
        use(p);
        until(() -> { Pulses.catchUp(); settle(); return cond.getAsBoolean(); });
    }

    /** The views of type c under v, depth first. */
    static <T extends View> List<T> find(View v, Class<T> c, List<T> out) {
        if (c.isInstance(v)) out.add(c.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), c, out);
        return out;
    }

    /** The text view under root that shows exactly s, or null. */
    static TextView text(View root, String s) {
        for (TextView t : find(root, TextView.class, new ArrayList<>())) if (t.getText().toString().equals(s)) return t;
        return null;
    }

    static void settle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); }

    static void until(BooleanSupplier cond) {
        boolean ok = false;
        for (int i = 0; i < 200 && !(ok = cond.getAsBoolean()); i++)
            try { Thread.sleep(50); } catch (InterruptedException ignored) {}
        assertTrue(ok);
    }
}
