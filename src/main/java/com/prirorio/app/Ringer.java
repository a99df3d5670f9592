/*
 * Plays the default ringtone in normal ringer mode, vibrates unless the phone is silent, and holds
 * a partial wake lock for up to a minute. All of this lives in static fields so that stop can undo
 * what start began. Both methods synchronize on the class and check the ringing flag, so repeated
 * start calls do nothing until stop runs.
 */
package com.prirorio.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

/** Rings for an incoming call: looping ringtone, vibration and a partial wake lock. */
public class Ringer {
    private static Ringtone ring;
    private static Vibrator vibrator;
    private static PowerManager.WakeLock wakeLock;
    private static boolean ringing;

    public static synchronized void start(Context ctx) {
        // Returns early while ringing, so the objects from the first call stay the ones stop
        // releases.
        if (ringing || ctx == null) return;
        ringing = true;
        try {
            PowerManager power = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mnm:ring");
            wakeLock.acquire(60_000);   // Released automatically after a minute at the latest.
        } catch (Exception ignored) {}
        try {
            AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            int mode = audio.getRingerMode();
            if (mode == AudioManager.RINGER_MODE_NORMAL) {
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                ring = RingtoneManager.getRingtone(ctx, uri);
                if (ring != null) {
                    ring.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                    // Looping needs API 28; on older versions the ringtone plays once.
                    if (Build.VERSION.SDK_INT >= 28) ring.setLooping(true);
                    ring.play();
                }
            }
            if (mode != AudioManager.RINGER_MODE_SILENT) {          // vibration even on vibrate-only
                vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
                // Waveform with no delay, 700 ms on and 900 ms off, repeating from index 0 until
                // cancel.
                if (vibrator != null)
                    vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 700, 900}, 0));
            }
        } catch (Exception ignored) {}
    }

    public static synchronized void stop() {
        if (!ringing) return;
        ringing = false;
        try {
            if (ring != null) { ring.stop(); ring = null; }
        } catch (Exception ignored) {}
        try {
            if (vibrator != null) { vibrator.cancel(); vibrator = null; }
        } catch (Exception ignored) {}
        try {
            // After the one-minute timeout isHeld is false and release is skipped.
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            wakeLock = null;
        } catch (Exception ignored) {}
    }
}
