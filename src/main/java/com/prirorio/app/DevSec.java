package com.prirorio.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Device sessions of one account. A device that imports the account announces itself to the
 * account's other devices, which read the same inbox (posts go to the account's own id). They list
 * it as pending until one of them allows or denies it; an allowed device may end any other session,
 * and an ended or denied device wipes itself the way sign-out does and says so.
 * State, all device-local (Transfer neither exports nor imports did and ds_*): did = this device's
 * session id, ds_t = its sign-in time, ds_me = "new" while waiting for approval, ds_list = the
 * other sessions {id: {s: "p" | "ok" | "bad", n: device name, t: sign-in time}}, ds_killed = the
 * session-ended notice is still to be shown. A denied or ended session stays as "bad", so that a
 * message about it delivered again cannot bring it back.
 * Messages: ds_login {d, n, at}; ds_ok {d, id, l: the active sessions, the approver included};
 * ds_end {d, ids}. d is the sender's did.
 */
final class DevSec {
    /** Devices one account may have signed in at once, this one included (ds_limit). */
    static final int LIMIT = 5;
    static final String NAME = Build.MANUFACTURER + " " + Build.MODEL;

    /** The unlocked screen in front, where the dialogs go; BaseAct sets it. Never null. */
    static WeakReference<Activity> top = new WeakReference<>(null);
    // Pending requests already prompted for in this process, so that every resume does not ask
    // again; the sessions page still lists them.
    static final Set<String> asked = new HashSet<>();
    // The DevSec dialog last shown and its screen, so that a screen never gets two.
    static WeakReference<Dialog> shown = new WeakReference<>(null);
    static WeakReference<Activity> shownOn = new WeakReference<>(null);

    /** This device's session id, made on first use together with its sign-in time. */
    static synchronized String did() {
        String d = Store.s("did", "");
        if (d.isEmpty()) {
            d = Crypto.hex(Crypto.rnd(8), 8);
            Store.p.edit().putString("did", d).putLong("ds_t", System.currentTimeMillis()).commit();
        }
        return d;
    }

    static synchronized JSONObject list() {
        try { return new JSONObject(Store.s("ds_list", "{}")); } catch (Exception ignored) { return new JSONObject(); }
    }

    static synchronized void save(JSONObject l) { Store.p.edit().putString("ds_list", l.toString()).commit(); }

    static String state(JSONObject l, String id) {
        JSONObject s = l.optJSONObject(id);
        return s == null ? "" : s.optString("s");
    }

    /** Active other sessions (pending ones do not count). */
    static int others() {
        JSONObject l = list();
        int n = 0;
        for (Iterator<String> it = l.keys(); it.hasNext(); ) if (state(l, it.next()).equals("ok")) n++;
        return n;
    }

    /**
     * true allows a pending sign-in; false denies a pending one or ends an active one. The local
     * list changes at once (the page rebuilds right after), the others learn it from the message.
     */
    static synchronized void decide(String id, boolean ok) {
        try {
            JSONObject l = list();
            // Past the limit an approval is a denial: the page tells that only so many may sign in.
            if (ok && others() + 2 > LIMIT) ok = false;
            if (ok) {
                if (!state(l, id).equals("p")) return;
                l.getJSONObject(id).put("s", "ok");
                save(l);
                // The approved device learns every active session, this one included.
                JSONObject act = new JSONObject();
                for (Iterator<String> it = l.keys(); it.hasNext(); ) {
                    String k = it.next();
                    if (state(l, k).equals("ok")) act.put(k, l.get(k));
                }
                act.put(did(), new JSONObject().put("s", "ok").put("n", NAME).put("t", Store.p.getLong("ds_t", 0)));
                send(new JSONObject().put("t", "ds_ok").put("id", id).put("l", act));
            } else {
                if (l.has(id)) l.getJSONObject(id).put("s", "bad");
                save(l);
                send(new JSONObject().put("t", "ds_end").put("ids", new JSONArray().put(id)));
            }
        } catch (Exception ignored) {}
    }

