/*
 * Binds to the embedded TorService and, on a daemon thread, polls its SOCKS port once a second,
 * using a short loopback TCP connect to confirm something actually listens. The port file in
 * filesDir is deleted on create and destroy and rewritten only when the observed value changes, so
 * readers see either a working port number or no file. The connection callbacks and the poller
 * share the service reference through a volatile field, and the run flag ends the loop after
 * onDestroy.
 */
package com.prirorio.app;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.torproject.jni.TorService;

/** Держит привязку к встроенному TorService и раз в секунду публикует его рабочий SOCKS-порт в файле FILE. */
public class TorHost extends Service {
    /**
     * Name of the port file inside getFilesDir(); writePort writes FILE + ".tmp" first and renames
     * it onto this name.
     */
    static final String FILE = "tor.port";
    /**
     * Set by the connection callbacks and read by the poller thread; volatile so the poller sees
     * the latest binding or null.
     */
    private volatile TorService s;
    private volatile boolean run;
    private boolean bound;
    private Thread poller;

    private final ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName n, IBinder b) {
            try { s = ((TorService.LocalBinder) b).getService(); } catch (Throwable ignored) { s = null; }
        }
        @Override
        public void onServiceDisconnected(ComponentName n) { s = null; }
    };

    /**
     * Returns an empty Binder, so binding to this service exposes no methods.
     */
    @Override public IBinder onBind(Intent i) { return new Binder(); }

    @Override public void onCreate() {
        super.onCreate();
        run = true;
        try { new File(getFilesDir(), FILE).delete(); } catch (Throwable ignored) {} // убираем порт прошлого сеанса до bind
        try { bound = bindService(new Intent(this, TorService.class), conn, BIND_AUTO_CREATE); }
        catch (Throwable e) { bound = false; }
        poller = new Thread(() -> {
            // Starts at -1 so the first pass always writes: if Tor is not ready, p is 0 and
            // writePort(0) removes any leftover file.
            int last = -1;
            while (run) {
                int p = 0;
                try {
                    TorService t = s;
                    if (t != null) {
                        p = t.getSocksPort();
                        // Порт объявлен, но не принимает соединения на loopback — считаем его нерабочим
                        if (p > 0 && !open(p)) p = 0;
                    }
                } catch (Throwable ignored) { p = 0; }
                // Example: Tor reports 9050 but the connect fails, so p becomes 0 and the file is
                // deleted; a second later the connect succeeds and 9050 is written.
                if (p != last) { last = p; writePort(p); }
                try { Thread.sleep(1000); } catch (Throwable ignored) {} // опрос раз в секунду
            }
        });
        // Daemon so the thread never keeps the process alive; after onDestroy it stops at the next
        // check of run, up to about a second later.
        poller.setDaemon(true);
        poller.start();
    }

    @Override public int onStartCommand(Intent i, int f, int id) { return START_NOT_STICKY; }

    @Override public void onDestroy() {
        run = false;
        // The bound flag keeps unbindService from being called for a connection that was never
        // registered, which would throw.
        try { if (bound) unbindService(conn); } catch (Throwable ignored) {}
        try { new File(getFilesDir(), FILE).delete(); } catch (Throwable ignored) {}
        super.onDestroy();
    }

    /** Открыт ли loopback-SOCKS реально по номеру (короткий TCP-коннект) — минуя Tor. true → слушает. */
    public static boolean open(int port) {
        java.net.Socket s = null;
        // The 1200 ms timeout bounds each probe, so one poll cycle can take up to about 2.2 s
        // including the sleep.
        try { s = new java.net.Socket(); s.connect(new java.net.InetSocketAddress(
                java.net.InetAddress.getLoopbackAddress(), port), 1200); return true; }
        catch (Throwable e) { return false; }
        finally { try { if (s != null) s.close(); } catch (Throwable ignored) {} }
    }

    /** Пишем номер порта в FILE через временный файл и rename; при p <= 0 файл удаляется. */
    private void writePort(int p) {
        try {
            File f = new File(getFilesDir(), FILE);
            // A value of 0 or less means no working port; deleting the file lets readers treat a
            // missing file as not ready.
            if (p <= 0) { f.delete(); return; }
            File tmp = new File(getFilesDir(), FILE + ".tmp");
            try (FileOutputStream fos = new FileOutputStream(tmp)) { fos.write(String.valueOf(p).getBytes("UTF-8")); }
            // Writing to a temporary file first means a reader never sees a half-written number
            // under FILE.
            tmp.renameTo(f);
        } catch (Throwable ignored) {}
    }

}
