/*
 * Full-screen PIN pad that blocks the app until Lock.check accepts a PIN. Key taps build the entry
 * in press(), which redraws the dots and submits as soon as the entry reaches the stored PIN
 * length. While Lock's backoff deadline is running, key taps are ignored and a countdown reruns
 * itself once per second. Setting Lock.showing while the screen is up keeps Lock.needed() from
 * asking for a second pad. "Forgot" offers to wipe all app data and restart from the main screen.
 */
package com.prirorio.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/** PIN entry screen with its own numeric keypad; a completed entry is
 *  checked with Lock.check. */
public class LockActivity extends BaseAct {
  /**
   * Digits entered so far; cleared after a wrong PIN.
   */
  final StringBuilder in = new StringBuilder();
  final Handler h = new Handler(Looper.getMainLooper());
  TextView dots, msg;
  /**
   * True while a countdown is on screen, so the message is cleared only once when the backoff
   * ends.
   */
  boolean waiting;

  final Runnable tick = new Runnable() { public void run() { updMsg(); } };

  @Override public boolean canRecreate() { return false; }

  @Override public void onCreate(Bundle b) {
    super.onCreate(b);
    // no screenshots or recents thumbnail
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    Lock.showing = true;

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(UI.BG);
    root.setGravity(Gravity.CENTER_HORIZONTAL);
    int pad = UI.dp(this, 24);
    root.setPadding(pad, UI.dp(this, 36), pad, pad);

    TextView lock = UI.tv(this, "🔒", 44, Color.WHITE, false);
    lock.setGravity(Gravity.CENTER);
    root.addView(lock);

    TextView t = UI.tv(this, getString(R.string.lock_enter),
        22, Color.WHITE, true);
    t.setGravity(Gravity.CENTER);
    t.setPadding(0, UI.dp(this, 10), 0, UI.dp(this, 10));
    root.addView(t);

    dots = UI.tv(this, "", 34, UI.ACC, true);
    dots.setGravity(Gravity.CENTER);
    dots.setLetterSpacing(0.3f);
    root.addView(dots);

    msg = UI.tv(this, "", 15, 0xFFFF6B6B, false);
    msg.setGravity(Gravity.CENTER);
    msg.setMinHeight(UI.dp(this, 40));
    msg.setPadding(0, UI.dp(this, 8), 0, UI.dp(this, 8));
    root.addView(msg);

    // our own numeric keypad
    String[][] keys = { {"1","2","3"}, {"4","5","6"}, {"7","8","9"}, {"","0","⌫"} };
    for (String[] row : keys) {
      LinearLayout r = new LinearLayout(this);
      r.setOrientation(LinearLayout.HORIZONTAL);
      for (String k : row) {
        TextView c = UI.tv(this, k, 28, Color.WHITE, true);
        c.setGravity(Gravity.CENTER);
        // The blank key gets no background and no listener and stays an inert spacer.
        if (!k.isEmpty()) {
          c.setBackground(UI.rr(this, UI.CARD, 40));
          c.setOnClickListener(vv -> press(k));
        }
        // Zero width with weight 1 gives each key in a row an equal share of the width.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            0, UI.dp(this, 68), 1);
        int m = UI.dp(this, 6);
        lp.setMargins(m, m, m, m);
        r.addView(c, lp);
      }
      root.addView(r, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    TextView forgot = UI.tv(this, getString(R.string.lock_forgot),
        16, 0xFF9A9A9A, false);
    forgot.setGravity(Gravity.CENTER);
    forgot.setPadding(0, UI.dp(this, 18), 0, UI.dp(this, 10));
    forgot.setOnClickListener(v -> forgot());
    root.addView(forgot);

    setContentView(root);
    draw();
    updMsg();
  }

  public void press(String k) {
    // During backoff a tap only refreshes the countdown and changes nothing.
    if (Lock.waitMs() > 0) { updMsg(); return; }
    if (k.equals("⌫")) {
      if (in.length() > 0) in.deleteCharAt(in.length() - 1);
      draw();
      return;
    }
    // Entry never grows past Lock.MAX digits, even when the stored length is shorter.
    if (in.length() >= Lock.MAX) return;
    in.append(k);
    draw();
    // auto-submit once the PIN's length is reached
    if (in.length() == Lock.length()) {
      if (Lock.check(in.toString())) {
        Lock.locked = false;
        finish();
        overridePendingTransition(0, 0);
      } else {
        // After a wrong PIN the entry restarts empty; Lock.check has already counted the failure
        // and may have set a backoff that updMsg then shows.
        in.setLength(0);
        draw();
        msg.setText(R.string.lock_wrong);
        updMsg();
      }
    }
  }

  public void draw() {
    // filled dots for entered digits, empty ones up to the PIN's length
    StringBuilder s = new StringBuilder();
    int n = Lock.length();
    // Example: stored length 4 with 2 digits typed gives "●●○○".
    for (int i = 0; i < Math.max(n, in.length()); i++)
      s.append(i < in.length() ? "●" : "○");
    dots.setText(s.toString());
  }

  public void updMsg() {
    h.removeCallbacks(tick);
    long ms = Lock.waitMs();
    if (ms > 0) {
      waiting = true;
      // Rounds up so the countdown never shows 0 while time remains: 29,001 ms shows 30.
      msg.setText(getString(R.string.lock_wait, (int) ((ms + 999) / 1000)));
      // Reruns each second until waitMs() reaches 0; removing the old callback first keeps only
      // one tick pending.
      h.postDelayed(tick, 1000);
    } else if (waiting) {
      // backoff over: clear the countdown
      waiting = false;
      msg.setText("");
    }
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // Stops the pending tick so it cannot touch views after the screen is gone.
    h.removeCallbacks(tick);
    Lock.showing = false;
  }

  @Override public void onBackPressed() {
    // back can't bypass the lock; send the task to the background
    moveTaskToBack(true);
  }

  /**
   * The pad itself must not trigger a lock check, or it would ask for itself.
   */
  @Override public boolean needsLock() { return false; }

  public void forgot() {
    AlertDialog.Builder b = new AlertDialog.Builder(this);
    b.setTitle(R.string.lock_forgot);
    b.setMessage(R.string.lock_forgot_warn);
    b.setPositiveButton(R.string.lock_erase, (dialog, which) -> {
      // wipe everything and restart from the main screen
      Store.reset();
      Net.kick();
      Lock.showing = false;
      startActivity(new Intent(this, MainActivity.class)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
      finish();
    });
    b.setNegativeButton(R.string.cancel, null);
    b.show();
  }
}
