/*
 * Exercises the chat screen's menus, reactions, attachments, disappearing timer, contact
 * management and call buttons between two app instances, a on the screen and b as the contact. The
 * helpers find views by exact text or content description, work AlertDialogs and list dialogs
 * through ShadowDialog, and simulate taps with raw touch events where a row handles them itself.
 * Each outgoing step runs inside d.sent. bGets then switches to b with the screen's listener
 * detached, waits until b's newest message from a passes a check, and returns to a. Media tests
 * answer the content picker through the shadow activity's result queue.
 */
package com.prirorio.app;

import static com.prirorio.app.Devices.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;
import androidx.appcompat.app.AlertDialog;
import java.io.*;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.Predicate;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

/** The chat screen's menus, media and settings, between two app instances through the relay. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    Devices d;
    SharedPreferences a, b;     // a uses the screen, b is the contact
    String aId, bId;
    ChatActivity chat;

    @Before public void setUp() throws Exception {
        d = new Devices();
        b = d.device("chatB"); bId = Store.id();
        a = d.device("chatA"); aId = Store.id();
        pair(a, b);
    }

    /**
     * Store.p is cleared after the devices stop so no preferences carry into the next test.
     */
    @After public void tearDown() { d.stop(); Store.p = null; }

    void open(String id) {
        chat = Robolectric.buildActivity(ChatActivity.class, new Intent(d.app, ChatActivity.class).putExtra("id", id)).setup().get();
        settle();
    }

    String s(int id) { return d.app.getString(id); }

    /** The view under root whose text or content description is s, or null. */
    static View find(View root, String s) {
        ArrayList<View> out = new ArrayList<>();
        root.findViewsWithText(out, s, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // findViewsWithText matches substrings without regard to case, so an exact match on the
        // description or text is checked again. Views matched only by text are cast to TextView.
        for (View v : out) if (s.equals(v.getContentDescription()) || s.equals(((TextView) v).getText().toString())) return v;
        return null;
    }

    static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    /**
     * Presses the positive button of the newest dialog and lets the looper run.
     */
    static void ok() { ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); settle(); }

    View shown(String s) { return find(chat.getWindow().getDecorView(), s); }

    void tap(String s) { shown(s).performClick(); settle(); }

    /** Picks the item that contains s in the latest list dialog. */
    static void pick(String s) {
        // Clicks the first item whose toString contains s; if none does, the test fails with s as
        // its message.
        ListView l = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < l.getCount(); i++)
            if (l.getItemAtPosition(i).toString().contains(s)) { l.performItemClick(null, i, i); settle(); return; }
        fail(s);
    }

    /** Long-presses the bubble of a shown text; returns MsgMenu's overlay. */
    View menu(String s) {
        View v = shown(s);
        while (!v.isLongClickable()) v = (View) v.getParent();
        v.performLongClick();
        settle();
        return dialog();
    }

    void say(String s) { d.sent(bId, () -> { chat.input.setText(s); tap(s(R.string.send)); }); }

    /**
     * Returns the newest message; for an empty chat the index is -1 and optJSONObject gives null.
     */
    static JSONObject last(String chat) { JSONArray m = Store.msgs(chat); return m.optJSONObject(m.length() - 1); }

    /** b receives until its copy of the last message passes; then a acts again. */
    void bGets(Predicate<JSONObject> cond) {
        Net.Listener l = Net.listener;
        Net.listener = null;
        receive(b, () -> Store.msgs(aId).length() > 0 && cond.test(last(aId)));
        use(a);
        Net.listener = l;
    }

    static void touch(View row, View at, int action) {
        // Sends a single event at the horizontal centre of at and the row's vertical middle, so
        // the row itself receives it. A DOWN followed by an UP makes a tap.
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at.getLeft() + at.getWidth() / 2f, row.getHeight() / 2f, 0));
    }

    // Jobs: J1
    @Test public void quickAndCatalogueReactionsReachTheContactAndAreTakenBack() {
        open(bId);
        say("one");
        // A quick reaction from the menu's strip.
        View quick = find(menu("one"), ChatActivity.EMO[0]);
        d.sent(bId, () -> { touch((View) quick.getParent(), quick, MotionEvent.ACTION_DOWN); touch((View) quick.getParent(), quick, MotionEvent.ACTION_UP); settle(); });
        bGets(m -> m.has("rx") && m.optJSONObject("rx").optString(aId).equals(ChatActivity.EMO[0]));
        for (int i = 0; i < 2; i++) {
            int k = i;
            ViewGroup row = (ViewGroup) find(menu("one"), ChatActivity.EMO[0]).getParent();
            // The row's last child is the chevron that opens the catalogue panel, whose child 0 is
            // the tab bar and child 1 the grid.
            View chevron = row.getChildAt(row.getChildCount() - 1);
            touch(row, chevron, MotionEvent.ACTION_DOWN);
            touch(row, chevron, MotionEvent.ACTION_UP);
            settle();
            ViewGroup panel = (ViewGroup) ((ViewGroup) row.getParent()).getChildAt(1);
            GridView g = (GridView) panel.getChildAt(1);
            // First from the hands tab; then the recent tab leads with it, and picking it again takes it back.
            if (k == 0) ((ViewGroup) panel.getChildAt(0)).getChildAt(2).performClick();
            assertEquals("👎", g.getItemAtPosition(1 - k));
            d.sent(bId, () -> { g.performItemClick(g.getAdapter().getView(1 - k, null, g), 1 - k, 1 - k); settle(); });
            assertEquals(k == 0, last(bId).has("rx"));
            bGets(m -> (m.has("rx") ? m.optJSONObject("rx").optString(aId) : "").equals(k == 0 ? "👎" : ""));
        }
        assertEquals("👎", MsgMenu.recent().get(0));
    }

    // Jobs: J2, K3
    @Test public void menuActionsCopyReplyAndForward() {
        open(bId);
        say("one");
        String id = last(bId).optString("id");
        View m = menu("one");
        // Delete is drawn in 0xFFFF4D4D red and every other action in white.
        for (int r : new int[]{R.string.reply, R.string.copy, R.string.edit, R.string.forward, R.string.delete})
            assertEquals(r == R.string.delete ? 0xFFFF4D4D : 0xFFFFFFFF, ((TextView) find(m, s(r))).getCurrentTextColor());
        find(m, s(R.string.copy)).performClick();
        assertEquals("one", ((ClipboardManager) d.app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        find(menu("one"), s(R.string.reply)).performClick();
        say("two");
        // The reply carries the quoted text, and b's copy links to the original through rid.
        assertEquals("one", last(bId).optString("reply"));
        bGets(x -> x.optString("rid").equals(id));
        find(menu("one"), s(R.string.forward)).performClick();
        pick(s(R.string.saved));
        assertEquals("one", last("saved").optString("text"));
    }

    /** Picks a kind in the attach dialog and answers the content request with uri. */
    void picked(int kind, Uri uri) {
        tap(s(R.string.file));
        ((View) find(dialog(), s(kind)).getParent()).performClick();
        // Answers the content request the chat started, returning uri as its data.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** The review screen the chat opened for the picked media. */
    Intent review() {
        // Keeps settling until the chat has started an activity for result.
        until(() -> { settle(); return shadowOf(chat).peekNextStartedActivityForResult() != null; });
        Intent i = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaSendActivity.class.getName(), i.getComponent().getClassName());
        return i;
    }

    // Jobs: K2
    @Test public void photoAndVideoGoToReviewWhileFileAndVoiceReachTheContact() throws Exception {
        shadowOf(d.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        open(bId);
        picked(R.string.photo, Uri.fromFile(MediaJobsTest.file("p.jpg", MediaJobsTest.jpeg(64, 48))));
        assertEquals("img", review().getStringExtra("kind"));
        picked(R.string.video, Uri.fromFile(MediaJobsTest.file("v.mp4", new byte[50])));
        Intent v = review();
        assertEquals("vid", v.getStringExtra("kind"));
        // The review screen gets a copy whose length matches the 50-byte pick.
        assertEquals(50, new File(v.getStringArrayListExtra("paths").get(0)).length());
        Uri notes = Uri.fromFile(MediaJobsTest.file("notes.txt", "n".getBytes()));
        d.sent(bId, () -> picked(R.string.file, notes));
        // A picked file skips review and reaches b with its name and kind "file".
        bGets(x -> x.optString("fn").equals("notes.txt") && x.optString("k").equals("file"));
        // The recorder's shadow writes nothing, so the test writes the file the microphone would fill.
        tap(s(R.string.send));
        // The 300-byte file becomes the voice note, seen by b as sz 300.
        MediaJobsTest.file("voice.m4a", new byte[300]);
        d.sent(bId, ChatJobsTest::ok);
        bGets(x -> x.optString("k").equals("aud") && x.optInt("sz") == 300);
    }

    // Jobs: K5
    @Test public void timerMakesNewMessagesVanish() throws Exception {
        open(bId);
        tap(s(R.string.manage));
        pick(s(R.string.t_title));
        pick(Store.ttlLabel(chat, 10));
        say("brief");
        long xat = last(bId).optLong("xat");
        // A 10-second timer sets xat to the send time plus 10,000 ms, and b sees tl 10.
        assertEquals(last(bId).optLong("ts") + 10_000, xat);
        bGets(x -> x.optInt("tl") == 10);
        // Expiry runs on the wall clock, which the looper's clock does not move.
        Thread.sleep(Math.max(0, xat - System.currentTimeMillis()) + 50);
        // After the real-time wait, idling the looper runs the expiry check, which removes the
        // message from screen and store.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertNull(shown("brief"));
        assertEquals(0, Store.msgs(bId).length());
        // An incoming timed message counts down from the moment the open chat shows it.
        use(b);
        d.sent(aId, () -> Net.sendText(aId, "back", 10, false, null, null));
        receive(a, () -> shown("back") != null);
        ViewGroup bubble = (ViewGroup) shown("back").getParent();
        // The bubble's last child shows the ⏱ countdown.
        assertTrue(((TextView) bubble.getChildAt(bubble.getChildCount() - 1)).getText().toString().startsWith("⏱"));
    }

    // Jobs: K6
    @Test public void lastSeenRenameAndSafetyNumber() throws Exception {
        use(b);
        Store.pb("lsv", true);
        d.sent(aId, () -> Net.sendText(aId, "hi", -1, false, null, null));
        // The safety digits are computed on b's side from b's key and a's key. a's dialog must
        // show the same string.
        String digits = Crypto.safety(Crypto.unb64(Store.sp()), Crypto.unb64(Store.contacts().getJSONObject(aId).getString("sp")));
        use(a);
        Store.pb("lsv", true);
        open(bId);
        receive(a, () -> shown("hi") != null);
        assertNotNull(shown(s(R.string.ls_online)));
        tap(s(R.string.manage));
        pick(s(R.string.rename));
        ((EditText) find(dialog(), Store.display(chat, bId))).setText("Bobby");
        ok();
        assertNotNull(shown("Bobby"));
        tap(s(R.string.manage));
        pick(s(R.string.safety_title));
        assertNotNull(find(dialog(), digits));
    }

    // Jobs: K7
    @Test public void callButtonsManageAndSaveMedia() throws Exception {
        Store.pb("wcalls", true);
        open(bId);
        tap(s(R.string.video_call));
        Intent call = shadowOf(chat).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertTrue(call.getStringExtra("peer").equals(bId) && call.getBooleanExtra("video", false));
        Store.ps("callm", "nobody");
        tap(s(R.string.call));
        // With callm set to "nobody", the call button opens a hint dialog instead of starting the
        // call screen.
        assertNull(shadowOf(chat).getNextStartedActivity());
        assertNotNull(find(dialog(), s(R.string.calls_off_hint)));
        byte[] jpg = MediaJobsTest.jpeg(64, 48);
        // b sends a 64×48 JPEG captioned "pic"; saving it writes to the MediaStore entry with id
        // 1, registered to capture the bytes.
        d.sent(bId, () -> { try { Net.sendMedia(bId, "img", jpg, "photo.jpg", 0, "pic", -1, false, null, null); } catch (Exception e) { throw new AssertionError(e); } });
        settle();
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(d.app.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved);
        find(menu("pic"), s(R.string.save_media)).performClick();
        // The save completes once all of the image's bytes have reached the stream.
        until(() -> saved.size() == jpg.length);
        String gid = "g0123456789abcdef";
        // A group owned by a with both members opens in the same chat screen. Its manage entry
        // starts ManageActivity with the group id.
        Store.putGroup(gid, new JSONObject().put("name", "G").put("type", "g").put("owner", aId).put("members", new JSONArray().put(aId).put(bId)));
        open(gid);
        tap(s(R.string.manage));
        pick(s(R.string.manage));
        Intent manage = shadowOf(chat).getNextStartedActivity();
        assertEquals(ManageActivity.class.getName(), manage.getComponent().getClassName());
        assertEquals(gid, manage.getStringExtra("id"));
    }
}
