package com.prirorio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import relay.RelayServer;

/**
 * Device sessions through the relay stand-in. Store is static, so one JVM plays several devices,
 * each with its own preferences file: switching Store.p (and the session cache) switches device.
 */
@RunWith(RobolectricTestRunner.class)
public class DevSecTest {
    final Application app = RuntimeEnvironment.getApplication();
    RelayServer relay;
    SharedPreferences a;        // the first device, which created the account
    String account;

    @Before public void setUp() throws Exception {
        relay = RelayServer.start(0);
        DevSec.top = new java.lang.ref.WeakReference<>(null);
        DevSec.asked.clear();
        Mesh.enabled = false;
        a = device("devA");
        account = Store.id();
    }

    @After public void tearDown() { relay.stop(); }

    /** A new phone: its own preferences, a fresh identity, the app pointed at the relay. */
    SharedPreferences device(String file) {
        Store.ctx = app;
        SharedPreferences p = new SecurePrefs(app, app.getSharedPreferences(file, 0));
        use(p);
        Store.ensure();
        Store.ps("server", relay.url());
        Store.pb("tor", false); Store.pb("autotor", false); Store.pb("mesh", false);
        return p;
    }

    /** Becomes device p: its preferences, and no session cache or handled envelopes of another. */
    void use(SharedPreferences p) { Store.p = p; Sessions.forgetAll(); Net.seen.clear(); }

    /** Devices page on a second phone: export on the first, import there, then announceLogin. */
    SharedPreferences signIn(String file) throws Exception {
        use(a);
        byte[] data = Transfer.export("correct horse");
        SharedPreferences p = device(file);
        Transfer.imp(data, "correct horse");
        int n = count();
        ActivityController<PageActivity> c = page("devices");
        c.get().finishImport();
        c.pause().stop().destroy();
        until(() -> count() > n);
        return p;
    }

    /** The account's inbox on the relay, as the devices poll it. */
    int count() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(relay.url() + "/" + Net.inbox(account)
                    + "/json?poll=1&since=all").openConnection();
            BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
            int n = 0;
            for (String l; (l = r.readLine()) != null; ) if (l.contains("\"message\"")) n++;
            return n;
        } catch (Exception e) { return -1; }
    }

    /** Acts as device p and lets it receive until cond holds. */
    void receive(SharedPreferences p, BooleanSupplier cond) {
        use(p);
        until(() -> { Pulses.catchUp(); shadowOf(Looper.getMainLooper()).idle(); return cond.getAsBoolean(); });
    }

    /** Waits for a send to reach the relay. */
    void sent(Runnable action) {
        int n = count();
        action.run();
        until(() -> count() > n);
    }

    static void until(BooleanSupplier cond) {
        boolean ok = false;
        for (int i = 0; i < 200 && !(ok = cond.getAsBoolean()); i++)
            try { Thread.sleep(50); } catch (InterruptedException ignored) {}
        assertTrue(ok);
    }

    static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    ActivityController<PageActivity> page(String p) {
        return Robolectric.buildActivity(PageActivity.class, new Intent(app, PageActivity.class).putExtra("p", p)).setup();
    }

    static String st(String id) { return DevSec.state(DevSec.list(), id); }

    String did(SharedPreferences p) { return p.getString("did", ""); }

    @Test public void importedAccountShowsUpPendingOnTheFirstDevice() throws Exception {
        SharedPreferences b = signIn("devB");
        assertEquals(account, Store.id());
        assertEquals("new", Store.s("ds_me", ""));
        use(a);
        page("sessions");
        receive(a, () -> st(did(b)).equals("p"));
        assertEquals(1, DevSec.list().length());
        assertEquals(0, DevSec.others());
        // The screen in front asks at once.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test public void approvingListsItAsActive() throws Exception {
        SharedPreferences b = signIn("devB");
        use(a);
        ActivityController<PageActivity> pg = page("sessions");
        receive(a, () -> st(did(b)).equals("p"));
        // Allow in the dialog on the screen in front.
        sent(() -> click(DialogInterface.BUTTON_POSITIVE));
        pg.pause().stop().destroy();
        assertEquals("ok", st(did(b)));
        assertEquals(1, DevSec.others());
        // The second device stops waiting and lists the first as active.
        receive(b, () -> Store.s("ds_me", "").isEmpty());
        assertEquals("ok", st(did(a)));
        assertEquals(1, DevSec.others());
    }

    @Test public void denyingOrEndingSignsTheSecondOut() throws Exception {
        SharedPreferences b = signIn("devB");
        receive(a, () -> st(did(b)).equals("p"));
        sent(() -> DevSec.decide(did(b), false));
        assertEquals("bad", st(did(b)));
        receive(b, () -> !Store.id().equals(account));
        assertEquals("", Store.s("did", ""));
        // The next screen says so; its OK starts the app afresh.
        page("privacy");
        shadowOf(Looper.getMainLooper()).idle();
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(Store.p.contains("ds_killed"));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        SharedPreferences c = signIn("devC");
        receive(a, () -> st(did(c)).equals("p"));
        sent(() -> DevSec.decide(did(c), true));
        receive(c, () -> Store.s("ds_me", "").isEmpty());
        use(a);
        sent(() -> DevSec.decide(did(c), false));
        assertEquals(0, DevSec.others());
        receive(c, () -> !Store.id().equals(account));
        assertTrue(Store.b("ds_killed", false));
    }

    @Test public void endAllEndsEveryOtherSession() throws Exception {
        SharedPreferences b = signIn("devB");
        SharedPreferences c = signIn("devC");
        receive(a, () -> st(did(b)).equals("p") && st(did(c)).equals("p"));
        sent(() -> DevSec.decide(did(b), true));
        sent(DevSec::endAll);
        assertEquals("bad", st(did(b)));
        assertEquals("bad", st(did(c)));
        receive(b, () -> !Store.id().equals(account));
        receive(c, () -> !Store.id().equals(account));
        use(a);
        assertEquals(account, Store.id());
    }
}
