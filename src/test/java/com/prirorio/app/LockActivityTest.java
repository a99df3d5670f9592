package com.prirorio.app;

import static com.prirorio.app.Devices.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The PIN pad that guards the app. */
@RunWith(RobolectricTestRunner.class)
public class LockActivityTest {
    LockActivity act;

    @Before public void setUp() throws Exception {
        Store.p = null;
        Store.init(RuntimeEnvironment.getApplication());
        SharedPreferences real = Store.p;
        // The erase clears every setting, the relay too; a poll loop that another test started
        // must still find only this machine.
        Store.p = (SharedPreferences) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { SharedPreferences.class },
                (x, mt, a) -> mt.getName().equals("getString") && String.valueOf(a[0]).endsWith("server")
                        ? "http://127.0.0.1:9" : mt.invoke(real, a));
        Lock.set("2468");
        Lock.locked = true;
        act = Robolectric.buildActivity(LockActivity.class).setup().get();
    }

    @After public void tearDown() {
        Lock.clear();
        Lock.showing = false;
        Store.p = null;
    }

    View screen() { return act.getWindow().getDecorView(); }

    void enter(String pin) { for (char k : pin.toCharArray()) text(screen(), String.valueOf(k)).performClick(); }

    String msg() { return act.msg.getText().toString(); }

    // Jobs: G1
    @Test public void fiveWrongPinsDeadenTheKeysUntilTheWaitEnds() {
        for (int i = 0; i < 4; i++) {
            enter("1357");
            assertEquals(act.getString(R.string.lock_wrong), msg());
        }
        enter("1357");
        assertEquals(act.getString(R.string.lock_wait, 30), msg());
        enter("2468");
        assertEquals("○○○○", act.dots.getText().toString());
        assertFalse(act.isFinishing());
        act.onBackPressed();
        assertTrue(shadowOf(act).isTaskMovedToBack());
        assertFalse(act.isFinishing());

        Store.p.edit().putLong("pin_until", System.currentTimeMillis() - 1).commit();    // the wait is over
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("", msg());
        enter("2468");
        assertTrue(act.isFinishing());
        assertFalse(Lock.locked);
    }

    // Jobs: G2
    @Test public void forgottenPinErasesEverything() {
        String old = Store.id();
        text(screen(), act.getString(R.string.lock_forgot)).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(old, Store.id());
        assertFalse(Lock.enabled());
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertTrue(act.isFinishing());
    }
}
