package com.prirorio.app;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app PIN: back-off after wrong entries, and relocking after time away. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        // Activities that earlier tests left started would count as foreground.
        for (int k = 0; k < 100; k++) Lock.onStop();
        restart();
    }

    /** A fresh process reads the store again. */
    void restart() {
        Store.p = null;
        Store.init(app);
    }

    /** Moves the stored deadline into the past, as waiting would. */
    static void expire() {
        Store.p.edit().putLong("pin_until", System.currentTimeMillis() - 1).commit();
    }

    /** Returns to the app after ms away; whether it then asks for the PIN. */
    static boolean backAfter(long ms) {
        Lock.leftAt = System.currentTimeMillis() - ms;
        Lock.onStart();
        return Lock.needed();
    }

    @Test
    public void wrongPinsBackOffAndTheRightPinStartsOver() throws Exception {
        Lock.set("2468");
        assertTrue(Lock.check("2468"));
        for (int i = 0; i < 4; i++) assertFalse(Lock.check("1357"));
        assertEquals(0, Lock.waitMs());
        // From the 5th failure: 30 s, 60 s, 5 min, then 15 min each.
        for (long ms : new long[] { 30_000, 60_000, 300_000, 900_000, 900_000 }) {
            assertFalse(Lock.check("1357"));
            long w = Lock.waitMs();
            assertTrue(ms + " " + w, w > ms - 5_000 && w <= ms);
            // While waiting even the right PIN is refused, and not counted (the next step would
            // be longer); the deadline holds across a restart.
            assertFalse(Lock.check("2468"));
            restart();
            assertTrue(Lock.waitMs() > 0);
            expire();
        }
        assertTrue(Lock.check("2468"));
        assertFalse(Lock.check("1357"));
        assertEquals(0, Lock.waitMs());
    }

    @Test
    public void relocksOnlyAfterBeingAwayTheAutoLockTime() throws Exception {
        Lock.set("2468");
        assertFalse(Lock.needed());
        Lock.onStart();
        Lock.onStop();
        // The default auto-lock is 60 s.
        assertFalse(backAfter(59_000));
        Lock.onStop();
        assertTrue(backAfter(60_000));
        // Only the first activity to start counts as a return.
        Lock.locked = false;
        Lock.onStart();
        assertFalse(Lock.needed());
        Lock.onStop();
        Lock.onStop();

        // "Immediately" still allows 2 s away.
        Store.p.edit().putInt("pin_auto", 0).commit();
        assertFalse(backAfter(1_000));
        Lock.onStop();
        assertTrue(backAfter(2_000));
        Lock.onStop();

        // With the PIN off nothing is locked and any entry passes.
        Lock.clear();
        assertFalse(Lock.needed());
        assertTrue(Lock.check("0000"));
    }
}
