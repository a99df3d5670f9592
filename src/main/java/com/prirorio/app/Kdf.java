/*
 * Derives key bytes by PBKDF2 with HMAC-SHA-256. It asks the platform's PBKDF2WithHmacSHA256
 * factory first and falls back to a hand-written loop only when that algorithm is missing. The
 * fallback takes the password as UTF-8 bytes and builds the output one HMAC-sized block at a time.
 */
package com.prirorio.app;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** PBKDF2-HMAC with SHA-256. Where the PBKDF2WithHmacSHA256 factory is
    missing, it is computed by hand. */
final class Kdf {
    private Kdf() {
    }

    /** Derives {@code length} key bytes from the password and salt. */
    public static byte[] pbkdf2(String pass, byte[] salt, int rounds, int length)
            throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        char[] secret = pass.toCharArray();
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            // PBEKeySpec takes the key length in bits, hence length * 8; a 32-byte request asks
            // for 256 bits.
            return factory.generateSecret(new PBEKeySpec(secret, salt, rounds, length * 8)).getEncoded();
        } catch (NoSuchAlgorithmException missingFactory) {
            return manual(pass.getBytes(StandardCharsets.UTF_8), salt, rounds, length);
        } finally {
            // The copied password chars are zeroed on every path out, whether the result came from
            // the factory, from the fallback, or from an exception.
            Arrays.fill(secret, '\0');
        }
    }

    /** PBKDF2-HMAC-SHA-256 written out by hand. */
    public static byte[] manual(byte[] pass, byte[] salt, int rounds, int length)
            throws InvalidKeyException, NoSuchAlgorithmException {
        Mac hmac = Mac.getInstance("HmacSHA256");
        // SecretKeySpec rejects an empty key array, so an empty password is replaced by a one-byte
        // array.
        SecretKey key = new SecretKeySpec(pass.length == 0 ? new byte[1] : pass, "HmacSHA256");
        hmac.init(key);
        byte[] out = new byte[length];
        final int h = hmac.getMacLength();
        // This is the ceiling of length / h. With h = 32, a 40-byte request needs 2 blocks, and
        // the second block contributes 8 bytes.
        int blocks = (length + h - 1) / h;
        for (int i = 1; i <= blocks; i++) {
            hmac.update(salt);
            // The block number goes after the salt as a 4-byte big-endian integer, starting at 1.
            byte[] idx = {
                    (byte) (i >>> 24),
                    (byte) (i >>> 16),
                    (byte) (i >>> 8),
                    (byte) i
            };
            hmac.update(idx);
            // doFinal resets the Mac under the same key, so each later call hashes only its own
            // input. A rounds value of 1 or less skips the loop, leaving just this first result.
            byte[] u = hmac.doFinal();
            byte[] acc = u.clone();
            for (int j = 1; j < rounds; j++) {
                u = hmac.doFinal(u);
                for (int b = 0; b < acc.length; b++) {
                    acc[b] ^= u[b];
                }
            }
            // Block i fills bytes from (i-1)*h onward, and the last block is cut to whatever room
            // is left in out.
            int start = (i - 1) * h;
            System.arraycopy(acc, 0, out, start, Math.min(h, length - start));
        }
        return out;
    }
}
