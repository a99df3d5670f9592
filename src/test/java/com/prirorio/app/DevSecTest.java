package com.prirorio.app;

import static com.prirorio.app.Devices.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Device sessions of one account on several phones through the relay stand-in (see Devices). */
@RunWith(RobolectricTestRunner.class)
public class DevSecTest {
    Devices dev;
    SharedPreferences a;        // the first device, which created the account
    String account;

    @Before public void setUp() throws Exception {
        dev = new Devices();
        DevSec.top = new java.lang.ref.WeakReference<>(null);
        DevSec.asked.clear();
        a = dev.device("devA");
        account = Store.id();
    }

    @After public void tearDown() { dev.stop(); }

    /** Devices page on a second phone: export on the first, import there, then announceLogin. */
    SharedPreferences signIn(String file) throws Exception {
        use(a);
        byte[] data = Transfer.export("correct horse");
        SharedPreferences p = dev.device(file);
        Transfer.imp(data, "correct horse");
        dev.sent(account, () -> {
            ActivityController<PageActivity> c = page("devices");
            c.get().finishImport();
            c.pause().stop().destroy();
        });
        return p;
    }

    static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    ActivityController<PageActivity> page(String p) {
        return Robolectric.buildActivity(PageActivity.class, new Intent(dev.app, PageActivity.class).putExtra("p", p)).setup();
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
        dev.sent(account, () -> click(DialogInterface.BUTTON_POSITIVE));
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
        dev.sent(account, () -> DevSec.decide(did(b), false));
        assertEquals("bad", st(did(b)));
        receive(b, () -> !Store.id().equals(account));
        assertEquals("", Store.s("did", ""));
        // The next screen says so; its OK starts the app afresh.
        page("privacy");
        shadowOf(Looper.getMainLooper()).idle();
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(Store.p.contains("ds_killed"));
        assertEquals(MainActivity.class.getName(), shadowOf(dev.app).getNextStartedActivity().getComponent().getClassName());

        SharedPreferences c = signIn("devC");
        receive(a, () -> st(did(c)).equals("p"));
        dev.sent(account, () -> DevSec.decide(did(c), true));
        receive(c, () -> Store.s("ds_me", "").isEmpty());
        use(a);
        dev.sent(account, () -> DevSec.decide(did(c), false));
        assertEquals(0, DevSec.others());
        receive(c, () -> !Store.id().equals(account));
        assertTrue(Store.b("ds_killed", false));
    }

    @Test public void endAllEndsEveryOtherSession() throws Exception {
        SharedPreferences b = signIn("devB");
        SharedPreferences c = signIn("devC");
        receive(a, () -> st(did(b)).equals("p") && st(did(c)).equals("p"));
        dev.sent(account, () -> DevSec.decide(did(b), true));
        dev.sent(account, DevSec::endAll);
        assertEquals("bad", st(did(b)));
        assertEquals("bad", st(did(c)));
        receive(b, () -> !Store.id().equals(account));
        receive(c, () -> !Store.id().equals(account));
        use(a);
        assertEquals(account, Store.id());
    }
}