    /** Ends every other session this device knows, pending and active. */
    static synchronized void endAll() {
        try {
            JSONObject l = list();
            JSONArray ids = new JSONArray();
            for (Iterator<String> it = l.keys(); it.hasNext(); ) {
                String k = it.next();
                if (state(l, k).equals("bad")) continue;
                ids.put(k);
                l.getJSONObject(k).put("s", "bad");
            }
            save(l);
            if (ids.length() > 0) send(new JSONObject().put("t", "ds_end").put("ids", ids));
        } catch (Exception ignored) {}
    }

    /** Called after an account import: this device gets a new session and asks the others. */
    static synchronized void announceLogin() {
        // Transfer.imp dropped the old did and ds_*, so did() makes a fresh session here.
        Store.p.edit().putString("ds_me", "new").commit();
        did();
        try { send(new JSONObject().put("t", "ds_login").put("n", NAME).put("at", Store.p.getLong("ds_t", 0))); }
        catch (Exception ignored) {}
    }

    static void send(JSONObject m) throws org.json.JSONException {
        m.put("d", did());
        new Thread(new NetJsonTask(m, 1)).start();
    }

    /** NetJsonTask kind 1: to the account's other devices, which read the account's own inbox. */
    static void post(JSONObject m) { Net.post(Store.id(), m); }

    /** Net.handle's entry for every payload whose t starts with "ds_". */
    static synchronized void onMessage(JSONObject m) {
        String me = did(), from = m.optString("d");
        // Own messages come back through the shared inbox.
        if (from.isEmpty() || from.equals(me)) return;
        // While waiting for approval a device heeds only what is about itself.
        boolean waiting = "new".equals(Store.s("ds_me", ""));
        try {
            JSONObject l = list();
            switch (m.optString("t")) {
                case "ds_login": {
                    if (waiting || l.has(from)) return;
                    l.put(from, new JSONObject().put("s", "p").put("n", m.optString("n")).put("t", m.optLong("at")));
                    save(l);
                    Activity a = top.get();
                    if (!BaseAct.fg()) notifyLogin(m.optString("n"));
                    else if (a != null) a.runOnUiThread(new NetMultiTask(a, from, 5));
                    break;
                }
                case "ds_ok": {
                    boolean mine = m.optString("id").equals(me);
                    if (waiting && !mine) return;
                    if (mine) Store.p.edit().remove("ds_me").commit();
                    JSONObject act = m.optJSONObject("l");
                    if (act != null) for (Iterator<String> it = act.keys(); it.hasNext(); ) {
                        String k = it.next();
                        if (!k.equals(me) && !state(l, k).equals("bad")) l.put(k, act.get(k));
                    }
                    save(l);
                    break;
                }
                case "ds_end": {
                    JSONArray ids = m.optJSONArray("ids");
                    if (ids == null) return;
                    for (int i = 0; i < ids.length(); i++) {
                        if (ids.optString(i).equals(me)) {
                            // Wiped on the main thread, where the sign-out path runs too.
                            new Handler(Looper.getMainLooper()).post(new NetVoidTask(1));
                            return;
                        }
                    }
                    if (waiting) return;
                    for (int i = 0; i < ids.length(); i++)
                        if (l.has(ids.optString(i))) l.getJSONObject(ids.optString(i)).put("s", "bad");
                    save(l);
                    break;
                }
                default: return;
            }
            new Handler(Looper.getMainLooper()).post(new NetVoidTask(2));
        } catch (Exception ignored) {}
    }

    /** NetVoidTask kind 1: this session was ended elsewhere; sign out as PageActivity does. */
    static void signOut() {
        Dialog d = shown.get();
        if (d != null) d.dismiss();
        asked.clear();
        Store.reset(); Net.kick();
        // Written after the wipe, which clears every key; the notice waits for the next screen
        // when none is in front.
        Store.p.edit().putBoolean("ds_killed", true).commit();
        Activity a = top.get();
        if (a != null) killed(a);
    }

