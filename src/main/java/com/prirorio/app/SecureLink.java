package com.prirorio.app;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SecureLink — encrypted transport over a TCP stream.
 *
 * Handshake:  each side generates an ephemeral EC keypair, exchanges its raw
 *             public key + a 16-byte random value, derives a transcript hash,
 *             and derives the session keys by mixing the ECDH shared secret
 *             through HKDF along with the transcript. Both sides then send the
 *             transcript as their first frame; a mismatch or an AES-GCM tag
 *             failure aborts.
 *
 * Transport:  AES-256-GCM, 12-byte nonce composed of a 64-bit counter padded
 *             to 96 bits. The counter starts at zero for each direction.
 *
 * Header:     [4-byte magic "NXS1"] [65-byte public key] [16-byte random]
 *             then repeated frames: [4-byte length] [ciphertext + 16-byte tag]
 */
public final class SecureLink {

    static final byte[] MAGIC = {'N','X','S','1'};
    static final int    HELLO = 4 + 65 + 16;      // magic + uncompressed pub + nonce
    static final int    CHUNK = 256 * 1024;

    private final OutputStream        raw;
    private final DataInputStream     din;
    private byte[]                    kSend, kRecv;
    private long                      cSend, cRecv;
    static final int                  MAX_FRAME = 8 * 1024 * 1024 + 64;
    static final long                 MAX_FRAMES = 1L << 40;

    private SecureLink(InputStream r, OutputStream w) {
        this.din = new DataInputStream(r);
        this.raw = w;
    }

    /**
     * Drive the handshake. Both sides must call this. The initiator side should
     * pass {@code isInitiator = true}. Throws IOException on auth/protocol failure.
     */
    public static SecureLink open(Socket s, boolean isInitiator)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
                   NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException {
        InputStream in  = s.getInputStream();
        OutputStream o  = s.getOutputStream();
        SecureLink r    = new SecureLink(in, o);

        // ephemeral keys
        KeyPair kp = Crypto.genEc();
        byte[]  myPub = Crypto.rawPub(kp.getPublic());
        byte[]  myRnd = Crypto.rnd(16);
        byte[]  hello = Crypto.cat(MAGIC, myPub, myRnd);

        o.write(hello); o.flush();

        byte[] peer = new byte[HELLO];
        r.din.readFully(peer);
        if (!Arrays.equals(Arrays.copyOf(peer, 4), MAGIC))
            throw new IOException("not a Nortix link");
        byte[] peerPub = Arrays.copyOfRange(peer, 4, 4 + 65);

        byte[] shared = Crypto.ecdh(kp.getPrivate(), Crypto.pubFrom(peerPub));
        byte[] transcript = isInitiator
                ? Crypto.sha256(Crypto.cat(hello, peer))
                : Crypto.sha256(Crypto.cat(peer, hello));
        byte[] km = Crypto.hkdf(shared, transcript, Crypto.u8("nortix-lan-v2"), 64);
        byte[] k0 = Arrays.copyOfRange(km, 0, 32);
        byte[] k1 = Arrays.copyOfRange(km, 32, 64);
        r.kSend = isInitiator ? k0 : k1;
        r.kRecv = isInitiator ? k1 : k0;
        Arrays.fill(km, (byte) 0);
        Arrays.fill(shared, (byte) 0);

        // confirm: each side sends the transcript as its first encrypted frame
        // and expects the same transcript back from the peer.
        r.sendFrame(transcript, 0, transcript.length);
        byte[] echo = r.readFrame();
        if (echo == null || !MessageDigest.isEqual(echo, transcript))
            throw new IOException("handshake failed");
        return r;
    }

    /** Reads and decrypts one frame; returns null at end of stream. */
    private byte[] readFrame() throws IOException {
        int b0 = din.read();
        if (b0 < 0) return null;
        byte[] h = new byte[4]; h[0] = (byte) b0;
        try { din.readFully(h, 1, 3); } catch (EOFException e) { throw new IOException("short header"); }
        int L = ((h[0] & 0xFF) << 24) | ((h[1] & 0xFF) << 16) | ((h[2] & 0xFF) << 8) | (h[3] & 0xFF);
        if (L < 16 || L > MAX_FRAME) throw new IOException("bad frame");
        byte[] ct = new byte[L];
        din.readFully(ct);
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(kRecv, "AES"),
                    new GCMParameterSpec(128, nonce(cRecv++)));
            c.updateAAD(h);
            return c.doFinal(ct);
        } catch (Exception e) { throw new IOException("auth"); }
    }

    private synchronized void sendFrame(byte[] data, int off, int len) throws IOException {
        if (cSend >= MAX_FRAMES) throw new IOException("rekey needed");
        byte[] h = frameHeader(len + 16);
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kSend, "AES"),
                    new GCMParameterSpec(128, nonce(cSend++)));
            c.updateAAD(h);
            byte[] ct = c.doFinal(data, off, len);
            raw.write(h);
            raw.write(ct);
        } catch (IOException e) { throw e;
        } catch (Exception e) { throw new IOException("encrypt"); }
    }

    private static byte[] frameHeader(int n) {
        return new byte[]{ (byte)(n >>> 24), (byte)(n >>> 16), (byte)(n >>> 8), (byte)n };
    }
    private static byte[] nonce(long counter) {
        byte[] n = new byte[12];
        for (int i = 0; i < 8; i++) n[11-i] = (byte)(counter >>> (8*i));
        return n;
    }

    /** InputStream view of the decrypted secure stream. */
    public InputStream in() {
        return new InputStream() {
            byte[] buf = new byte[0]; int pos = 0;
            public int  read() throws IOException {
                if (!fill()) return -1;
                return buf[pos++] & 0xFF;
            }
            public int read(byte[] b, int off, int n) throws IOException {
                if (n == 0) return 0;
                if (!fill()) return -1;
                int m = Math.min(n, buf.length - pos);
                System.arraycopy(buf, pos, b, off, m);
                pos += m; return m;
            }
            boolean fill() throws IOException {
                while (pos >= buf.length) {
                    byte[] nxt = readFrame();
                    if (nxt == null) return false;
                    buf = nxt; pos = 0;
                }
                return true;
            }
        };
    }

    /** OutputStream view — writes are buffered and encrypted on flush(). */
    public OutputStream out() {
        return new OutputStream() {
            final ByteArrayOutputStream bo = new ByteArrayOutputStream();
            public synchronized void write(int b)                    { bo.write(b); }
            public synchronized void write(byte[] b, int o, int n)   { bo.write(b, o, n); }
            public synchronized void flush() throws IOException {
                if (bo.size() == 0) return;
                byte[] all = bo.toByteArray(); bo.reset();
                for (int i = 0; i < all.length; i += CHUNK) {
                    int n = Math.min(CHUNK, all.length - i);
                    sendFrame(all, i, n);
                }
                raw.flush();
            }
            @Override public void close() throws IOException {
                try { flush(); } finally { raw.close(); }
            }
        };
    }
}
