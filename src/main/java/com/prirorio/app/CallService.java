/*
 * Keeps an ongoing-call notification in the foreground for the duration of a call. The
 * notification is titled with the peer's display name. Tapping it brings CallActivity back to the
 * front, and its hang-up action broadcasts CALL_HANGUP to CallActionReceiver. It then promotes the
 * service to foreground with id 2, stops itself if that fails, and asks not to be restarted after
 * being killed.
 */
package com.prirorio.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.IBinder;

/** Foreground service showing the ongoing-call notification. */
public class CallService extends Service {
    @Override public int onStartCommand(Intent i, int f, int s) {
        Store.init(this);
        NetService.channels(this);
        // A null intent yields an empty peer; a missing extra yields null, which is handled when
        // the title is built.
        String peer = i == null ? "" : i.getStringExtra("peer");
        Intent tap = new Intent(this, CallActivity.class).putExtra("peer", peer)
            .putExtra("in", false).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Request codes 43 and 47 keep this intent and the hang-up intent distinct, and
        // FLAG_UPDATE_CURRENT refreshes the peer extra on reuse.
        PendingIntent open = PendingIntent.getActivity(this, 43, tap,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        boolean vid = i != null && i.getBooleanExtra("video", false);
        // Hang-up action on the notification
        PendingIntent stop = PendingIntent.getBroadcast(this, 47,
            new Intent(this, CallActionReceiver.class).setAction("com.prirorio.app.CALL_HANGUP"),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = Store.display(this, peer == null ? "" : peer);
        Notification.Builder n = NetService.nb(this, "mnm_ongoing")
            .setContentTitle(title)
            .setContentText(getString(vid ? R.string.video_call : R.string.call_log))
            .setSmallIcon(android.R.drawable.sym_call_outgoing).setContentIntent(open)
            .setOngoing(true).setCategory(Notification.CATEGORY_CALL)
            .setUsesChronometer(true)
            .setVisibility(Notification.VISIBILITY_PUBLIC);
        // CallStyle needs API 31; older releases get a plain hang-up action button instead.
        if (Build.VERSION.SDK_INT >= 31)
            n.setStyle(Notification.CallStyle.forOngoingCall(
                new android.app.Person.Builder().setName(title).build(), stop));
        else n.addAction(new Notification.Action.Builder(
            Icon.createWithResource(this, android.R.drawable.ic_menu_close_clear_cancel),
            getString(R.string.call_hangup), stop).build());
        Notification note = n.build();
        // Video calls also take the camera foreground type
        try {
            if (Build.VERSION.SDK_INT >= 30) startForeground(2, note,
                vid ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            else startForeground(2, note);
        } catch (Exception e) {
            // If promotion to foreground throws, the service stops rather than run without its
            // notification.
            stopSelf();
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }
    @Override public IBinder onBind(Intent i) { return null; }
}
