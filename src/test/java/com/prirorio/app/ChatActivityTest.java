package com.prirorio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import relay.RelayServer;

/**
 * The chat screen between two identities through the relay stand-in. Store is static, so one JVM
 * plays both: switching Store.p (and the session cache) switches who acts.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    RelayServer relay;
    SharedPreferences a, b;     // a uses the chat screen, b is the contact
    String aId, bId;
    ChatActivity chat;

    @Before public void setUp() throws Exception {
        relay = RelayServer.start(0);
        b = device("chatB");
        bId = Store.id();
        String bSp = Store.sp(), bDh = Crypto.b64(Store.dhPub());
        long bDt = Store.dhTs();
        a = device("chatA");
        aId = Store.id();
        Store.learn(bId, bSp, bDh, bDt, "Bob");
        Store.pair(bId);
        String aSp = Store.sp(), aDh = Crypto.b64(Store.dhPub());
        long aDt = Store.dhTs();
        use(b);
        Store.learn(aId, aSp, aDh, aDt, "Alice");
        use(a);
    }

    @After public void tearDown() { Net.listener = null; relay.stop(); }

    /** A fresh identity with its own preferences, pointed at the relay; no presence pulses. */
    SharedPreferences device(String file) {
        Store.ctx = app;
        SharedPreferences p = new SecurePrefs(app, app.getSharedPreferences(file, 0));
        use(p);
        Store.ensure();
        Store.ps("server", relay.url());
        Store.pb("tor", false); Store.pb("autotor", false); Store.pb("mesh", false); Store.pb("lsv", false);
        return p;
    }

    void use(SharedPreferences p) { Store.p = p; Sessions.forgetAll(); }

    void open() {
        chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("id", bId)).setup().get();
        settle();
    }

    static void settle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); }

    /** Messages waiting in id's inbox on the relay. */
    int count(String id) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(relay.url() + "/" + Net.inbox(id)
                    + "/json?poll=1&since=all").openConnection();
            BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
            int n = 0;
            for (String l; (l = r.readLine()) != null; ) if (l.contains("\"message\"")) n++;
            return n;
        } catch (Exception e) { return -1; }
    }

    /** Runs a send on the chat screen and waits until it reaches b's inbox on the relay. */
    void sent(Runnable action) {
        int n = count(bId);
        action.run();
        until(() -> count(bId) > n);
    }

    /** Acts as p (the screen hears nothing meanwhile), lets it receive until cond holds, then as a again. */
    void receive(SharedPreferences p, BooleanSupplier cond) {
        Net.L l = Net.listener;
        if (p != a) Net.listener = null;
        use(p);
        until(() -> { Pulses.catchUp(); settle(); return cond.getAsBoolean(); });
        use(a);
        Net.listener = l;
    }

    static void until(BooleanSupplier cond) {
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++)
            try { Thread.sleep(50); } catch (InterruptedException ignored) {}
        assertTrue(cond.getAsBoolean());
    }

    /** The chat's one stored message (as whoever acts now), or null. */
    JSONObject only(String with) {
        return Store.msgs(with).optJSONObject(0);
    }

    static <T extends View> List<T> find(View v, Class<T> c, List<T> out) {
        if (c.isInstance(v)) out.add(c.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), c, out);
        return out;
    }

    static TextView text(View root, String s) {
        for (TextView t : find(root, TextView.class, new ArrayList<>())) if (t.getText().toString().equals(s)) return t;
        return null;
    }

    View screen() { return chat.getWindow().getDecorView(); }

    void type(String s) { find(screen(), IncogEdit.class, new ArrayList<>()).get(0).setText(s); }

    void pressSend() {
        ArrayList<View> v = new ArrayList<>();
        screen().findViewsWithText(v, chat.getString(R.string.send), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        v.get(0).performClick();
        settle();
    }

    /** The bubble around a shown text: the first parent that takes a long press (or a tap). */
    View bubble(String s, boolean longPress) {
        View v = text(screen(), s);
        while (longPress ? !v.isLongClickable() : !v.isClickable()) v = (View) v.getParent();
        return v;
    }

    /** Long-presses a message and returns the action menu MsgMenu shows. */
    View menu(String s) {
        bubble(s, true).performLongClick();
        settle();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Types and sends a text on the chat screen; b receives it. */
    void sendOne(String s) {
        sent(() -> { type(s); pressSend(); });
        receive(b, () -> only(aId) != null);
    }

    @Test public void typedTextIsStoredShownAndReachesTheContact() {
        open();
        sendOne("hello");
        JSONObject m = only(bId);
        assertEquals("hello", m.optString("text"));
        assertTrue(m.optBoolean("out"));
        assertNotNull(text(screen(), "hello"));
        assertEquals("", find(screen(), IncogEdit.class, new ArrayList<>()).get(0).getText().toString());
        use(b);
        assertEquals("hello", only(aId).optString("text"));
        assertFalse(only(aId).optBoolean("out"));
    }

    @Test public void receivedMessageShowsAndIsRead() {
        open();
        use(b);
        int n = count(aId);
        Net.sendText(aId, "hi there", -1, false, null, null);
        until(() -> count(aId) > n);
        use(a);
        until(() -> { Pulses.catchUp(); settle(); return text(screen(), "hi there") != null; });
        assertEquals(1, only(bId).optInt("rd"));
    }

    @Test public void reactionReachesTheContact() {
        open();
        sendOne("one");
        View strip = text(menu("one"), ChatActivity.EMO[0]);
        View row = (View) strip.getParent();
        float x = strip.getLeft() + strip.getWidth() / 2f, y = row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        sent(() -> {
            row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
            settle();
        });
        assertEquals(ChatActivity.EMO[0], only(bId).optJSONObject("rx").optString(aId));
        receive(b, () -> only(aId).has("rx"));
        use(b);
        assertEquals(ChatActivity.EMO[0], only(aId).optJSONObject("rx").optString(aId));
    }

    @Test public void editReachesTheContact() {
        open();
        sendOne("one");
        text(menu("one"), chat.getString(R.string.edit)).performClick();
        settle();
        sent(() -> { type("two"); pressSend(); });
        assertEquals("two", only(bId).optString("text"));
        assertNotNull(text(screen(), "two"));
        receive(b, () -> only(aId).optString("text").equals("two"));
        use(b);
        assertEquals(1, only(aId).optInt("ed"));
    }

    @Test public void deletionForEveryoneReachesTheContact() {
        open();
        sendOne("one");
        text(menu("one"), chat.getString(R.string.delete)).performClick();
        settle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        sent(() -> { d.getListView().performItemClick(null, 1, 1); settle(); });
        assertNull(only(bId));
        assertNull(text(screen(), "one"));
        receive(b, () -> only(aId) == null);
    }

    @Test public void viewOnceBurnsAfterItIsOpened() {
        Store.pb("rr", false);      // only the burn notice goes back
        open();
        use(b);
        int n = count(aId);
        Net.sendText(aId, "secret", -1, true, null, null);
        until(() -> count(aId) > n);
        use(a);
        String tap = "🔥 " + chat.getString(R.string.once_tap);
        until(() -> { Pulses.catchUp(); settle(); return text(screen(), tap) != null; });
        assertNull(text(screen(), "secret"));
        bubble(tap, false).performClick();
        settle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(text(d.getWindow().getDecorView(), "secret"));
        sent(() -> { d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); settle(); });
        assertEquals(1, only(bId).optInt("burned"));
        assertEquals("", only(bId).optString("text"));
        assertNotNull(text(screen(), "🔥 " + chat.getString(R.string.once_opened)));
        receive(b, () -> only(aId).optInt("burned") == 1);
    }

    @Test public void blankTextSendsNothing() throws Exception {
        open();
        int n = count(bId);
        type("   ");
        pressSend();
        Thread.sleep(300);
        assertEquals(0, Store.msgs(bId).length());
        assertEquals(n, count(bId));
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }
}
