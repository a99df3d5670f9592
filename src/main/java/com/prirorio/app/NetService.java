/*
 * Runs as a sticky foreground service that starts the app's networking and owns its notification
 * channels and notifications. onStartCommand initialises Store, creates the channels, posts an
 * ongoing low-importance notification as id 1 and goes to the foreground, then starts Tor, Net and
 * the mesh components. A default-network callback is registered once per process through the
 * static netReg flag. The static helpers work from any Context, create the channels before each
 * post, and incoming calls share id 42, which callCancel removes.
 */
package com.prirorio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.IBinder;

public class NetService extends Service {
    /**
     * FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same request
     * code, so a later call for another peer carries the new peer id.
     */
    static final int PENDING_INTENT_FLAGS =
            android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT;

    /**
     * CHANNEL_CALL is kept only so channels() can delete it; incoming calls post to CHANNEL_CALL2.
     */
    static final String CHANNEL_BG = "mnm_bg", CHANNEL_MSG = "mnm_msg", CHANNEL_CALL = "mnm_call",
            CHANNEL_CALL2 = "mnm_call2",
            CHANNEL_ONGOING = "mnm_ongoing";

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * Store.init runs first because the mesh setting read further down comes from Store.
     */
    @Override public int onStartCommand(Intent i, int f, int id) {
        Store.init(this);
        channels(this);
        Notification n = nb(this, CHANNEL_BG).setContentTitle(getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_chat).setOngoing(true).build();
        // From API 29 a foreground service type is passed, here data sync; older releases use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else
            startForeground(1, n);
        Tor.ensure(this);
        Net.checkRotation();
        Net.start();
        // If registration throws, netReg stays false and the next start command tries again.
        if (!netReg) {
            try {
                ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
                        .registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                            // Pulses.catchUp runs on its own thread so the callback is not
                            // blocked, and CallManager.cur is read once so a concurrent clear
                            // cannot null it between the check and the call.
                            @Override public void onAvailable(Network n) {
                                Net.kick();
                                new Thread(Pulses::catchUp).start();
                                CallActivity c = CallManager.cur;
                                if (c != null) c.netChanged();
                            }
                        });
                netReg = true;
            } catch (Exception ignore) {}
        }
        // Mesh defaults to on; LanMesh starts whenever it is enabled, but Mesh.start also needs
        // fine location granted, so without that permission only LanMesh runs.
        Mesh.enabled = Store.b("mesh", true);
        if (Mesh.enabled) LanMesh.start(getApplicationContext());
        if (Mesh.enabled && checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED)
            Mesh.start(getApplicationContext());
        // START_STICKY has the system recreate the service after it is killed; the intent, which
        // may then be null, is never read here.
        return START_STICKY;
    }

    /**
     * Static, so it outlives a recreated service within the same process and keeps a second
     * callback from being registered.
     */
    static boolean netReg;

    /**
     * Called before every post, so the channels exist even when a helper runs before the service
     * has started.
     */
    public static void channels(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_BG, "mNm", NotificationManager.IMPORTANCE_MIN));
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_MSG, "Messages", NotificationManager.IMPORTANCE_HIGH));
        // The legacy call channel is replaced by mnm_call2; existing channels keep their old settings.
        try { nm.deleteNotificationChannel(CHANNEL_CALL); } catch (Exception ignore) {}
        // Sound and vibration are off on this channel; callCancel stops Ringer together with the
        // notification.
        NotificationChannel cc = new NotificationChannel(CHANNEL_CALL2, "Calls", NotificationManager.IMPORTANCE_HIGH);
        cc.setSound(null, null);
        cc.enableVibration(false);
        cc.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        cc.setBypassDnd(false);
        nm.createNotificationChannel(cc);
        android.app.NotificationChannel oc = new android.app.NotificationChannel(CHANNEL_ONGOING, "Call in progress", NotificationManager.IMPORTANCE_LOW);
        oc.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(oc);
    }

    public static Notification.Builder nb(Context c, String ch) {
        return new Notification.Builder(c, ch);
    }

    /**
     * Both the request code and the notification id are id.hashCode(), so each chat has its own
     * notification and a new message replaces that chat's previous one; a null id fails inside the
     * try and nothing is posted.
     */
    public static void notify(Context c, String title, String text, String id) {
        try {
            channels(c);
            Intent i = new Intent(c, ChatActivity.class).putExtra("id", id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            android.app.PendingIntent pi = android.app.PendingIntent.getActivity(c, id.hashCode(), i, PENDING_INTENT_FLAGS);
            Notification n = nb(c, CHANNEL_MSG).setContentTitle(title).setContentText(text)
                    .setSmallIcon(android.R.drawable.stat_notify_chat).setContentIntent(pi).setAutoCancel(true).build();
            ((NotificationManager) c.getSystemService(NOTIFICATION_SERVICE)).notify(id.hashCode(), n);
        } catch (Exception ignore) {}
    }

    /**
     * Defaults to a voice call.
     */
    public static void callNotify(Context c, String id) { callNotify(c, id, false); }
    public static void callNotify(Context c, String id, boolean video) {
        try {
            channels(c);
            String title = Store.display(c, id);
            Intent i = new Intent(c, CallActivity.class).putExtra("peer", id).putExtra("in", true).putExtra("video", video)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Request codes 42, 44 and 45 differ so the answer intent, with its extra flag, is not
            // merged with the full-screen one.
            android.app.PendingIntent full = android.app.PendingIntent.getActivity(c, 42, i, PENDING_INTENT_FLAGS);
            android.app.PendingIntent ansPi = android.app.PendingIntent.getActivity(c, 44,
                    new Intent(i).putExtra("answer", true), PENDING_INTENT_FLAGS);
            android.app.PendingIntent decPi = android.app.PendingIntent.getBroadcast(c, 45,
                    new Intent(c, CallActionReceiver.class).setAction("com.prirorio.app.CALL_DECLINE"),
                    PENDING_INTENT_FLAGS);
            Notification.Builder nb = nb(c, CHANNEL_CALL2)
                    .setContentTitle(title)
                    .setContentText(c.getString(video ? R.string.incoming_video : R.string.incoming))
                    .setSmallIcon(android.R.drawable.sym_call_incoming)
                    .setContentIntent(full).setFullScreenIntent(full, true)
                    .setOngoing(true).setCategory(Notification.CATEGORY_CALL)
                    .setVisibility(Notification.VISIBILITY_PUBLIC).setAutoCancel(false)
                    // Stop ringing after one minute.
                    .setTimeoutAfter(60000L);
            // CallStyle needs API 31 and takes a Person plus the decline and answer intents.
            if (Build.VERSION.SDK_INT >= 31) {
                Person person = new Person.Builder().setName(title).setImportant(true).build();
                nb.setStyle(Notification.CallStyle.forIncomingCall(person, decPi, ansPi));
            } else {
                // Older releases have no CallStyle: offer decline and answer as plain actions.
                nb.addAction(new Notification.Action.Builder(Icon.createWithResource(c,
                        android.R.drawable.ic_menu_close_clear_cancel), c.getString(R.string.call_decline),
                        decPi).build());
                nb.addAction(new Notification.Action.Builder(Icon.createWithResource(c,
                        android.R.drawable.sym_action_call), c.getString(R.string.call_answer), ansPi).build());
            }
            Notification n = nb.build();
            // FLAG_NO_CLEAR is added after build so clearing all notifications leaves the call in
            // place.
            n.flags |= Notification.FLAG_NO_CLEAR;
            NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
            // The fixed id 42 allows one incoming-call notification at a time; a newer call
            // replaces it.
            nm.notify(42, n);
        } catch (Exception ignore) {}
    }

    public static void callCancel(Context c) {
        // Ringer.stop sits outside the try, so it runs even if the cancel fails.
        Ringer.stop();
        try { ((NotificationManager) c.getSystemService(NOTIFICATION_SERVICE)).cancel(42); } catch (Exception ignore) {}
    }
}
