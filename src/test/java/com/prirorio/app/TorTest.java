package com.prirorio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.torproject.jni.TorService;

/** Tor's SOCKS port: handed from the embedded service through TorHost's port file to Tor. */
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
    public void hostHandsTheServicePortToTor() throws Exception {
        Store.pb("tor", true);
        Tor.ensure(app);
        // Robolectric only records the bindings: the test creates TorHost, and the service it binds.
        ServiceController<TorService> tor = Robolectric.buildService(TorService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, TorService.class),
                new ComponentName(app, TorService.class), tor.get().onBind(null));
        ServiceController<TorHost> host = Robolectric.buildService(TorHost.class).create();
        int socks = tor.get().getSocksPort();
        CallPiecesTest.await(() -> Tor.port == socks);
        assertEquals(new InetSocketAddress(InetAddress.getLoopbackAddress(), socks), Tor.socks());
        assertTrue(Tor.up());
        // Without the host its port file is gone, and Tor drops the port.
        host.destroy();
        CallPiecesTest.await(() -> Tor.port == 0);
        assertFalse(Tor.up());
        tor.destroy();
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
