/*
 * Finds peers on the same LAN and opens encrypted TCP links to them for Mesh. A beacon thread
 * broadcasts this device's random id every 5 s, a listener thread turns heard beacons into
 * outgoing dials, and a server thread accepts incoming dials. Both directions reserve a
 * "lan:<host>" id in Mesh.active before connecting, so each host gets at most one link. The
 * handshake runs under its own timeout in link() before the streams go to Mesh.attach. start()
 * must run first: it registers the network callbacks that fill nets and launches all three
 * threads.
 */
package com.prirorio.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Same-LAN peer links.  Each device broadcasts "mnm1 <random id>" on
 * UDP 8990; a hearer dials the announcer over TCP 8989 and the link is
 * wrapped in SecureLink before being handed to Mesh.
 */
public class LanMesh {
  static final int TCP = 8989, UDP = 8990;
  /**
   * Random per-process id that goes into each beacon; listen() compares it with heard ids to drop
   * this device's own beacons and to decide which side dials.
   */
  static final String ME = Long.toHexString(new SecureRandom().nextLong());
  static final Set<Network> nets = Collections.newSetFromMap(new ConcurrentHashMap<>());
  /**
   * Beacon sightings per host that is not yet linked; entries are removed once a link exists or a
   * dial connects.
   */
  static final Map<String, Integer> heard = new ConcurrentHashMap<>();
  static boolean started;

  static final int IDLE_MS = 45_000;
  static final int HANDSHAKE_MS = 6_000;    // handshake timeout
  static final int MAX_LINKS = 24;
  static final int MAX_HANDSHAKES = 8;      // concurrent in-flight handshakes
  /**
   * Handshakes in progress, raised and lowered by link(); serve() reads it to refuse new sockets
   * while MAX_HANDSHAKES are open.
   */
  static final AtomicInteger shaking = new AtomicInteger();
  static final int MAXLINE = 8 * 1024 * 1024;

  public static List<InetAddress> targets() {
    List<InetAddress> out = new ArrayList<>();
    // The "lan_to" setting (runs and tests on one machine) stands in for the broadcast targets.
    String to = Store.p == null ? "" : Store.s("lan_to", "");
    // With "lan_to" set, only that host is targeted; if it does not resolve, the list comes back
    // empty and nothing is sent.
    if (!to.isEmpty()) { try { out.add(InetAddress.getByName(to)); } catch (Exception e) {} return out; }
    // A fixed address is always added first, then the broadcast address of each up, non-loopback
    // interface that Net.lanHost accepts, with duplicates skipped.
    try { out.add(InetAddress.getByAddress(new byte[] {-1,-1,-1,-1})); } catch (Exception e) {}
    try {
      for (Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
           ifs != null && ifs.hasMoreElements();) {
        NetworkInterface i = ifs.nextElement();
        if (!i.isUp() || i.isLoopback()) continue;
        for (InterfaceAddress a : i.getInterfaceAddresses()) {
          InetAddress b = a.getBroadcast();
          if (b != null && Net.lanHost(b.getHostAddress()) && !out.contains(b)) out.add(b);
        }
      }
    } catch (Exception e) {}
    return out;
  }

  public static void send(byte[] pkt, Network n, List<InetAddress> targets) {
    DatagramSocket u = null;
    try {
      u = new DatagramSocket();
      u.setBroadcast(true);
      // Binding to a tracked Network makes the packet leave through that Wi-Fi or Ethernet link
      // even when the default route points elsewhere.
      if (n != null) n.bindSocket(u);
      for (InetAddress b : targets) {
        // A failure for one target is swallowed so the others still get the packet.
        try { u.send(new DatagramPacket(pkt, pkt.length, b, UDP)); }
        catch (Exception e) {}
      }
    } catch (Exception ignored) {
    } finally { if (u != null) u.close(); }
  }

