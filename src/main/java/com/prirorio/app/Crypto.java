/*
 * Provides static cryptographic helpers: random bytes, SHA-256, HMAC and HKDF, AES-GCM with the
 * nonce prefixed to the ciphertext, and P-256 key conversion, agreement and signing. seal builds a
 * hybrid message from a fresh ephemeral key pair, ECDH with the recipient's raw 65-byte public
 * key, an HKDF-derived AES key salted with the ephemeral public key, and GCM whose AAD binds the
 * header. open reverses seal by choosing the local key whose 4-byte SHA-256 tag matches. safety
 * turns two public keys into a 60-digit code that does not depend on argument order. Curve
 * parameters are cached once in a shared static field that is filled only through synchronized
 * spec().
 */
package com.prirorio.app;

import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
  /**
   * Single shared generator behind rnd, and so behind every GCM nonce, ephemeral-free random key
   * and newKey.
   */
  static final SecureRandom RNG = new SecureRandom();
  /**
   * Filled lazily by spec() and meant to be read only through it.
   */
  static ECParameterSpec spec;

  public static byte[] rnd(int n) { byte[] b = new byte[n]; RNG.nextBytes(b); return b; }

  public static byte[] sha256(byte[] b) throws NoSuchAlgorithmException {
    return MessageDigest.getInstance("SHA-256").digest(b);
  }
  public static byte[] u8(String s) { return s.getBytes(StandardCharsets.UTF_8); }

  /**
   * Joins the parts in argument order, for example {1,2} and {3} give {1,2,3}; a null part throws
   * NullPointerException.
   */
  public static byte[] cat(byte[]... parts) {
    int n = 0; for (byte[] p : parts) n += p.length;
    byte[] out = new byte[n]; int i = 0;
    for (byte[] p : parts) { System.arraycopy(p, 0, out, i, p.length); i += p.length; }
    return out;
  }

  /**
   * URL-safe alphabet with no padding or line breaks; unb64 uses the same flags, while seal and
   * open use the standard alphabet instead.
   */
  public static String b64(byte[] b) { return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING); }
  public static byte[] unb64(String s) { return Base64.decode(s, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING); }
  /**
   * The id is the first 12 digest bytes as 24 lowercase hex characters.
   */
  public static String idOf(byte[] pub) throws NoSuchAlgorithmException { return hex(sha256(pub), 12); }
  /**
   * 32 random bytes, so encB and decB run AES-256.
   */
  public static String newKey() { return b64(rnd(32)); }

  public static byte[] hkdf(byte[] ikm, byte[] salt, byte[] info, int len)
      throws InvalidKeyException, NoSuchAlgorithmException {
    // HKDF extract-then-expand: the PRK is HMAC(salt, ikm), then each block is HMAC(PRK, previous
    // block | info | counter), with the counter starting at 1.
    byte[] prk = hmac(salt, ikm), out = new byte[len], prev = new byte[0];
    int done = 0; byte ctr = 1;
    while (done < len) {
      prev = hmac(prk, cat(prev, info, new byte[]{ ctr++ }));
      // For len 60, the first block supplies 32 bytes and the second supplies the remaining 28.
      int c = Math.min(prev.length, len - done);
      System.arraycopy(prev, 0, out, done, c); done += c;
    }
    return out;
  }
  public static byte[] hmac(byte[] key, byte[] d) throws InvalidKeyException, NoSuchAlgorithmException {
    Mac m = Mac.getInstance("HmacSHA256");
    // An empty key becomes 32 zero bytes, which matches HKDF's default salt; SecretKeySpec would
    // reject an empty array.
    m.init(new SecretKeySpec(key.length == 0 ? new byte[32] : key, "HmacSHA256"));
    return m.doFinal(d);
  }

  public static byte[] gcmEnc(byte[] key, byte[] pt, byte[] aad) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    // A fresh random 96-bit nonce on each call lets the same key be reused across messages.
    byte[] iv = rnd(12);
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
    if (aad != null) c.updateAAD(aad);
    // The output is the 12-byte nonce, then the ciphertext, then the 16-byte tag, so it is 28
    // bytes longer than pt.
    return cat(iv, c.doFinal(pt));
  }
  public static byte[] gcmDec(byte[] key, byte[] ivCt, byte[] aad) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    // The nonce is read from the first 12 bytes; a wrong key, altered bytes or a different AAD
    // make doFinal throw AEADBadTagException, a subclass of BadPaddingException.
    c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, ivCt, 0, 12));
    if (aad != null) c.updateAAD(aad);
    return c.doFinal(ivCt, 12, ivCt.length - 12);
  }

  public static byte[] encB(String k, byte[] pt) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException { return gcmEnc(unb64(k), pt, null); }
  public static byte[] decB(String k, byte[] b) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException { return gcmDec(unb64(k), b, null); }

  /**
   * Synchronized so that concurrent first calls fill the cache only once.
   */
  public static synchronized ECParameterSpec spec() throws NoSuchAlgorithmException, InvalidParameterSpecException {
    if (spec == null) {
      AlgorithmParameters p = AlgorithmParameters.getInstance("EC");
      p.init(new ECGenParameterSpec("secp256r1"));
      spec = p.getParameterSpec(ECParameterSpec.class);
    }
    return spec;
  }

  public static KeyPair genEc() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
    KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
    g.initialize(new ECGenParameterSpec("secp256r1"));
    return g.generateKeyPair();
  }

  // Raw P-256 curve math.
  public static byte[] fix32(BigInteger x) {
    // toByteArray is signed big-endian, so a 256-bit value may carry a leading zero sign byte (33
    // bytes) or be shorter. The code keeps the last 32 bytes or left-pads with zeros.
    byte[] b = x.toByteArray();
    byte[] out = new byte[32];
    if (b.length >= 32) System.arraycopy(b, b.length - 32, out, 0, 32);
    else System.arraycopy(b, 0, out, 32 - b.length, b.length);
    return out;
  }
  public static byte[] rawPriv(PrivateKey k) { return fix32(((ECPrivateKey) k).getS()); }
  public static byte[] rawPub(PublicKey k) {
    ECPoint w = ((ECPublicKey) k).getW();
    // Uncompressed SEC1 point: 0x04, then X, then Y, each 32 bytes, which is the only form pubFrom
    // accepts.
    byte[] out = new byte[65]; out[0] = 4;
    System.arraycopy(fix32(w.getAffineX()), 0, out, 1, 32);
    System.arraycopy(fix32(w.getAffineY()), 0, out, 33, 32);
    return out;
  }
  public static PrivateKey privFrom(byte[] d) throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException {
    // d is read as an unsigned big-endian scalar.
    return KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(new BigInteger(1, d), spec()));
  }
  public static PublicKey pubFrom(byte[] pub) throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException {
    if (pub.length != 65 || pub[0] != 4) throw new IllegalArgumentException("pub");
    BigInteger x = new BigInteger(1, Arrays.copyOfRange(pub, 1, 33));
    BigInteger y = new BigInteger(1, Arrays.copyOfRange(pub, 33, 65));
    ECParameterSpec sp = spec();
    BigInteger p = ((ECFieldFp) sp.getCurve().getField()).getP();
    // Each coordinate must lie below the field prime p.
    if (x.signum() < 0 || y.signum() < 0 || x.compareTo(p) >= 0 || y.compareTo(p) >= 0) throw new IllegalArgumentException("range");
    BigInteger lhs = y.multiply(y).mod(p);
    // Checks y² = x³ + ax + b mod p before KeyFactory sees the point, so off-curve input fails
    // with IllegalArgumentException.
    BigInteger rhs = x.multiply(x).multiply(x).add(sp.getCurve().getA().multiply(x)).add(sp.getCurve().getB()).mod(p);
    if (!lhs.equals(rhs)) throw new IllegalArgumentException("not on curve");
    return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(x, y), sp));
  }
  public static byte[] ecdh(PrivateKey priv, PublicKey pub) throws InvalidKeyException, NoSuchAlgorithmException {
    KeyAgreement ka = KeyAgreement.getInstance("ECDH");
    ka.init(priv);
    ka.doPhase(pub, true);
    // The raw shared secret is passed through kdf and never used directly as a key.
    return ka.generateSecret();
  }
  /**
   * Any failure, including a malformed signature or wrong key type, returns false instead of
   * throwing.
   */
  public static boolean verify(PublicKey pub, byte[] data, byte[] sig) { try { Signature v = Signature.getInstance("SHA256withECDSA"); v.initVerify(pub); v.update(data); return v.verify(sig); } catch (Exception e) { return false; } }
  public static byte[] sign(PrivateKey priv, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
    Signature s = Signature.getInstance("SHA256withECDSA"); s.initSign(priv); s.update(data); return s.sign();
  }
  /**
   * The 4-byte tag lets open pick the matching key without trial decryption.
   */
  public static byte[] tagOf(byte[] pub) throws NoSuchAlgorithmException { return Arrays.copyOf(sha256(pub), 4); }
  public static byte[] kdf(byte[] shared, byte[] ePub, String ctx) throws InvalidKeyException, NoSuchAlgorithmException {
    // The salt is the ephemeral public key and the info is a fixed label plus ctx, so each ctx
    // value yields a different key.
    return hkdf(shared, ePub, cat(u8("mnm2-ecies|"), u8(ctx)), 32);
  }

  // Wire format: version 2 | key tag (4) | ephemeral public key (65) | GCM blob (nonce + ciphertext).
  public static String seal(String ctx, byte[] recipientPub, byte[] pt) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    // A new ephemeral pair for each message gives every message a fresh shared secret.
    KeyPair e = genEc();
    byte[] epub = rawPub(e.getPublic());
    byte[] shared = ecdh(e.getPrivate(), pubFrom(recipientPub));
    byte[] key = kdf(shared, epub, ctx);
    byte[] tag = tagOf(recipientPub);
    // The AAD covers the tag, the ephemeral key and ctx, so altering the header or opening under
    // another ctx fails the GCM check.
    byte[] aad = cat(tag, epub, u8(ctx));
    byte[] sealed = gcmEnc(key, pt, aad);
    // For an empty pt the decoded blob is 1+4+65+12+16 = 98 bytes.
    return Base64.encodeToString(cat(new byte[]{ 2 }, tag, epub, sealed), Base64.NO_WRAP);
  }
  public static byte[] open(String ctx, String msgB64, List<byte[][]> myKeys) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    byte[] m = Base64.decode(msgB64, Base64.NO_WRAP);
    // 98 bytes is the smallest valid message: version, tag, ephemeral key, nonce and GCM tag.
    if (m.length < 1 + 4 + 65 + 28 || m[0] != 2) throw new IllegalArgumentException("fmt");
    byte[] tag = Arrays.copyOfRange(m, 1, 5);
    byte[] epub = Arrays.copyOfRange(m, 5, 70);
    byte[] sealed = Arrays.copyOfRange(m, 70, m.length);
    // Each entry holds k[0], a raw 65-byte public key, and k[1], a raw private scalar. Only the
    // first entry whose tag matches is tried, and a failed decryption there throws without trying
    // later entries.
    for (byte[][] k : myKeys) {
      if (!Arrays.equals(tagOf(k[0]), tag)) continue;
      byte[] shared = ecdh(privFrom(k[1]), pubFrom(epub));
      byte[] key = kdf(shared, epub, ctx);
      byte[] aad = cat(tag, epub, u8(ctx));
      return gcmDec(key, sealed, aad);
    }
    // Reached when no entry's tag matches the message tag.
    throw new IllegalStateException("nokey");
  }
  /**
   * n must not exceed b.length.
   */
  public static String hex(byte[] b, int n) { StringBuilder s = new StringBuilder(); for (int i = 0; i < n; i++) s.append(String.format("%02x", b[i])); return s.toString(); }
  public static String safety(byte[] a, byte[] b) throws InvalidKeyException, NoSuchAlgorithmException {
    // Puts the key that is smaller by the first differing unsigned byte first, so safety(a,b)
    // equals safety(b,a) whenever the keys differ within their common length.
    for (int i = 0; i < a.length && i < b.length; i++) {
      int x = (a[i] & 255) - (b[i] & 255);
      if (x > 0) { byte[] t = a; a = b; b = t; break; }
      if (x < 0) break;
    }
    byte[] m = cat(u8("lockq-safety-v1|"), a, b), w = m;
    // The 5200 chained hashes make each computation cost 5200 SHA-256 calls.
    for (int i = 0; i < 5200; i++) w = sha256(cat(w, a, b));
    // 60 bytes give 12 groups of 5 bytes each.
    byte[] out = hkdf(w, new byte[32], u8("lockq-safety-digits"), 60);
    StringBuilder s = new StringBuilder();
    for (int g = 0; g < 12; g++) {
      long v = 0;
      // Five bytes read big-endian form a 40-bit value that fits in a long; mod 100000 gives five
      // zero-padded digits.
      for (int j = 0; j < 5; j++) v = (v << 8) | (out[g * 5 + j] & 255);
      s.append(String.format("%05d", v % 100000));
      // Groups are joined by two spaces, with a newline after every fourth group, giving three
      // lines of four groups and no trailing separator.
      if (g < 11) s.append(g % 4 == 3 ? "\n" : "  ");
    }
    return s.toString();
  }
}
