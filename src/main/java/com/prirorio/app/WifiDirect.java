package com.prirorio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Looper;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

/**
 * Wi-Fi Direct (P2P) transport. Phones make a Wi-Fi link directly (no shared
 * access point), find each other by service name, and attach a plain local
 * socket to the mesh.
 *
 * One device becomes the group owner and serves a socket; the other connects
 * to its address.
 */
public class WifiDirect {

    static volatile boolean busy = false;

    @SuppressWarnings("MissingPermission")
    public static void start(final Context c) {
        try {
            final WifiP2pManager mgr = (WifiP2pManager) c.getSystemService(Context.WIFI_P2P_SERVICE);
            if (mgr == null) return;
            final WifiP2pManager.Channel ch = mgr.initialize(c, Looper.getMainLooper(), null);

            // Advertise: appear as an "mnm" wifi-direct service.
            mgr.addLocalService(ch, WifiP2pDnsSdServiceInfo.newInstance("mnm", "_mnm._tcp", new HashMap<String, String>()), null);

            // Browse: when we see an "mnm" service, connect to its device.
            mgr.setDnsSdResponseListeners(ch, (instance, regType, dev) -> {
                if (!"mnm".equals(instance)) return;
                if (busy) return;
                connect(mgr, ch, dev);
            }, null);

            mgr.addServiceRequest(ch, WifiP2pDnsSdServiceRequest.newInstance(), null);

            // React to the group forming (either side).
            c.registerReceiver(new BroadcastReceiver() {
                public void onReceive(Context ctx, Intent i) {
                    mgr.requestConnectionInfo(ch, info -> {
                        if (info == null || !info.groupFormed) { busy = false; return; }
                        link(info);
                    });
                }
            }, new IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));

            // Keep discovering periodically while not busy.
            new Thread(() -> discoverLoop(mgr, ch)).start();
        } catch (Exception ignored) { }
    }

    static void discoverLoop(final WifiP2pManager mgr, final WifiP2pManager.Channel ch) {
        for (;;) {
            try {
                if (!busy) mgr.discoverServices(ch, null);
                Thread.sleep(40000);
            } catch (Exception ignored) { }
        }
    }

    @SuppressWarnings("MissingPermission")
    public static void connect(WifiP2pManager mgr, WifiP2pManager.Channel ch, WifiP2pDevice dev) {
        busy = true;
        WifiP2pConfig cfg = new WifiP2pConfig();
        cfg.deviceAddress = dev.deviceAddress;
        mgr.connect(ch, cfg, new WifiP2pManager.ActionListener() {
            public void onSuccess() { }
            public void onFailure(int reason) { busy = false; }
        });
    }

    /** Form the local socket: the group owner serves, the other dials. */
    public static void link(WifiP2pInfo info) {
        if (info.isGroupOwner) {
            if (serving) return;
            serving = true;
            new Thread(WifiDirect::serveIncoming).start();
        } else {
            if (Mesh.active.contains("wd:go")) return;     // already linked
            new Thread(() -> connectToGroupOwner(info)).start();
        }
    }

    static volatile boolean serving = false;

    static void serveIncoming() {
        ServerSocket ss = null;
        try {
            ss = new ServerSocket(8988);
            for (;;) {
                Socket s = ss.accept();
                Mesh.attach("wd:" + s.getInetAddress(), s.getInputStream(), s.getOutputStream(), s);
            }
        } catch (Exception ignored) {
            // The port is freed, so the next serving attempt can bind it again.
            try { if (ss != null) ss.close(); } catch (Exception e) {}
            serving = false;
        }
    }

    private static void connectToGroupOwner(WifiP2pInfo info) {
        for (int i = 0; i < 10; i++) {
            try {
                Socket s = new Socket();
                s.connect(new InetSocketAddress(info.groupOwnerAddress, 8988), 4000);
                Mesh.attach("wd:go", s.getInputStream(), s.getOutputStream(), s);
                return;
            } catch (Exception e) { try { Thread.sleep(1500); } catch (InterruptedException ig) { } }
        }
    }
}
