/*
 * Reports whether full-screen intents are allowed and whether battery optimization is waived,
 * treating any failure to check as allowed, and sends the user to the matching settings page.
 * prompt checks both and throttles itself through a stored timestamp. Its dialog button calls
 * open, which handles one missing setting per call.
 */
package com.prirorio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

/** Checks and asks for the settings that keep the app reachable in the background:
 *  full-screen intents and exemption from battery optimization. */
public class Reach {

    /**
     * Any exception counts as exempt, so a failed check never leads to a prompt.
     */
    public static boolean battOk(Context c) {
        try {
            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            return pm.isIgnoringBatteryOptimizations(c.getPackageName());
        } catch (Exception e) { return true; }
    }

    public static boolean fsiOk(Context c) {
        // Below API 34 this check is skipped and the permission counts as given.
        if (Build.VERSION.SDK_INT < 34) return true;
        try {
            return ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
                    .canUseFullScreenIntent();
        } catch (Exception e) { return true; }
    }

    /** Opens the settings page for the first missing permission, falling back to the app details page. */
    public static void open(Activity a) {
        String pkg = "package:" + a.getPackageName();
        try {
            // Full-screen intents come first; when they are missing, the battery page is left for
            // a later call.
            if (Build.VERSION.SDK_INT >= 34 && !fsiOk(a)) {
                a.startActivity(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse(pkg)));
                return;
            }
            if (!battOk(a)) {
                // If the direct request page fails to open, the general battery optimization list
                // is the fallback.
                try {
                    a.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse(pkg)));
                } catch (Exception e) {
                    a.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                }
            }
        } catch (Exception e) {
            // Any other failure falls back to the app details page, and if that fails too, nothing
            // happens.
            try {
                a.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse(pkg)));
            } catch (Exception ignored) {}
        }
    }

    /** Shows at most once a day a dialog listing what is still missing, with a button to open the settings. */
    public static void prompt(final Activity a) {
        try {
            if (a.isFinishing()) return;
            boolean fsiOk = fsiOk(a);
            boolean battOk = battOk(a);
            if (fsiOk && battOk) return;
            long now = System.currentTimeMillis();
            // Returns if the last prompt was under 24 hours ago; the timestamp is saved before the
            // dialog shows, so dismissing it also starts the wait.
            if (now - Store.p.getLong("reach_t", 0) < 24L * 3600 * 1000) return;
            Store.p.edit().putLong("reach_t", now).apply();

            StringBuilder msg = new StringBuilder(a.getString(R.string.reach_msg));
            if (!fsiOk) msg.append("\n\n• ").append(a.getString(R.string.reach_fsi));
            if (!battOk) msg.append("\n\n• ").append(a.getString(R.string.reach_batt));

            new AlertDialog.Builder(a).setTitle(R.string.reach_title)
                    .setMessage(msg.toString())
                    .setPositiveButton(R.string.reach_open, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) { Reach.open(a); }
                    })
                    .setNegativeButton(R.string.reach_later, null)
                    .show();
        } catch (Exception e) {}
    }
}