  public static synchronized void start(Context ctx) {
    // The flag, checked under the class lock, makes repeat calls return without registering
    // callbacks or starting threads again.
    if (started) return;
    started = true;
    try {
      ConnectivityManager cm = (ConnectivityManager)
          ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
      for (int t : new int[] { NetworkCapabilities.TRANSPORT_WIFI,
                               NetworkCapabilities.TRANSPORT_ETHERNET }) {
        // Dropping the internet capability from the request means Wi-Fi or Ethernet networks with
        // no internet access are tracked too.
        cm.registerNetworkCallback(new NetworkRequest.Builder()
            .addTransportType(t).removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build(), new ConnectivityManager.NetworkCallback() {
          @Override public void onAvailable(Network n) { nets.add(n); }
          @Override public void onLost(Network n) { nets.remove(n); }
        });
      }
    } catch (Exception e) {}
    new Thread(LanMesh::serve, "lan-serve").start();
    new Thread(LanMesh::listen, "lan-listen").start();
    new Thread(LanMesh::beacon, "lan-beacon").start();
  }

  public static void serve() {
    while (true) {
      ServerSocket keep = null;
      try {
        keep = new ServerSocket();
        keep.setReuseAddress(true);
        // Backlog of 32 pending connections; if binding or accepting fails, the outer loop closes
        // the socket, waits 5 s and rebinds.
        keep.bind(new InetSocketAddress(TCP), 32);
        while (true) {
          Socket s = keep.accept();
          String host = s.getInetAddress().getHostAddress();
          // LAN-only, with caps on links and concurrent handshakes
          if (Mesh.enabled && Net.lanHost(host)
              && lanLinks() < MAX_LINKS
              && shaking.get() < MAX_HANDSHAKES
              && Mesh.active.add("lan:" + host)) {
            // Mesh.active.add is the last check, so the id is reserved only when every other
            // condition passed; it also refuses a second link to the same host.
            String id = "lan:" + host;
            new Thread(() -> link(id, s, false), "lan-in").start();
          } else
            try { s.close(); } catch (Exception e) {}
        }
      } catch (Exception e) {
        try { if (keep != null) keep.close(); } catch (Exception ignored) {}
        nap(5000);
      }
    }
  }

  public static void listen() {
    // Datagrams longer than 128 bytes are cut off at that length.
    byte[] buf = new byte[128];
    while (true) {
      DatagramSocket x = null;
      try {
        x = new DatagramSocket(null);
        x.setReuseAddress(true);
        x.bind(new InetSocketAddress(UDP));
        while (true) {
          DatagramPacket p = new DatagramPacket(buf, buf.length);
          x.receive(p);
          String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
          if (!Mesh.enabled || !msg.startsWith("mnm1 ")) continue;
          String rand = msg.substring(5).trim();
          String host = p.getAddress().getHostAddress();
          if (rand.equals(ME) || !Net.lanHost(host)) continue;
          // A host that is already linked has its sighting count cleared instead of being dialed
          // again.
          if (Mesh.active.contains("lan:" + host)) { heard.remove(host); continue; }
          // With ids "3a" (here) and "9f" (peer), "3a" is smaller and dials on the first sighting;
          // the peer dials only on its third, so a failed first dial is still retried.
          int n = heard.merge(host, 1, Integer::sum);
          // tie-break on the random id: the smaller id dials at once,
          // the larger one only after a few sightings
          if (ME.compareTo(rand) < 0 || n >= 3) dial(host);
        }
      } catch (Exception e) {
        // The failed socket is closed before the next one binds the same port.
        if (x != null) x.close();
        nap(5000);
      }
    }
  }

  public static void beacon() {
    byte[] pkt = ("mnm1 " + ME).getBytes(StandardCharsets.UTF_8);
    while (true) {
      try {
        if (Mesh.enabled) {
          // Mesh.ping runs on the same 5 s cadence as the beacon.
          Mesh.ping();
          List<InetAddress> tg = targets();
          for (Network n : nets) send(pkt, n, tg);
          // One more send on an unbound socket covers the default route when no tracked network
          // exists.
          send(pkt, null, tg);
        }
      } catch (Exception ignored) {}
      nap(5000);
    }
  }

