package com.prirorio.app;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

/** App PIN, stored as a 16-byte salt plus a PBKDF2 hash.  No hash means
 *  the PIN is off.
 *
 *  Wrong entries back off (0 · 30s · 60s · 5m · 15m, persisted as an
 *  absolute wall-clock time) and the pad stays dead until the deadline.
 */
public class Lock {
  /**
   * Match the 4 to 12 digit range in validFormat.
   */
  static final int MIN = 4, MAX = 12;
  // auto-lock choices in seconds
  static final int[] AUTO = { 0, 60, 300, 3600, 18000 };
  /**
   * True at process start, so an enabled PIN is asked for on first launch.
   */
  static volatile boolean locked = true;
  static volatile boolean showing;         // pad is on screen
  static volatile long leftAt;             // when the app last went to the background
  /**
   * Count of started activities; the 0 to 1 step is a return from the background.
   */
  private static int started;

  public static boolean enabled() {
    return Store.p != null
        && !Store.s("pin_h", "").isEmpty();
  }
  public static int length() { return Store.i("pin_n", MIN); }

  public static boolean needed() {
    return enabled() && locked && !showing;
  }

  /** Relocks when the app comes back after being away at least the
   *  auto-lock time (never less than 2 s). */
  public static synchronized void onStart() {
    // leftAt > 0 means the app has been in the background at least once.
    if (started++ == 0 && enabled() && !locked && leftAt > 0) {
      // An auto-lock of 0 still waits 2000 ms; 300 s gives 300000 ms.
      long max = Math.max(autoSec() * 1000L, 2000L);
      if (System.currentTimeMillis() - leftAt >= max) locked = true;
    }
  }
  public static synchronized void onStop() {
    if (started > 0 && --started == 0) leftAt = System.currentTimeMillis();
  }

  public static byte[] kdf(String pin, byte[] salt) throws java.security.InvalidKeyException,
                                                    java.security.NoSuchAlgorithmException,
                                                    java.security.spec.InvalidKeySpecException {
    // Changing the iteration count or length makes every stored hash fail to match.
    return Kdf.pbkdf2(pin, salt, 120_000, 32);
  }

  public static boolean validFormat(String p) {
    return p != null && p.matches("[0-9]{4,12}");
  }

  public static void set(String p)
      throws java.security.InvalidKeyException, java.security.NoSuchAlgorithmException,
             java.security.spec.InvalidKeySpecException {
    byte[] salt = new byte[16];
    new SecureRandom().nextBytes(salt);
    // Written synchronously, and the failure count and deadline are reset with the new PIN.
    Store.p.edit()
        .putString("pin_s", Base64.encodeToString(salt, Base64.NO_WRAP))
        .putString("pin_h", Base64.encodeToString(kdf(p, salt), Base64.NO_WRAP))
        .putInt("pin_n", p.length())
        .putInt("pin_f", 0).putLong("pin_until", 0).commit();
    locked = false;
  }

  public static void clear() {
    // turning the PIN off also forgets the auto-lock setting
    Store.p.edit().remove("pin_s").remove("pin_h").remove("pin_n")
        .remove("pin_f").remove("pin_until").remove("pin_auto").commit();
    locked = false;
  }

  /** Constant-time compare of the derived hash; counts failures and sets
   *  the backoff deadline. */
  public static synchronized boolean check(String p) {
    if (!enabled()) return true;
    // During a backoff an entry is refused without deriving a hash or counting a failure.
    if (waitMs() > 0) return false;
    try {
      byte[] salt = Base64.decode(Store.s("pin_s", ""), Base64.NO_WRAP);
      byte[] want = Base64.decode(Store.s("pin_h", ""), Base64.NO_WRAP);
      if (MessageDigest.isEqual(want, kdf(p, salt))) {
        Store.p.edit().putInt("pin_f", 0).putLong("pin_until", 0).apply();
        return true;
      }
    } catch (Exception ignored) {}
    int f = Store.i("pin_f", 0) + 1;
    // Failures 1 to 4 cost nothing. The 5th waits 30 s, the 6th 60 s, the 7th 5 min, and the 8th
    // and later 15 min each.
    long ms = f < 5 ? 0 : f == 5 ? 30_000 : f == 6 ? 60_000 : f == 7 ? 300_000 : 900_000;
    // Written synchronously, so the deadline survives the process being killed.
    Store.p.edit().putInt("pin_f", f)
        .putLong("pin_until", ms > 0 ? System.currentTimeMillis() + ms : 0).commit();
    return false;
  }

  public static long waitMs() {
    return Math.max(0, Store.p.getLong("pin_until", 0) - System.currentTimeMillis());
  }

  /**
   * 60 s when never set.
   */
  public static int autoSec() { return Store.i("pin_auto", 60); }
}
