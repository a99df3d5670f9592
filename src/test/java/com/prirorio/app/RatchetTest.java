package com.prirorio.app;

import static org.junit.Assert.*;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;

import org.junit.Test;

/** Sessions decrypt messages in any order within the skip limit, and each message only once. */
public class RatchetTest {
    static final byte[] AAD = Crypto.u8("to:b");
    final byte[][] a = id(), b = id();

    static byte[][] id() {
        try {
            KeyPair k = Crypto.genEc();
            return new byte[][] { Crypto.rawPub(k.getPublic()), Crypto.rawPriv(k.getPrivate()) };
        } catch (Exception e) { throw new RuntimeException(e); }
    }
    static byte[] enc(Ratchet r, String s) throws Exception { return r.encrypt(AAD, Crypto.u8(s)); }
    static String dec(Ratchet r, byte[] m) throws Exception { return new String(r.decrypt(Ratchet.parse(m), m, AAD)); }
    /** The responder builds its session from whichever first message it gets. */
    Ratchet accept(byte[] m) throws Exception {
        Ratchet.Hdr h = Ratchet.parse(m);
        assertTrue(h.init);
        return Ratchet.accept(b[0], b[1], h.ek, h.dh);
    }

    @Test
    public void messagesDecryptInAnyOrderAcrossRatchetSteps() throws Exception {
        Ratchet ra = Ratchet.initiate(a[0], a[1], b[0]);
        byte[] a0 = enc(ra, "a0"), a1 = enc(ra, "a1"), a2 = enc(ra, "a2"), a3 = enc(ra, "a3");
        Ratchet rb = accept(a2);
        assertEquals("a2", dec(rb, a2));
        assertEquals("a0", dec(rb, a0));
        // A stored session keeps its chains and skipped keys.
        rb = Ratchet.read(rb.write());

        assertEquals("b0", dec(ra, enc(rb, "b0")));
        // After a reply the initiator stops sending the init fields and starts a new chain;
        // a3 from the old chain is still kept for when it arrives.
        byte[] c0 = enc(ra, "c0");
        assertFalse(Ratchet.parse(c0).init);
        assertEquals("c0", dec(rb, c0));
        assertEquals("a3", dec(rb, a3));
        assertEquals("a1", dec(rb, a1));
        assertEquals("b1", dec(ra, enc(rb, "b1")));
    }

    @Test
    public void replaysForgeriesAndLongGapsAreRefused() throws Exception {
        Ratchet ra = Ratchet.initiate(a[0], a[1], b[0]);
        byte[][] m = new byte[Ratchet.MAX_SKIP + 4][];
        for (int i = 0; i < m.length; i++) m[i] = enc(ra, "m" + i);
        Ratchet rb = accept(m[1]);
        // A responder has nothing to send with until it has read a message.
        assertThrows(IllegalStateException.class, () -> enc(rb, "x"));
        dec(rb, m[1]);
        dec(rb, m[0]);

        // Callers decrypt on a copy and keep it only on success, as here.
        for (byte[] again : new byte[][] { m[1], m[0] })
            assertEquals("dup", assertThrows(GeneralSecurityException.class, () -> dec(rb.copy(), again)).getMessage());

        int hdr = Ratchet.parse(m[2]).len;
        byte[] body = m[2].clone(), header = m[2].clone();
        body[body.length - 1] ^= 1;
        header[hdr - 5] ^= 1;
        for (byte[] bad : new byte[][] { body, header })
            assertThrows(AEADBadTagException.class, () -> dec(rb.copy(), bad));
        assertThrows(AEADBadTagException.class, () -> rb.copy().decrypt(Ratchet.parse(m[2]), m[2], Crypto.u8("to:c")));
        byte[][] c = id();
        Ratchet.Hdr h = Ratchet.parse(m[2]);
        assertThrows(GeneralSecurityException.class, () -> dec(Ratchet.accept(c[0], c[1], h.ek, h.dh), m[2]));

        // Two messages have been read, so MAX_SKIP further ahead is the limit.
        assertEquals("m" + (Ratchet.MAX_SKIP + 2), dec(rb.copy(), m[Ratchet.MAX_SKIP + 2]));
        assertEquals("skip", assertThrows(GeneralSecurityException.class,
                () -> dec(rb.copy(), m[Ratchet.MAX_SKIP + 3])).getMessage());

        byte[] ver = m[2].clone(), neg = m[2].clone();
        ver[0] = 2;
        neg[hdr - 4] = (byte) 0x80;
        for (byte[] bad : new byte[][] { ver, neg, Arrays.copyOf(m[2], 102) })
            assertThrows(IllegalArgumentException.class, () -> Ratchet.parse(bad));
    }
}
