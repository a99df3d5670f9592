package com.prirorio.app;

import static com.prirorio.app.Devices.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.webrtc.PeerConnection;

/**
 * Calls between two app instances: the WebRTC stand-in carries the media, the relay the signals.
 * CallManager.cur is static like Store, so it follows the device that acts.
 */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
    Devices d;
    SharedPreferences a, b;     // a calls b
    String aId, bId;
    ActivityController<CallActivity> ac, bc;
    CallActivity ca, cb;

    @Before public void setUp() throws Exception {
        d = new Devices();
        shadowOf(d.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        shadowOf(d.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf((CameraManager) d.app.getSystemService(Context.CAMERA_SERVICE)).addCamera("1", front);
        // World calls: the stand-in's 127.0.0.1 candidates pass, whatever network this machine has.
        b = d.device("callB"); bId = Store.id(); Store.pb("wcalls", true);
        a = d.device("callA"); aId = Store.id(); Store.pb("wcalls", true);
        pair(a, b);
        CallManager.cur = null;
        CallManager.pending.clear();
    }

    @After public void tearDown() {
        CallManager.H.removeCallbacks(CallManager.missed);
        CallManager.cur = null;
        CallManager.pending.clear();
        Ringer.stop();
        d.stop();
        Store.p = null;
    }

    /** Device p with its call screen c receives until cond holds. */
    static void on(SharedPreferences p, CallActivity c, BooleanSupplier cond) { CallManager.cur = c; receive(p, cond); }

    /** a places the call (offer and candidate reach the relay); b rings and opens its call screen. */
    void ring(boolean video) {
        use(a);
        int n = d.count(bId);
        ca = (ac = Robolectric.buildActivity(CallActivity.class, new Intent(d.app, CallActivity.class)
                .putExtra("peer", bId).putExtra("video", video)).setup()).get();
        until(() -> d.count(bId) >= n + 2);
        assertEquals(ca.getString(video ? R.string.video_calling : R.string.calling), ca.statusText.getText().toString());
        on(b, null, () -> shadowOf(d.app).peekNextStartedActivity() != null);
        bc = Robolectric.buildActivity(CallActivity.class, shadowOf(d.app).getNextStartedActivity()).setup();
        cb = bc.get();
    }

    /** b accepts; once its answer and candidate are out, a hears them and both are connected. */
    void answer(Runnable accept) {
        int n = d.count(aId);
        accept.run();
        until(() -> { settle(); return cb.connectedOnce && d.count(aId) >= n + 2; });
        on(a, ca, () -> ca.connectedOnce);
    }

    /** Acts as device p with screen c, and waits until the action reached to's inbox. */
    void sent(SharedPreferences p, CallActivity c, String to, Runnable action) {
        as(p, c);
        d.sent(to, () -> { action.run(); settle(); });
    }

    static void as(SharedPreferences p, CallActivity c) { use(p); CallManager.cur = c; }

    static void send(PendingIntent pi) {
        try { pi.send(); } catch (PendingIntent.CanceledException e) { throw new AssertionError(e); }
    }

    static String lastLog(String chat) { JSONArray m = Store.msgs(chat); return m.optJSONObject(m.length() - 1).optString("text"); }

    // Jobs: H1, H3
    @Test public void voiceCallIsAnsweredAndBothChatsLogItsLength() {
        ring(false);
        assertEquals(cb.getString(R.string.incoming), cb.statusText.getText().toString());
        answer(() -> cb.controls.getChildAt(1).performClick());
        assertTrue(ca.statusText.getText().toString().startsWith("\uD83D\uDD12 0:0"));
        // The stats line shows the quality; a tap switches it to the technical text.
        String good = "●  " + ca.getString(R.string.q_good);
        until(() -> { settle(); return good.equals(ca.debugText.getText().toString()); });
        ca.debugText.performClick();
        until(() -> { settle(); return ca.debugText.getText().toString().startsWith("ice: CONNECTED"); });
        assertTrue(ca.debugText.getText().toString().contains("jitter 2 ms"));
        sent(a, ca, bId, () -> ca.controls.getChildAt(3).performClick());
        assertTrue(lastLog(bId).startsWith("call:"));
        on(b, cb, () -> cb.ended);
        assertTrue(lastLog(aId).startsWith("call:"));
        // A new call screen takes the call over before the ended one is destroyed: the old one
        // still releases its own media.
        as(a, ca);
        CallActivity next = Robolectric.buildActivity(CallActivity.class, new Intent(d.app, CallActivity.class).putExtra("peer", bId)).setup().get();
        assertSame(next, CallManager.cur);
        ac.destroy();
        assertNull(ca.adm);
        next.end(false);
    }

    // Jobs: H2, H3, H6
    @Test public void videoCallAnsweredFromTheNotificationEndsFromPictureInPicture() {
        ring(true);
        PendingIntent answer = shadowOf((NotificationManager) d.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(42).extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class);
        answer(() -> { send(answer); bc.newIntent(shadowOf(d.app).getNextStartedActivity()); });
        for (CallActivity c : new CallActivity[]{ca, cb}) assertTrue(c.video && c.vtrack != null && c.remoteVideoTrack != null);
        as(a, ca);
        ca.minBtn.performClick();
        assertTrue(ca.isInPictureInPictureMode());
        sent(a, ca, bId, () -> send(ca.pipParams().getActions().get(0).getActionIntent()));
        assertTrue(ca.ended && lastLog(bId).startsWith("vcall:"));
        on(b, cb, () -> cb.ended);
        assertTrue(lastLog(aId).startsWith("vcall:"));
    }

    // Jobs: H4
    @Test public void declinedCallEndsTheCallerAndLeavesNoEntryForTheCallee() {
        ring(false);
        sent(b, cb, aId, () -> cb.controls.getChildAt(0).performClick());
        assertTrue(cb.ended);
        assertEquals(0, Store.msgs(aId).length());
        on(a, ca, () -> ca.ended);
        assertEquals("noans", lastLog(bId));
    }

    // Jobs: H5
    @Test public void inCallControlsUpgradeToVideoAndSurviveANetworkChange() {
        ring(false);
        answer(() -> cb.controls.getChildAt(1).performClick());
        as(a, ca);
        ca.controls.getChildAt(0).performClick();      // mute
        assertFalse(ca.track.enabled());
        ca.controls.getChildAt(2).performClick();      // speaker
        assertTrue(ca.speaker && ca.audioManager.isSpeakerphoneOn());
        // With the camera denied, the upgrade is dropped and the voice call goes on.
        shadowOf(d.app).denyPermissions(Manifest.permission.CAMERA);
        ca.controls.getChildAt(1).performClick();
        ca.onRequestPermissionsResult(7, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(ca.ended || ca.video);
        shadowOf(d.app).grantPermissions(Manifest.permission.CAMERA);
        // Upgrade: a re-offers with its camera (c_re vid=1); b turns to video and answers with its own.
        sent(a, ca, bId, () -> ca.controls.getChildAt(1).performClick());
        int n = d.count(aId);
        on(b, cb, () -> cb.video && cb.vtrack != null && d.count(aId) > n);
        on(a, ca, () -> ca.remoteVideoTrack != null);
        ca.controls.getChildAt(1).performClick();      // camera off
        assertFalse(ca.vtrack.enabled());
        // b's network changes: it asks a (c_rq) to restart ICE; a re-offers and b answers, each with
        // a fresh candidate, and the call goes on.
        sent(b, cb, aId, () -> { cb.netChanged(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600)); });
        int m = d.count(bId);
        on(a, ca, () -> ca.restarts == 1 && d.count(bId) >= m + 2);
        int k = d.count(aId);
        on(b, cb, () -> d.count(aId) >= k + 2);
        on(a, ca, () -> true);
        assertFalse(ca.ended || cb.ended);
        assertEquals(PeerConnection.IceConnectionState.CONNECTED, ca.pc.iceConnectionState());
    }

    // Jobs: H5 (rules: both sides call at once)
    @Test public void aCallerMutedWhileDialingStaysMutedWhenItAnswersTheOtherOffer() {
        // The larger id gives way to the other's offer and answers it on a new connection.
        SharedPreferences x = aId.compareTo(bId) > 0 ? a : b;
        String y = x == a ? bId : aId;
        use(x);
        CallActivity c = Robolectric.buildActivity(CallActivity.class, new Intent(d.app, CallActivity.class).putExtra("peer", y)).setup().get();
        c.controls.getChildAt(0).performClick();      // mute
        CallManager.onSignal(y, SystemJobsTest.offer());
        assertTrue(c.incoming && c.muted && !c.track.enabled());
        c.end(false);
    }
}
