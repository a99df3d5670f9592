/*
 * Keeps one end-to-end encrypted session. A handshake mixes two ECDH outputs into a root key. A
 * Diffie-Hellman ratchet then derives new receive and send chains whenever the peer's ratchet key
 * changes, and each chain step gives one key per message. The initiator calls initiate and can
 * send at once, while the responder calls accept and can send only after its first decrypt, whose
 * dhStep creates the chains. Callers parse a received message's header, then pass it with the same
 * message bytes to decrypt. write and read save and restore the whole state, including the keys
 * kept for messages that arrive out of order.
 */
package com.prirorio.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class Ratchet {
    /**
     * Version byte at the start of every message header, and parse rejects any other value; the
     * saved-state format from write uses its own leading byte, 1.
     */
    static final byte VER = 3;
    static final int MAX_SKIP = 1000;
    /**
     * read also rejects saved state that claims more skipped keys than this.
     */
    static final int MAX_KEEP = 2000;
    static final byte[] Z32 = new byte[32];

    /**
     * Own current ratchet key pair as raw encodings, replaced on every dhStep; for a responder it
     * starts as its identity key pair.
     */
    byte[] dhsPub;
    byte[] dhsPriv;
    /**
     * Peer's current ratchet public key; it stays null for a responder until the first decrypt, so
     * that message always goes through dhStep.
     */
    byte[] dhr;
    /**
     * Root key; cks and ckr are the sending and receiving chain keys, each replaced on every
     * message step.
     */
    byte[] rk;
    byte[] cks;
    byte[] ckr;
    /**
     * ns counts messages sent on the current sending chain and nr the messages consumed on the
     * receiving chain; pn is the length of the previous sending chain and goes into headers so the
     * peer can save keys for the tail of that chain.
     */
    int ns;
    int nr;
    int pn;
    /**
     * Initiator's handshake block, repeated in every outgoing header until the first successful
     * decrypt clears it; its fields match what accept takes.
     */
    byte[] iEk;
    byte[] iTag;
    byte[] iDh;
    /**
     * Message keys derived for message numbers passed over, oldest first; decrypt scans the whole
     * list for each message.
     */
    final ArrayList<Sk> skipped = new ArrayList<Sk>();
    /**
     * First 8 bytes of SHA-256 of the initiator's ephemeral key, computed the same way by initiate
     * and accept.
     */
    byte[] hid;
    /**
     * Creation time and time of the last send in milliseconds; encrypt updates used, decrypt does
     * not.
     */
    long made;
    long used;

    /**
     * Parsed message header; len is the header's byte length, which is where the ciphertext
     * begins.
     */
    public static class Hdr {
        boolean init;
        byte[] ek;
        byte[] tag;
        byte[] dh;
        byte[] rpub;
        int pn;
        int n;
        int len;
    }

    public Ratchet() {
        made = System.currentTimeMillis();
        used = made;
    }

    /**
     * False for a responder until the first decrypt has run dhStep.
     */
    public boolean canSend() {
        return cks != null;
    }

    public static byte[] dh(byte[] myPriv, byte[] theirPub) throws InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException {
        return Crypto.ecdh(Crypto.privFrom(myPriv), Crypto.pubFrom(theirPub));
    }

    public static byte[] hid(byte[] pub) throws NoSuchAlgorithmException {
        return Arrays.copyOf(Crypto.sha256(pub), 8);
    }

    /**
     * Big-endian encoding that r32 reads back; for example 258 gives 00 00 01 02.
     */
    public static byte[] i32(int value) {
        return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16),
                (byte) (value >>> 8), (byte) value };
    }

    /**
     * Mixes an ephemeral-to-identity ECDH and an identity-to-identity ECDH into the shared secret.
     * It then takes one root step at once, using the peer's identity key as the peer's first
     * ratchet key. The responder repeats that step in dhStep, because accept makes the responder's
     * identity pair its ratchet pair.
     */
    public static Ratchet initiate(byte[] myIdPub, byte[] myIdPriv, byte[] theirIdPub)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, InvalidParameterSpecException {
        KeyPair eph = Crypto.genEc();
        byte[] ephPub = Crypto.rawPub(eph.getPublic());
        byte[] dh1 = Crypto.ecdh(eph.getPrivate(), Crypto.pubFrom(theirIdPub));
        byte[] dh2 = dh(myIdPriv, theirIdPub);
        byte[] sk = sk(dh1, dh2, ephPub, myIdPub, Crypto.tagOf(theirIdPub));

        Ratchet ratchet = new Ratchet();
        KeyPair dhs = Crypto.genEc();
        ratchet.dhsPub = Crypto.rawPub(dhs.getPublic());
        ratchet.dhsPriv = Crypto.rawPriv(dhs.getPrivate());
        ratchet.dhr = theirIdPub.clone();
        byte[][] rootChain = kdfRk(sk, dh(ratchet.dhsPriv, ratchet.dhr));
        ratchet.rk = rootChain[0];
        ratchet.cks = rootChain[1];
        // Stored so that each header carries the handshake block until a reply decrypts.
        ratchet.iEk = ephPub;
        ratchet.iTag = Crypto.tagOf(theirIdPub);
        ratchet.iDh = myIdPub.clone();
        ratchet.hid = hid(ephPub);
        return ratchet;
    }

    /** Shared secret from both DH outputs, bound to the ephemeral key, the initiator's identity key and the responder's tag. */
    public static byte[] sk(byte[] dh1, byte[] dh2, byte[] ephPub, byte[] initiatorIdPub, byte[] responderTag)
            throws InvalidKeyException, NoSuchAlgorithmException {
        return Crypto.hkdf(Crypto.cat(dh1, dh2), Z32,
                Crypto.cat(Crypto.u8("lockq3-x3dh|"), ephPub, initiatorIdPub, responderTag), 32);
    }

    /**
     * Derives the same shared secret as initiate with the sides of each ECDH swapped: own identity
     * private key with the peer's ephemeral key, and with the peer's identity key. No chains are
     * set here; rk is the raw shared secret, and the first received ratchet key triggers dhStep.
     */
    public static Ratchet accept(byte[] myIdPub, byte[] myIdPriv, byte[] theirEph, byte[] theirIdPub)
            throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, InvalidParameterSpecException {
        byte[] dh1 = dh(myIdPriv, theirEph);
        byte[] dh2 = dh(myIdPriv, theirIdPub);
        byte[] sk = sk(dh1, dh2, theirEph, theirIdPub, Crypto.tagOf(myIdPub));

        Ratchet ratchet = new Ratchet();
        ratchet.dhsPub = myIdPub.clone();
        ratchet.dhsPriv = myIdPriv.clone();
        ratchet.rk = sk;
        ratchet.hid = hid(theirEph);
        return ratchet;
    }

    /**
     * HKDF with the DH output as input key material and the old root key as salt; the 64 bytes
     * split into the new root key and a new chain key.
     */
    public static byte[][] kdfRk(byte[] rootKey, byte[] dhOut) throws InvalidKeyException,
            NoSuchAlgorithmException {
        byte[] result = Crypto.hkdf(dhOut, rootKey, Crypto.u8("lockq3-rk"), 64);
        return new byte[][] { Arrays.copyOfRange(result, 0, 32),
                Arrays.copyOfRange(result, 32, 64) };
    }

    /**
     * Index 0 is the next chain key, an HMAC over byte 2, and index 1 is the message chain key, an
     * HMAC over byte 1, which msgKey expands; the distinct constants keep the two outputs apart.
     */
    public static byte[][] kdfCk(byte[] chainKey) throws InvalidKeyException, NoSuchAlgorithmException {
        return new byte[][] { Crypto.hmac(chainKey, new byte[] { 2 }),
                Crypto.hmac(chainKey, new byte[] { 1 }) };
    }

    /**
     * Expands a message chain key into the 32-byte key given to gcmEnc and gcmDec.
     */
    public static byte[] msgKey(byte[] messageChainKey) throws InvalidKeyException,
            NoSuchAlgorithmException {
        return Crypto.hkdf(messageChainKey, Z32, Crypto.u8("lockq3-mk"), 32);
    }

    /**
     * Header layout: version, init flag, [ephemeral key (65), tag (4), identity key (65)],
     * ratchet key (65), previous chain length (4), message number (4).
     */
    public static Hdr parse(byte[] data) {
        // Rejects short input, a wrong version or an init flag other than 0 or 1 before copying
        // anything.
        if (data.length < 103 || data[0] != VER || (data[1] != 0 && data[1] != 1)) {
            throw new IllegalArgumentException("fmt");
        }
        Hdr header = new Hdr();
        header.init = data[1] == 1;
        int offset = 2;
        if (header.init) {
            if (data.length < 237) {
                throw new IllegalArgumentException("fmt");
            }
            header.ek = Arrays.copyOfRange(data, offset, offset + 65);
            header.tag = Arrays.copyOfRange(data, offset + 65, offset + 69);
            header.dh = Arrays.copyOfRange(data, offset + 69, offset + 134);
            // The header is 2+73=75 bytes without the init block and 2+134+73=209 bytes with it.
            offset += 134;
        }
        header.rpub = Arrays.copyOfRange(data, offset, offset + 65);
        header.pn = r32(data, offset + 65);
        header.n = r32(data, offset + 69);
        header.len = offset + 73;
        // A counter with its top bit set decodes as negative and is rejected.
        if (header.pn < 0 || header.n < 0) {
            throw new IllegalArgumentException("fmt");
        }
        return header;
    }

    public static int r32(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    /**
     * Advances the sending chain first, then writes the header with the current ns and increments
     * ns afterwards, so the first message on a chain carries 0. The header is both prefixed to the
     * output and authenticated together with the caller's aad. The receiver must therefore pass
     * the same aad, and any change to the header fails decryption.
     */
    public byte[] encrypt(byte[] aad, byte[] plaintext) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (cks == null) {
            throw new IllegalStateException("nosend");
        }
        byte[][] step = kdfCk(cks);
        cks = step[0];

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        header.write(VER);
        header.write(iEk != null ? 1 : 0);
        if (iEk != null) {
            header.write(iEk);
            header.write(iTag);
            header.write(iDh);
        }
        header.write(dhsPub);
        header.write(i32(pn));
        header.write(i32(ns));
        ns++;
        used = System.currentTimeMillis();

        byte[] headerBytes = header.toByteArray();
        byte[] messageKey = msgKey(step[1]);
        byte[] sealed = Crypto.gcmEnc(messageKey, plaintext, Crypto.cat(headerBytes, aad));
        return Crypto.cat(headerBytes, sealed);
    }

    /**
     * Expects header to be parse's result for message. Saved skipped keys are tried first. A known
     * ratchet key then rejects message numbers already consumed, while a new key saves the rest of
     * the old receiving chain up to pn and ratchets. Keys up to n are then saved and the next one
     * decrypts. Example: with nr 2 and n 5, keys 2, 3 and 4 are saved, message 5 uses the next
     * key, and nr ends at 6.
     */
    public byte[] decrypt(Hdr header, byte[] message, byte[] aad)
            throws GeneralSecurityException {
        byte[] headerBytes = Arrays.copyOf(message, header.len);
        byte[] ciphertext = Arrays.copyOfRange(message, header.len, message.length);
        byte[] fullAad = Crypto.cat(headerBytes, aad);

        for (int i = 0; i < skipped.size(); i++) {
            Sk sk = skipped.get(i);
            if (sk.n == header.n && Arrays.equals(sk.pub, header.rpub)) {
                byte[] plaintext = Crypto.gcmDec(msgKey(sk.mk), ciphertext, fullAad);
                // The saved key is removed only after gcmDec returns, so a failed decryption keeps
                // it in the list.
                skipped.remove(i);
                return plaintext;
            }
        }

        if (dhr != null && Arrays.equals(dhr, header.rpub)) {
            if (header.n < nr) {
                throw new GeneralSecurityException("dup");
            }
        } else {
            // The old chain ends at the sender's pn, so keys for its unreceived tail are saved
            // under the old dhr before dhStep replaces it.
            skip(header.pn);
            dhStep(header.rpub);
        }
        skip(header.n);

        byte[][] step = kdfCk(ckr);
        ckr = step[0];
        nr++;
        byte[] plaintext = Crypto.gcmDec(msgKey(step[1]), ciphertext, fullAad);

        // Once any message decrypts, later headers leave out the init block.
        iEk = null;
        iTag = null;
        iDh = null;
        return plaintext;
    }

    /** Keeps the message keys of messages not received yet, at most MAX_SKIP at once and MAX_KEEP in total. */
    public void skip(int until) throws GeneralSecurityException {
        // Without a receiving chain there is nothing to derive.
        if (ckr == null) return;
        // Example: nr 5 and until 1006 is a gap of 1001 and throws; an until at or below nr saves
        // nothing.
        if (until - nr > MAX_SKIP) {
            throw new GeneralSecurityException("skip");
        }
        while (nr < until) {
            byte[][] step = kdfCk(ckr);
            ckr = step[0];
            Sk skippedKey = new Sk();
            // Keyed by ratchet key and message number, the same pair decrypt matches on.
            skippedKey.pub = dhr;
            skippedKey.n = nr;
            skippedKey.mk = step[1];
            skipped.add(skippedKey);
            // Drops the oldest saved key once the list exceeds MAX_KEEP.
            if (skipped.size() > MAX_KEEP) {
                skipped.remove(0);
            }
            nr++;
        }
    }

    /**
     * Saves ns as pn for later headers and resets both counters. It then takes two root steps. The
     * own current private key with the new remote key gives the receiving chain. A fresh key pair
     * with the same remote key gives the sending chain, and later headers carry that pair's public
     * key.
     */
    public void dhStep(byte[] remotePub) throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException {
        pn = ns;
        ns = 0;
        nr = 0;
        dhr = remotePub;
        byte[][] rootChain = kdfRk(rk, dh(dhsPriv, dhr));
        rk = rootChain[0];
        ckr = rootChain[1];
        KeyPair keyPair = Crypto.genEc();
        dhsPub = Crypto.rawPub(keyPair.getPublic());
        dhsPriv = Crypto.rawPriv(keyPair.getPrivate());
        rootChain = kdfRk(rk, dh(dhsPriv, dhr));
        rk = rootChain[0];
        cks = rootChain[1];
    }

    /**
     * Serializes every field in a fixed order that read must follow exactly.
     */
    public byte[] write() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        output.writeByte(1);
        wb(output, dhsPub);
        wb(output, dhsPriv);
        wb(output, dhr);
        wb(output, rk);
        wb(output, cks);
        wb(output, ckr);
        output.writeInt(ns);
        output.writeInt(nr);
        output.writeInt(pn);
        wb(output, iEk);
        wb(output, iTag);
        wb(output, iDh);
        wb(output, hid);
        output.writeLong(made);
        output.writeLong(used);
        output.writeInt(skipped.size());
        for (Sk skippedKey : skipped) {
            wb(output, skippedKey.pub);
            output.writeInt(skippedKey.n);
            wb(output, skippedKey.mk);
        }
        return buffer.toByteArray();
    }

    /**
     * Length-prefixed bytes, with length -1 standing for null so that rb restores null.
     */
    public static void wb(DataOutputStream output, byte[] value) throws IOException {
        if (value == null) {
            output.writeInt(-1);
            return;
        }
        output.writeInt(value.length);
        output.write(value);
    }

    public static Ratchet read(byte[] data) throws IOException {
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
        if (input.readByte() != 1) {
            throw new IOException("ver");
        }
        Ratchet ratchet = new Ratchet();
        ratchet.dhsPub = rb(input);
        ratchet.dhsPriv = rb(input);
        ratchet.dhr = rb(input);
        ratchet.rk = rb(input);
        ratchet.cks = rb(input);
        ratchet.ckr = rb(input);
        ratchet.ns = input.readInt();
        ratchet.nr = input.readInt();
        ratchet.pn = input.readInt();
        ratchet.iEk = rb(input);
        ratchet.iTag = rb(input);
        ratchet.iDh = rb(input);
        ratchet.hid = rb(input);
        ratchet.made = input.readLong();
        ratchet.used = input.readLong();
        int skippedCount = input.readInt();
        // Caps the count at MAX_KEEP, the most that skip keeps.
        if (skippedCount < 0 || skippedCount > MAX_KEEP) {
            throw new IOException("n");
        }
        for (int i = 0; i < skippedCount; i++) {
            Sk skippedKey = new Sk();
            skippedKey.pub = rb(input);
            skippedKey.n = input.readInt();
            skippedKey.mk = rb(input);
            ratchet.skipped.add(skippedKey);
        }
        return ratchet;
    }

    /**
     * Returns null for any negative length and rejects lengths over 200 before allocating.
     */
    public static byte[] rb(DataInputStream input) throws IOException {
        int length = input.readInt();
        if (length < 0) return null;
        if (length > 200) {
            throw new IOException("len");
        }
        byte[] value = new byte[length];
        input.readFully(value);
        return value;
    }

    /**
     * Deep copy through serialization, so the copy shares no arrays and no list with this
     * instance.
     */
    public Ratchet copy() throws IOException {
        return read(write());
    }

    /**
     * One saved message key: the sender's ratchet key, the message number and the message chain
     * key before msgKey expands it.
     */
    public static class Sk {
        byte[] pub;
        int n;
        byte[] mk;
    }
}