  public static void dial(String host) {
    String id = "lan:" + host;
    // Reserving the id first stops a second dial to the same host while this one is in progress.
    if (!Mesh.active.add(id)) return;
    new Thread(() -> dialNow(host, id)).start();
  }

  // dial()'s worker: connect, then run the link on this thread.
  static void dialNow(String host, String id) {
    Socket s = null;
    try {
      s = connect(host);
      // Forget the sighting count once connected, so a later loss of the link restarts the
      // tie-break from zero.
      heard.remove(host);
      link(id, s, true);
    } catch (Exception e) {
      // On connect failure the reservation is released so a later beacon can trigger a new dial.
      Mesh.active.remove(id);
      try { if (s != null) s.close(); } catch (Exception ig) {}
    }
  }

  /** TCP connect that tries each tracked Wi-Fi / Ethernet Network first,
   *  then falls back to the default route. */
  public static Socket connect(String host) throws IOException {
    InetAddress a = InetAddress.getByName(host);
    for (Network n : nets) {
      Socket s = null;
      try {
        // Each tracked network gets a 4 s connect attempt; its error is swallowed and the next one
        // is tried.
        s = n.getSocketFactory().createSocket();
        s.setTcpNoDelay(true);
        s.connect(new InetSocketAddress(a, TCP), 4000);
        return s;
      } catch (IOException e) {
        if (s != null) try { s.close(); } catch (Exception ign) {}
      }
    }
    // Fallback on the default route; unlike the loop, its errors propagate to the caller.
    Socket s = new Socket();
    s.setTcpNoDelay(true);
    s.connect(new InetSocketAddress(a, TCP), 4000);
    return s;
  }

  /** Hard cap so a peer can't force the reader to build an unbounded line. */
  public static class Capped extends FilterInputStream {
    /**
     * Bytes read since the last newline; the count carries across read calls, so a line split over
     * many reads is still measured as a whole.
     */
    int run;
    public Capped(InputStream i) { super(i); }
    @Override public int read() throws IOException {
      int b = super.read(); if (b >= 0) count(b); return b;
    }
    @Override public int read(byte[] b, int o, int l) throws IOException {
      int r = super.read(b, o, l);
      for (int i = 0; i < r; i++) count(b[o + i]);
      return r;
    }
    public void count(int b) throws IOException {
      // With MAXLINE at 8 MiB, the 8,388,609th byte without a newline throws and ends the read.
      if (b == '\n') run = 0;
      else if (++run > MAXLINE)
        throw new IOException("line too long");
    }
  }

  public static int lanLinks() {
    int n = 0;
    synchronized (Mesh.active) {
      // Counts every "lan:" id, including ones still in handshake, so serve's limit covers pending
      // links too.
      for (String id : Mesh.active) if (id.startsWith("lan:")) n++;
    }
    return n;
  }

  public static void link(String id, Socket s, boolean isInit) {
    // Counted before the handshake and decremented on both the success and the failure path, so
    // the counter cannot drift.
    shaking.incrementAndGet();
    SecureLink sec;
    try {
      s.setTcpNoDelay(true);
      s.setKeepAlive(true);
      // The short timeout bounds a stalled handshake; afterwards the socket switches to the longer
      // idle timeout.
      s.setSoTimeout(HANDSHAKE_MS);
      sec = SecureLink.open(s, isInit);
      s.setSoTimeout(IDLE_MS);
      shaking.decrementAndGet();
    } catch (Exception e) {
      sec = null;
      shaking.decrementAndGet();
    }
    if (sec != null) {
      try {
        Mesh.attach(id, new Capped(sec.in()), sec.out(), s);
        // Mesh.attach now owns the socket; every other path falls through to release the id and
        // close it.
        return;
      } catch (Exception e) {}
    }
    Mesh.active.remove(id);
    try { s.close(); } catch (Exception ign) {}
  }

  /**
   * Interrupts are swallowed, so the loops that call this keep running.
   */
  public static void nap(long ms) { try { Thread.sleep(ms); } catch (Exception e) {} }
}
