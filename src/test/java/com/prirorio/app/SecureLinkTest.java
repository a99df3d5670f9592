package com.prirorio.app;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Test;

/** The link's handshake and frames, over loopback sockets; the initiator's bytes can be rewritten on the way. */
public class SecureLinkTest {
    // Stream offsets on the initiator's side: hello (85), the confirm frame (4 + 32 + 16), then data.
    static final int HELLO = SecureLink.HELLO, DATA = HELLO + 52;

    /** Gets each outgoing byte with its offset and returns the bytes to send in its place. */
    interface Tap { byte[] at(long pos, byte b); }

    final ExecutorService pool = Executors.newCachedThreadPool();
    final List<Socket> sockets = new ArrayList<>();
    Future<SecureLink> responder;

    @After
    public void close() throws IOException {
        for (Socket s : sockets) s.close();
        pool.shutdownNow();
    }

    /** Connects over loopback and starts the responder's handshake; returns the initiator's socket. */
    Socket connect() throws IOException {
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Socket c = new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort());
            Socket s = ss.accept();
            sockets.add(c);
            sockets.add(s);
            responder = pool.submit(() -> SecureLink.open(s, false));
            return c;
        }
    }

    SecureLink initiator(Tap tap) throws Exception {
        Socket c = connect();
        OutputStream o = c.getOutputStream();
        return SecureLink.open(new Socket() {
            @Override public InputStream getInputStream() throws IOException { return c.getInputStream(); }
            @Override public OutputStream getOutputStream() {
                return new OutputStream() {
                    long pos;
                    @Override public void write(int b) throws IOException { write(new byte[] { (byte) b }, 0, 1); }
                    @Override public void write(byte[] b, int off, int n) throws IOException {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        for (int i = 0; i < n; i++) out.writeBytes(tap.at(pos++, b[off + i]));
                        o.write(out.toByteArray());
                    }
                    @Override public void flush() throws IOException { o.flush(); }
                };
            }
        }, true);
    }

    static Tap flip(long at) { return (pos, b) -> new byte[] { (byte) (pos == at ? b ^ 1 : b) }; }

    static byte[] read(SecureLink l, int n) throws IOException {
        byte[] b = new byte[n];
        new DataInputStream(l.in()).readFully(b);
        return b;
    }

    static void send(SecureLink l, byte[] b) throws IOException {
        OutputStream o = l.out();
        o.write(b);
        o.flush();
    }

    @Test(timeout = 60_000)
    public void bothSidesAgreeAndDataFlowsBothWays() throws Exception {
        SecureLink i = initiator(flip(-1)), r = responder.get();
        // Larger than one frame, so it goes as several frames with rising counters.
        byte[] big = Crypto.rnd(SecureLink.CHUNK * 2 + 100);
        Future<byte[]> got = pool.submit(() -> read(r, big.length));
        send(i, big);
        assertArrayEquals(big, got.get());
        send(r, Crypto.u8("ok"));
        assertArrayEquals(Crypto.u8("ok"), read(i, 2));
        // What is written and then closed without a flush still reaches the peer.
        OutputStream o = i.out();
        o.write(Crypto.u8("bye"));
        o.close();
        assertArrayEquals(Crypto.u8("bye"), read(r, 3));
    }

    @Test(timeout = 60_000)
    public void strangersAlteredHellosAndAlteredOrReplayedFramesAreRefused() throws Exception {
        // A peer that does not speak the protocol.
        OutputStream o = connect().getOutputStream();
        o.write(Arrays.copyOf(Crypto.u8("GET / HTTP/1.1\r\n"), HELLO));
        o.flush();
        assertTrue(assertThrows(ExecutionException.class, responder::get).getCause() instanceof IOException);

        // A changed hello random changes the transcript, so neither side confirms.
        assertThrows(IOException.class, () -> initiator(flip(HELLO - 1)));
        assertTrue(assertThrows(ExecutionException.class, responder::get).getCause() instanceof IOException);

        SecureLink i = initiator(flip(DATA + 4));
        send(i, Crypto.u8("pay 10"));
        assertThrows(IOException.class, () -> read(responder.get(), 6));

        // The first data frame (4 + 6 + 16 bytes) is sent twice; the copy fails its counter nonce.
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        int end = DATA + 26;
        i = initiator((pos, b) -> {
            seen.write(b);
            byte[] all = seen.toByteArray();
            return pos == end - 1 ? Crypto.cat(new byte[] { b }, Arrays.copyOfRange(all, DATA, end)) : new byte[] { b };
        });
        send(i, Crypto.u8("pay 10"));
        SecureLink r = responder.get();
        assertArrayEquals(Crypto.u8("pay 10"), read(r, 6));
        assertThrows(IOException.class, () -> read(r, 6));
    }
}