    /** NetVoidTask kind 2: the sessions page in front shows the changed list. */
    static void refresh() {
        Activity a = top.get();
        if (a instanceof PageActivity && "sessions".equals(((PageActivity) a).page)) ((PageActivity) a).build();
    }

    /** On every resume of an unlocked screen: the pending notice, else a request not yet asked. */
    static void ui(Activity a) {
        // Posted, because onResume may still recreate the screen; the tasks check top first.
        Handler h = new Handler(Looper.getMainLooper());
        if (Store.b("ds_killed", false)) h.post(new DevSecRunnable(a, 1));
        else if (next() != null) h.post(new DevSecRunnable(a, 0));
    }

    /** Newest pending request not yet asked about, or null. */
    static String next() {
        JSONObject l = list();
        String best = null;
        for (Iterator<String> it = l.keys(); it.hasNext(); ) {
            String k = it.next();
            if (state(l, k).equals("p") && !asked.contains(k)
                    && (best == null || l.optJSONObject(k).optLong("t") > l.optJSONObject(best).optLong("t"))) best = k;
        }
        return best;
    }

    static boolean showing(Activity a) {
        Dialog d = shown.get();
        return d != null && d.isShowing() && shownOn.get() == a;
    }

    static void show(Activity a, AlertDialog.Builder b) {
        shown = new WeakReference<>(b.show());
        shownOn = new WeakReference<>(a);
    }

    /** DevSecRunnable kind 0. */
    static void prompt(Activity a) {
        String id = next();
        if (id != null) ask(a, id);
    }

    /** NetMultiTask kind 5: the approval dialog for one request, one dialog at a time. */
    static void ask(Activity a, String id) {
        if (top.get() != a || showing(a) || !state(list(), id).equals("p")) return;
        asked.add(id);
        show(a, new AlertDialog.Builder(a).setTitle(R.string.ds_title)
                .setMessage(list().optJSONObject(id).optString("n") + "\n\n" + a.getString(R.string.ds_msg))
                .setPositiveButton(R.string.ds_ok, new DevSecDialogClick(id, 0))
                .setNegativeButton(R.string.ds_no, new DevSecDialogClick(id, 1))
                .setNeutralButton(R.string.ds_later, null));
    }

    /** DevSecDialogClick kind 0. */
    static void allow(String id) { decide(id, true); done(); }

    /** DevSecDialogClick kind 1. */
    static void deny(String id) { decide(id, false); done(); }

    static void done() {
        Toast.makeText(Store.ctx, R.string.ds_done, Toast.LENGTH_SHORT).show();
        refresh();
    }

    /** DevSecRunnable kind 1: the session-ended notice; its OK starts the app afresh. */
    static void killed(Activity a) {
        if (top.get() != a || showing(a)) return;
        show(a, new AlertDialog.Builder(a).setTitle(R.string.ds_killed_t)
                .setMessage(R.string.ds_killed_m).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DevSecDialogClickOther()));
    }

    /** DevSecDialogClickOther: same restart as the sign-out path. */
    static void restart() {
        Store.p.edit().remove("ds_killed").commit();
        Store.ctx.startActivity(new Intent(Store.ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /** A sign-in request while the app is in the background; tapping opens the app, which asks. */
    static void notifyLogin(String name) {
        try {
            Context c = BaseAct.loc(Store.ctx);
            NetService.channels(c);
            PendingIntent pi = PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), NetService.PENDING_INTENT_FLAGS);
            Notification n = NetService.nb(c, NetService.CHANNEL_MSG).setContentTitle(c.getString(R.string.ds_notif_t))
                    .setContentText(name).setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentIntent(pi).setAutoCancel(true).build();
            ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).notify("ds".hashCode(), n);
        } catch (Exception ignored) {}
    }
}
