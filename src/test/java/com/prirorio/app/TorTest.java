package com.prirorio.app;

import static org.junit.Assert.*;

import android.app.Application;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Tor's proxy rules: an external proxy, and when Tor counts as stuck. */
@RunWith(RobolectricTestRunner.class)
public class TorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Store.init(app);
        Store.pb("tor", false);
        Store.pb("autotor", false);
        Store.pb("mesh", false);
        Store.ps("proxy", "");
    }

    @After
    public void tearDown() {
        // Stops the poller and forgets this run.
        Tor.bound = false; Tor.port = 0; Tor.failed = false; Tor.since = 0; Tor.deaths = 0;
        Store.pb("tor", false);
    }

    @Test
    public void proxyAndStuckRules() {
        // Tor is started only when wanted.
        Tor.ensure(app);
        assertFalse(Tor.bound);
        // An external proxy wins and is never stuck; a malformed one gives no endpoint.
        Store.ps("proxy", "127.0.0.1:9150");
        assertEquals(new InetSocketAddress("127.0.0.1", 9150), Tor.socks());
        Tor.failed = true;
        assertFalse(Tor.stuck());
        Store.ps("proxy", "9150");
        assertNull(Tor.socks());
        Store.ps("proxy", "");
        // Without a port: stuck once binding failed, or 90 s after it.
        assertNull(Tor.socks());
        assertTrue(Tor.stuck());
        Tor.failed = false;
        Tor.since = System.currentTimeMillis() - 91_000;
        assertTrue(Tor.stuck());
        Tor.since = System.currentTimeMillis();
        assertFalse(Tor.stuck());
    }
}
