package com.prirorio.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/** Tor lifecycle. **/
public class Tor {
    static volatile int port;               // tor's SOCKS port, 0 = down / still starting
    static volatile boolean bound;
    static volatile boolean failed;         // binding keeps dying, stop asking
    static int deaths; static long deathWin;
    static ServiceConnection conn;

    /** Make sure tor is running, if it should be (tor setting, an onion, or auto tor). **/
    public static synchronized void ensure(Context ctx) {
        // Store.p being null means Store is not initialised yet, so no settings can be read.
        try { if (ctx == null || Store.p == null) return;
            boolean want = Store.b("tor", false) || Net.hasOnion() || Net.autoTorOn();
            if (!want) return;
            if (bound) { watch(); return; }
            // Only the death limit is final. Other failures are retried on the next call.
            if (failed && deaths >= 5) return;

            if (isEmulator()) { failed = true; return; }

            Context app = ctx.getApplicationContext();
            // Removes the port file from an earlier run so the poller cannot pick up a stale port
            // before the service writes a new one.
            failed = false; try { new File(app.getFilesDir(), "tor.port").delete(); } catch (Throwable ignored) {}
            conn = new ServiceConnection() {
                public void onServiceConnected(ComponentName n, IBinder b) { watch(); }
                public void onServiceDisconnected(ComponentName n) {   // may come back; give up after 5 deaths within 10 minutes
                    // Resetting since restarts stuck()'s 90-second grace period after each
                    // disconnect.
                    port = 0; long t = System.currentTimeMillis(); since = t;
                    // 600000 ms is 10 minutes. A death after a longer quiet gap starts a new
                    // window at count zero.
                    synchronized (Tor.class) { if (t - deathWin > 600000L) { deathWin = t; deaths = 0; }
                        if (++deaths >= 5) { failed = true; bound = false; try { app.unbindService(this); } catch (Throwable ignored) {} } }
                }
                public void onBindingDied(ComponentName n) { port = 0; bound = false; failed = true;
                    try { app.unbindService(this); } catch (Throwable ignored) {} }
                public void onNullBinding(ComponentName n) { failed = true; }   // service gave no binder
            };
            bound = app.bindService(new Intent(app, TorHost.class), conn, Context.BIND_AUTO_CREATE);
            // bound: start the clock that stuck() measures from
            if (bound) { since = System.currentTimeMillis(); watch(); return; }
            // The connection is unbound even though bindService returned false, as Android
            // requires.
            failed = true; try { app.unbindService(conn); } catch (Throwable ignored) {}
        } catch (Throwable t) { failed = true; bound = false; }
    }

    /** Polls the port file the service writes, once a second, on a daemon thread. **/
    public static synchronized void watch() { if (poller != null && poller.isAlive()) return;
        poller = new Thread(Tor::pollLoop);
        poller.setDaemon(true); poller.start(); }

    /** The poller's loop: runs while bound, reading the port file once a second. **/
    static void pollLoop() {
        while (bound) { try {
            File f = new File(Store.ctx.getFilesDir(), "tor.port"); int p = 0;
            // An empty file makes readLine return null. The resulting exception is caught and
            // sets port to 0.
            if (f.exists()) { BufferedReader br = new BufferedReader(new FileReader(f)); try { p = Integer.parseInt(br.readLine().trim()); } finally { br.close(); } }
            // only trust the port once something answers on it
            if (p > 0 && reach(InetAddress.getLoopbackAddress().getHostAddress(), p)) { if (port != p) { port = p; Net.kick(); } }
            else if (port != 0) port = 0; } catch (Throwable ignored) { port = 0; }
            try { Thread.sleep(1000); } catch (Throwable ignored) {} } }
    static Thread poller;

    static volatile long since;   // when ensure() bound the service

    /** No external proxy and no port: binding failed, or 90 seconds passed since binding. **/
    public static boolean stuck() { if (!external().isEmpty()) return false;
        return port == 0 && (failed || (since > 0 && System.currentTimeMillis() - since > 90000L)); }

    /** Something answers on the SOCKS endpoint. **/
    public static boolean up() {
        try { InetSocketAddress s = socks(); return s != null && reach(s.getHostString(), s.getPort()); }
        catch (Throwable t) { return false; } }

    /** SOCKS endpoint to proxy through, the configured external proxy wins over the in-app service. **/
    public static InetSocketAddress socks() {
        String ex = external();
        // Expects "host:port". A malformed value returns null rather than falling back to the
        // in-app port.
        if (!ex.isEmpty()) { try { String[] a = ex.split(":"); return new InetSocketAddress(a[0].trim(), Integer.parseInt(a[1].trim())); } catch (Exception e) { return null; } }
        return port > 0 ? new InetSocketAddress(InetAddress.getLoopbackAddress(), port) : null; }

    /** the configured external SOCKS endpoint, overrides the in-app service. **/
    public static String external() { return Store.s("proxy", "").trim(); }

    public static boolean reach(String host, int p) {
        // The 1200 ms timeout bounds each probe, so a poll cycle lasts up to about 2.2 s.
        Socket s = null; try { (s = new Socket()).connect(new InetSocketAddress(host, p), 1200); return true; }
        catch (Exception e) { return false; } finally { if (s != null) try { s.close(); } catch (Exception ignored) {} } }

    public static boolean isEmulator() {
        String f = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT;
        return f.startsWith("generic") || f.contains("emulator") || Build.PRODUCT.contains("sdk_gphone") || Build.MODEL.contains("Emulator"); }
}
