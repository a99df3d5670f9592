/*
 * Stand-in for tor-android's TorService (org.torproject.jni.TorService): no Tor network. On create
 * it runs a SOCKS5 relay on 127.0.0.1 at a free port, which getSocksPort() reports; onDestroy
 * stops it. The relay speaks CONNECT only, without authentication, to targets given as IPv4,
 * domain name or IPv6, and it connects only to loopback:
 * - a loopback address (or a dotted IPv4 loopback literal sent as a name) is connected as given;
 * - a ".onion" name is mapped to a local port by the system property "tor.onion.<name>", for
 *   example -Dtor.onion.abcdef...xyz.onion=8081 sends abcdef...xyz.onion (any port) to
 *   127.0.0.1:8081. An unmapped onion name gets reply 0x04 (host unreachable);
 * - anything else gets 0x02 (not allowed by ruleset); no name is ever looked up in DNS.
 * Other replies: 0x07 for a command other than CONNECT, 0x08 for an unknown address type, 0x05
 * when the local target refuses, 0x06 when it does not answer in time, 0x01 on other errors.
 */
package org.torproject.jni;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class TorService extends Service {
    public class LocalBinder extends Binder {
        public TorService getService() { return TorService.this; }
    }

    private final IBinder binder = new LocalBinder();
    private volatile ServerSocket server;

    @Override public IBinder onBind(Intent i) { return binder; }

    @Override public void onCreate() {
        super.onCreate();
        try {
            ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            server = ss;
            Thread t = new Thread(() -> accept(ss), "socks");
            t.setDaemon(true);
            t.start();
        } catch (IOException e) { server = null; }
    }

    @Override public void onDestroy() {
        ServerSocket ss = server;
        server = null;
        try { if (ss != null) ss.close(); } catch (IOException ignored) {}
        super.onDestroy();
    }

    /** -1 while no relay listens (as the real service reports before it is ready). */
    public int getSocksPort() {
        ServerSocket ss = server;
        return ss == null ? -1 : ss.getLocalPort();
    }

    private static void accept(ServerSocket ss) {
        while (!ss.isClosed()) {
            try {
                Socket c = ss.accept();
                Thread t = new Thread(() -> serve(c), "socks-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException closed) {}
        }
    }

    private static void serve(Socket c) {
        Socket out = null;
        try {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream os = c.getOutputStream();
            if (in.readUnsignedByte() != 5) return;
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            boolean noAuth = false;
            for (byte m : methods) if (m == 0) noAuth = true;
            os.write(new byte[] { 5, (byte) (noAuth ? 0x00 : 0xFF) });
            if (!noAuth) return;

            in.readUnsignedByte();  // version, 5
            int cmd = in.readUnsignedByte();
            in.readUnsignedByte();  // reserved
            int atyp = in.readUnsignedByte();
            byte[] addr = null;
            String name = null;
            if (atyp == 1) { addr = new byte[4]; in.readFully(addr); }
            else if (atyp == 4) { addr = new byte[16]; in.readFully(addr); }
            else if (atyp == 3) { byte[] b = new byte[in.readUnsignedByte()]; in.readFully(b); name = new String(b, StandardCharsets.US_ASCII); }
            else { reply(os, 0x08, null); return; }
            int port = in.readUnsignedShort();
            if (cmd != 1) { reply(os, 0x07, null); return; }

            if (name != null) {
                name = name.toLowerCase(Locale.ROOT);
                if (name.endsWith(".onion")) {
                    String mapped = System.getProperty("tor.onion." + name);
                    if (mapped == null) { reply(os, 0x04, null); return; }
                    addr = InetAddress.getLoopbackAddress().getAddress();
                    port = Integer.parseInt(mapped.trim());
                } else addr = ipv4(name);
            }
            InetAddress target = addr == null ? null : InetAddress.getByAddress(addr);
            if (target == null || !target.isLoopbackAddress()) { reply(os, 0x02, null); return; }

            out = new Socket();
            try { out.connect(new InetSocketAddress(target, port), 10000); }
            catch (ConnectException e) { reply(os, 0x05, null); return; }
            catch (SocketTimeoutException e) { reply(os, 0x06, null); return; }
            catch (IOException e) { reply(os, 0x01, null); return; }
            reply(os, 0x00, out);

            Socket o = out;
            Thread up = new Thread(() -> pump(in, o), "socks-up");
            up.setDaemon(true);
            up.start();
            pump(out.getInputStream(), c);
            up.join();
        } catch (IOException | InterruptedException ignored) {
            // The client went away mid-request, or the relay was cut.
        } finally {
            try { c.close(); } catch (IOException ignored) {}
            try { if (out != null) out.close(); } catch (IOException ignored) {}
        }
    }

    /** A dotted IPv4 literal, parsed here so that a name never reaches DNS; null otherwise. */
    private static byte[] ipv4(String s) {
        String[] p = s.split("\\.", -1);
        if (p.length != 4) return null;
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            if (!p[i].matches("\\d{1,3}") || Integer.parseInt(p[i]) > 255) return null;
            b[i] = (byte) Integer.parseInt(p[i]);
        }
        return b;
    }

    /** Reply with the relay's own end of the outgoing connection, or 0.0.0.0:0 on failure. */
    private static void reply(OutputStream os, int rep, Socket bound) throws IOException {
        InetAddress a = bound != null ? bound.getLocalAddress() : null;
        byte[] ab = a != null ? a.getAddress() : new byte[4];
        int port = bound != null ? bound.getLocalPort() : 0;
        byte[] r = new byte[6 + ab.length];
        r[0] = 5; r[1] = (byte) rep; r[2] = 0; r[3] = (byte) (a instanceof Inet6Address ? 4 : 1);
        System.arraycopy(ab, 0, r, 4, ab.length);
        r[4 + ab.length] = (byte) (port >> 8); r[5 + ab.length] = (byte) port;
        os.write(r);
        os.flush();
    }

    /** Copies until end of stream, then half-closes the other side so it sees the end too. */
    private static void pump(InputStream from, Socket to) {
        byte[] buf = new byte[8192];
        try {
            OutputStream os = to.getOutputStream();
            for (int n; (n = from.read(buf)) >= 0; ) { os.write(buf, 0, n); os.flush(); }
            to.shutdownOutput();
        } catch (IOException e) {
            try { to.close(); } catch (IOException ignored) {}
        }
    }
}
