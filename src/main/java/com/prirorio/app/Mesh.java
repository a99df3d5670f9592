package com.prirorio.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

// Offline multi-hop mesh over Bluetooth, LAN and Wi-Fi Direct. Every live pipe
// is folded into one flood: packets are relayed to all other pipes until their
// TTL runs out or they reach their addressee.
public class Mesh {
    // single shared RFCOMM service UUID, used by both the listener and the dialer.
    static final UUID SERVICE_UUID = UUID.fromString("6f1d2c3a-5b7e-4a90-8c11-9d2e4f6a7b80");
    // every live pipe; the LAN ones also get a keepalive from ping().
    static final List<Conn> conns = new CopyOnWriteArrayList<>();
    // addresses we currently hold a link to -- the dial gate so we open at most
    // one pipe per peer.
    static final Set<String> active = Collections.synchronizedSet(new HashSet<>());
    // ids of recently seen packets, capped at 3000 entries, so each is handled once.
    static final Set<String> seen = Collections.newSetFromMap(Collections.synchronizedMap(
            new LinkedHashMap<String, Boolean>() {
                @Override
                public boolean removeEldestEntry(Map.Entry<String, Boolean> e) { return size() > 3000; }
            }));

    // a live pipe. lan = the link's name starts with "lan:".
    public static class Conn { boolean lan; PrintWriter w; }

    // Mesh networking master switch (stops new dials and outgoing sends).
    static volatile boolean enabled = true;

    // Adopt an established link into the flood: register its write side, then loop
    // reading packets until it drops. Shared by every transport. The read loop
    // runs on its own thread.
    public static void attach(String who, InputStream in, OutputStream out, Closeable closeThis) {
        active.add(who);
        Conn me = new Conn();
        me.lan = who.startsWith("lan:");
        try { me.w = new PrintWriter(new OutputStreamWriter(out, "UTF-8"), true); }
        catch (Exception e) { active.remove(who); return; }
        conns.add(me);
        new Thread(() -> {
            try {
                BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                while ((line = r.readLine()) != null) onPacket(line, me);
            } catch (Exception ignored) {}
            conns.remove(me); active.remove(who);
            try { closeThis.close(); } catch (Exception ignored) {}
        }).start();
    }

    // Fold a discovered Bluetooth peer into the mesh, at most one pipe per peer.
    // If a "partners" list is set, only those addresses are dialed. Reserve the
    // slot BEFORE opening the socket so concurrent dial paths collapse to a
    // single link.
    public static void dial(BluetoothAdapter adapter, BluetoothDevice peer) {
        Set<String> allow = Store.p.getStringSet("partners", null);
        if (!enabled) return;
        if (allow != null && !allow.isEmpty() && !allow.contains(peer.getAddress())) return;
        String who = peer.getAddress();
        if (!active.add(who)) return;  // one pipe per peer
        new Thread(() -> connectTo(adapter, peer, who)).start();
    }

    // dial()'s worker: a blocking RFCOMM connect, then the socket becomes a pipe.
    static void connectTo(BluetoothAdapter adapter, BluetoothDevice peer, String who) {
        try {
            adapter.cancelDiscovery();
            BluetoothSocket s = peer.createInsecureRfcommSocketToServiceRecord(SERVICE_UUID);
            s.connect();
            attach(who, s.getInputStream(), s.getOutputStream(), s);
        } catch (Exception e) { active.remove(who); }
    }

    // split-horizon flood: relay to every live pipe except the one it came from.
    public static void flood(String pkt, Conn from) {
        for (Conn x : conns) if (x != from) synchronized (x) { x.w.println(pkt); }
    }

    public static void onPacket(String line, Conn from) {
        try {
            JSONObject p = new JSONObject(line);
            if (!seen.add(p.getString("p"))) return;
            if (p.getString("to").equals(Store.id())) Net.handle(p.getString("b"));
            else {
                int ttl = p.getInt("ttl"); if (ttl <= 0) return;
                flood(p.put("ttl", ttl - 1).toString(), from);
            }
        } catch (Exception ignored) {}
    }

    // keepalive: one blank line over each LAN pipe. The receiving side drops it
    // quietly, since onPacket fails to parse it and swallows the error.
    public static void ping() {
        for (Conn c : conns)
            if (c.lan) synchronized (c) { c.w.println(); }
    }

    public static void send(String to, String body) {
        if (!enabled) return;
        try {
            String p = java.util.UUID.randomUUID().toString();
            seen.add(p);
            flood(new JSONObject().put("p", p).put("to", to).put("ttl", 8)
                    .put("b", body).toString(), null);
        } catch (Exception ignored) {}
    }

    static boolean started;
    public static synchronized void start(Context ctx) {
        LanMesh.start(ctx);
        if (started) return;
        started = true;
        startBt(ctx);
        WifiDirect.start(ctx);
    }
    public static void startBt(Context ctx) {
        BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
        if (ad == null) return;
        // serve peers over insecure RFCOMM, so peers connect without pairing.
        // If a "partners" list is set, only those addresses are served.
        new Thread(() -> { while (true) {
            BluetoothServerSocket srv = null;
            try {
                srv = ad.listenUsingInsecureRfcommWithServiceRecord("mNm", SERVICE_UUID);
                while (true) {
                    BluetoothSocket s = srv.accept();
                    String who = s.getRemoteDevice().getAddress();
                    Set<String> allow = Store.p.getStringSet("partners", null);
                    if (allow != null && !allow.isEmpty() && !allow.contains(who)) {
                        try { s.close(); } catch (Exception ignored) {}
                        continue;
                    }
                    attach(who,
                            s.getInputStream(), s.getOutputStream(), s);
                }
            } catch (Exception e) {
                // Bluetooth off or a failed accept: listen again after 5 s instead of ending.
                try { if (srv != null) srv.close(); } catch (Exception ignored) {}
                LanMesh.nap(5000);
            }
        }}).start();
        // dial every device that discovery finds
        ctx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                BluetoothDevice p = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (p != null) dial(ad, p);
            }
        }, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        // once a minute, dial every bonded peer and scan for discoverable ones.
        new Thread(() -> {
            while (true) {
                try {
                    for (BluetoothDevice p : ad.getBondedDevices()) dial(ad, p);
                    ad.startDiscovery();
                    Thread.sleep(60000);
                } catch (Exception e) { try { Thread.sleep(60000); } catch (Exception x) {} }
            }
        }).start();
    }
}
