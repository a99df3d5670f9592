/*
 * Robolectric tests that drive MainActivity on simulated phones from the Devices harness. Each
 * test makes a phone current with d.device, which points Store at that phone's preferences. It
 * seeds contacts through peer and opens the screen. Menus and dialogs are then worked through the
 * menu, pick, longPress and ok helpers. Results are checked in act.ids and act.previews, in toasts
 * and started intents, and in Store. Tests that span phones pass data through the relay with
 * d.sent and receive, and switch the current phone with use; the screen is paused before another
 * phone's state is polled.
 */
package com.prirorio.app;

import static com.prirorio.app.Devices.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Message;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The chat list: rows, menus, codes and links, groups, stories and the first-run prompts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    Devices d;
    SharedPreferences a;
    /**
     * ctl is kept alongside act so a test can pause the screen before it switches to and polls
     * another phone.
     */
    ActivityController<MainActivity> ctl;
    MainActivity act;

    /**
     * Store.p and Net.listener are static and outlive a single test, so both are nulled before a
     * fresh Devices is built.
     */
    @Before public void setUp() throws Exception { Store.p = null; Net.listener = null; d = new Devices(); }
    @After public void tearDown() { d.stop(); }

    void open() {   // the permission request it starts with is put aside
        // setup() runs create, start and resume. settle then runs the work these queued. Clearing
        // started activities afterwards means next() sees only intents that the test's own actions
        // start.
        act = (ctl = Robolectric.buildActivity(MainActivity.class).setup()).get();
        settle();
        shadowOf(act).clearNextStartedActivities();
    }

    void menu(int w) {   // the round button's menu
        // The content view's first child is the screen root, and the round button is that root's
        // child at index 1. The tests use these entries: 0 my QR, 1 camera, 2 gallery, 3 new
        // group, 4 pasted link, 5 public, 6 find.
        ViewGroup root = (ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(1).performClick();
        pick(w);
    }

    /**
     * Clicks row w of the newest dialog's list, then idles the main looper so that work posted by
     * the click handler has run before the test checks anything.
     */
    static void pick(int w) { ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, w, w); idle(); }

    /**
     * Presses the positive button of the newest dialog. A dialog whose handler refuses the input
     * stays open, as the unnamed group in createGroupAndPublicChannel shows.
     */
    static void ok() { ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle(); }

    /**
     * Runs every task already due on the main looper.
     */
    static void idle() { shadowOf(android.os.Looper.getMainLooper()).idle(); }

    /**
     * Calls the long-click listener directly with the row index of id. If id is not listed,
     * indexOf yields -1 and that is passed on unchanged.
     */
    void longPress(String id) { act.lv.getOnItemLongClickListener().onItemLongClick(act.lv, null, act.ids.indexOf(id), 0); idle(); }

    /**
     * Returns and removes the oldest started intent, or null when none is queued; the polling loop
     * in postTextAndPhotoStories waits on that null.
     */
    Intent next() { return shadowOf(act).getNextStartedActivity(); }

    /**
     * Formats the intent as short class name, a colon and the "id" extra, for example
     * ".ChatActivity:" plus the id, or ".SettingsActivity:null" when the extra is absent.
     */
    String opened() { Intent i = next(); return i.getComponent().getShortClassName() + ":" + i.getStringExtra("id"); }

    static String peer(String name) throws Exception {
        // Base64-encodes 65 random bytes, derives the id from those bytes with Crypto.idOf and
        // records both in Store under the given name.
        String sp = Crypto.b64(Crypto.rnd(65)), id = Crypto.idOf(Crypto.unb64(sp));
        Store.learn(id, sp, null, 0, name);
        return id;
    }

    static Uri save(File f, Bitmap b) throws Exception {
        // Writes b as a full-quality PNG and returns a file Uri, which the tests hand back as a
        // picker's result data.
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        return Uri.fromFile(f);
    }

    /**
     * Pre-order walk that includes v itself and follows child index order. Tests rely on that
     * order, as in get(0) for the first EditText and the fixed checkbox positions.
     */
    static <T extends View> List<T> all(View v, Class<T> c) {
        List<T> out = new ArrayList<>();
        if (c.isInstance(v)) out.add(c.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), c));
        return out;
    }

    static View find(View v, String t) {
        // Matches by substring, and Buttons count because they are TextViews. Returns the first
        // hit in all() order, or null when nothing contains t.
        for (TextView tv : all(v, TextView.class)) if (tv.getText().toString().contains(t)) return tv;
        return null;
    }

    /**
     * Searches inside the newest dialog start from its decor view.
     */
    static View top() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    static String decode(Bitmap b, Map<DecodeHintType, ?> hints) throws Exception {
        // Copies the ARGB pixels into one row-major array for ZXing, then binarizes them with
        // HybridBinarizer. The hints may be null. Throws NotFoundException when no code is found.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))), hints).getText();
    }

    /**
     * Whether the plain reader the app uses finds the 400 px code of s. It misses about one clean
     * code in seventy, whose data it takes for a finder pattern; so does a phone, until the next try.
     */
    static boolean plainReads(String s) throws Exception {
        // Renders s at 400 px and reads it with no hints. A NotFoundException counts as a miss, so
        // the caller can draw fresh identities until one reads.
        try { return decode(Qr.bmp(s, 400), null).equals(s); } catch (NotFoundException e) { return false; }
    }

    String[] link(String file) {   // the code of a fresh identity, and its id
        // d.device makes the new phone current, so the link and id below are its own. The caller
        // must switch back with another device call.
        d.device(file);
        return new String[]{Store.myLink("mnm2"), Store.id()};
    }

    // Jobs: B1, B2, B3, B4, B5, B6
    @Test public void openSearchPinMuteArchiveAndDeleteChats() throws Exception {
        a = d.device("mA");
        String ann = peer("Ann"), bob = peer("Bob");
        for (String id : new String[]{ann, bob})   // Bob's message is the newer
            Store.addMsg(id, new JSONObject().put("id", id).put("ts", id.equals(ann) ? 1 : 2).put("text", "hi").put("out", true));
        // The group id has the "g" plus 16 hex form that created groups take. The empty avatar
        // file lets the final delete check that the avatar is removed along with the group.
        String gid = "g0123456789abcdef";
        Store.putGroup(gid, new JSONObject().put("name", "Club").put("type", "g").put("owner", Store.id()));
        assertTrue(Store.avatarFile(gid).createNewFile());
        open();
        // Tapping Ann's row must start ChatActivity with her id.
        act.lv.performItemClick(null, act.ids.indexOf(ann), 0);
        assertEquals(".ChatActivity:" + ann, opened());

        longPress(ann); pick(0);   // pin: above newer chats, below Saved
        // A pinned row's preview gains the pin prefix. Saved keeps row 0, and Ann, with ts 1, now
        // sits above Bob, with ts 2.
        assertTrue(act.previews.get(act.ids.indexOf(ann)).startsWith("📌 "));
        assertEquals("saved", act.ids.get(0));
        assertTrue(act.ids.indexOf(ann) < act.ids.indexOf(bob));
        longPress(ann); pick(1);   // mute
        assertTrue(act.previews.get(act.ids.indexOf(ann)).contains("🔕 "));

        longPress(bob); pick(2);   // archive: one Archive row on top
        assertEquals(act.getString(R.string.archived_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.ARCH, act.ids.get(0));
        // The Archive row's preview is the count of archived chats; here that is "1", for Bob.
        assertEquals("1", act.previews.get(0));
        assertFalse(act.ids.contains(bob));
        // Tapping the Archive row shows only archived chats. Back returns to the main list, where
        // Bob stays hidden.
        act.lv.performItemClick(null, 0, 0);
        assertTrue(act.ids.contains(bob) && !act.ids.contains(ann));
        act.onBackPressed();
        assertFalse(act.ids.contains(bob));
        longPress(MainActivity.ARCH); pick(0);   // hide the Archive row, then pull it down
        assertEquals(act.getString(R.string.arch_pull_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(act.ids.contains(MainActivity.ARCH));
        // Pressing at y 10 and moving to y 400 pulls 390 px down the list. That brings back the
        // hidden Archive view, with Bob in it.
        act.lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 10, 0));
        act.lv.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 50, 400, 0));
        assertTrue(act.showArch && act.ids.contains(bob));
        act.onBackPressed();

        act.search.setText("BO");   // archived chats are searched too, without the stories strip
        assertEquals(List.of(bob), act.ids);
        assertEquals(View.GONE, act.stripHolder.getVisibility());
        // The search also matches the first six characters of an id.
        act.search.setText(ann.substring(0, 6));
        assertEquals(List.of(ann), act.ids);
        act.search.setText("");

        // A message that comes in while the menu is open moves the rows; Delete still takes the
        // chat that was pressed.
        int row = act.ids.indexOf(gid);
        longPress(gid);
        Net.dispatch(bob, new JSONObject().put("t", "m").put("id", "x9").put("ts", 9).put("text", "yo"));
        idle();
        // Bob's ts 9 message moves him into the row the group had. pick(3) plus the confirmation
        // must still delete the group, so Bob keeps both of his messages.
        assertEquals(bob, act.ids.get(row));
        pick(3); ok();
        assertEquals(2, Store.msgs(bob).length());
        // Deleting a chat clears Ann's messages and her row but keeps her contact. The "saved" row
        // stays listed after its delete, and the group record and its avatar file are both
        // removed.
        for (String id : new String[]{ann, "saved"}) { longPress(id); pick(3); ok(); }
        assertEquals(0, Store.msgs(ann).length());
        assertFalse(act.ids.contains(ann));
        assertTrue(Store.contacts().has(ann));
        assertFalse(Store.group(gid) != null || Store.avatarFile(gid).exists());
        assertTrue(act.ids.contains("saved"));
    }

    // Jobs: B4, B5 (rules: an incoming message)
    @Test public void incomingMessageUnarchivesUnlessKeptAndMutedChatsStaySilent() throws Exception {
        a = d.device("mA");
        String ann = peer("Ann"), bob = peer("Bob");
        Store.setArchived(ann, true); Store.setArchived(bob, true);
        // Both chats are archived and only Ann is muted. Her message unarchives her but posts no
        // notification.
        Store.toggleSet("mute", ann);
        Net.dispatch(ann, new JSONObject().put("t", "m").put("id", "x1").put("ts", 5).put("text", "hey"));
        assertFalse(Store.isArchived(ann));
        assertEquals(0, shadowOf(d.app.getSystemService(NotificationManager.class)).size());
        // With keep_arch set, Bob's message leaves him archived, yet it is the one that notifies.
        Store.pb("keep_arch", true);
        Net.dispatch(bob, new JSONObject().put("t", "m").put("id", "x2").put("ts", 6).put("text", "yo"));
        assertTrue(Store.isArchived(bob));
        assertEquals(1, shadowOf(d.app.getSystemService(NotificationManager.class)).size());
    }

    // Jobs: B7, B8, B9
    @Test public void myQrScanFromCameraGalleryAndScannerAddContacts() throws Exception {
        // Three fresh identities, each on its own phone. p1 is redrawn until plainReads accepts
        // its code, because the gallery step decodes it with the app's plain reader.
        String[] p1 = link("p1"), p2 = link("p2"), p3 = link("p3");
        for (int i = 0; !plainReads(p1[0]); i++) p1 = link("p1" + i);
        // Switching back to mA makes every later Store call act for the phone under test.
        a = d.device("mA");
        String mine = Store.myLink("mnm2");
        open();
        menu(0);   // my QR, copied and shared
        // Each bitmap in the QR dialog must decode, in pure-barcode mode, to this phone's link.
        for (ImageView v : all(top(), ImageView.class))
            if (v.getDrawable() instanceof BitmapDrawable) assertEquals(mine, decode(((BitmapDrawable) v.getDrawable()).getBitmap(), Map.of(DecodeHintType.PURE_BARCODE, true)));
        find(top(), act.getString(R.string.copy)).performClick();
        ClipboardManager cm = act.getSystemService(ClipboardManager.class);
        // Copy puts the link on the clipboard under the label "mNm". Share starts a chooser whose
        // EXTRA_INTENT carries the link as EXTRA_TEXT.
        assertEquals("mNm", cm.getPrimaryClip().getDescription().getLabel());
        assertEquals(mine, cm.getPrimaryClip().getItemAt(0).getText());
        find(top(), act.getString(R.string.share)).performClick();
        assertEquals(mine, next().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        ShadowDialog.getLatestDialog().dismiss();

        menu(2);   // a gallery image of a peer's code
        // The gallery request is answered with a file Uri to a PNG of p1's code at 400 px.
        shadowOf(act).receiveResult(next(), Activity.RESULT_OK, new Intent().setData(save(new File(act.getCacheDir(), "c.png"), Qr.bmp(p1[0], 400))));
        settle();
        // Reading the code pairs with p1, lists the chat and opens it.
        assertTrue(Store.isPaired(p1[1]) && act.ids.contains(p1[1]));
        assertEquals(".ChatActivity:" + p1[1], opened());

        // The scanner view reads p2's code and answers like the camera.
        QrScanActivity scan = Robolectric.buildActivity(QrScanActivity.class).setup().get();
        // Reflection reaches BarcodeView's private resultHandler. A decode-succeeded message
        // carrying p2's text is then posted to it, the message a camera decode would post.
        Field f = BarcodeView.class.getDeclaredField("resultHandler");
        f.setAccessible(true);
        Message.obtain((android.os.Handler) f.get(scan.bv.getBarcodeView()), com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(new com.google.zxing.Result(p2[0], null, null, null), null)).sendToTarget();
        settle();
        assertTrue(scan.isFinishing());
        // Menu entry 1 starts the camera request. It is answered with the result code and intent
        // that the finished scanner set.
        menu(1);
        shadowOf(act).receiveResult(next(), shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        settle();
        assertTrue(Store.isPaired(p2[1]));

        menu(4);   // a link pasted by hand
        all(top(), EditText.class).get(0).setText(p3[0]);
        ok();
        assertTrue(Store.isPaired(p3[1]) && act.ids.contains(p3[1]));
    }

    // Jobs: B8, B9, B11 (rules: what a code may hold)
    @Test public void badCodesOwnLinkAndServerLimits() throws Exception {
        a = d.device("mA");
        open();
        int contacts = Store.contacts().length();
        // Counting contacts before and after shows the own link is ignored without a toast.
        act.handleLink(Store.myLink("mnm2"));   // my own code: nothing happens
        assertEquals(contacts, Store.contacts().length());
        assertNull(ShadowToast.getLatestToast());
        // Every one of these strings must be refused with the "QR?" toast. The toast is reset
        // before each, so a leftover from the previous string cannot pass.
        for (String bad : new String[]{"mnm2:a:b:", "http://x", "mnm2:AAAA:b:x", "lockqsrv;ftp://h", "lockqsrv;http://a,b", "lockqsrv;http://a b"}) {
            ShadowToast.reset();
            act.handleLink(bad);
            assertEquals(bad, "QR?", ShadowToast.getTextOfLatestToast());
        }
        ShadowToast.reset();
        // A blank 50 by 50 image holds no code and gets the same toast.
        act.decodeUri(save(new File(act.getCacheDir(), "w.png"), Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)));
        assertEquals("QR?", ShadowToast.getTextOfLatestToast());

        String eight = "";
        for (int i = 1; i <= 8; i++) eight += ", http://127.0.0.1:" + i;
        Store.ps("server", eight.substring(2));
        act.handleLink("lockqsrv;http://127.0.0.1:9");   // a full list drops its last entry
        ok();
        // Adding :9 to the eight gives :1 to :7, then :9. The size stays 8 and :8 is gone.
        List<String> s = Net.servers();
        assertEquals(8, s.size());
        assertEquals("http://127.0.0.1:9", s.get(7));
        assertFalse(s.contains("http://127.0.0.1:8"));
    }

    // Jobs: B11
    @Test public void serverCodeFromTheCameraAddsARelay() throws Exception {
        a = d.device("mA");
        open();
        menu(1);
        // The camera answers with a "qr" extra holding "lockqsrv;" and the URL. The dialog shows
        // the URL, and confirming appends it after the relay's own address.
        String url = d.relay.url() + "/two";
        shadowOf(act).receiveResult(next(), Activity.RESULT_OK, new Intent().putExtra("qr", "lockqsrv;" + url));
        settle();
        assertNotNull(find(top(), url));
        ok();
        assertEquals("✓", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(d.relay.url(), url), Net.servers());
    }

    // Jobs: B10
    @Test public void joinGroupByInviteLinkTheOwnerAnswers() throws Exception {
        SharedPreferences o = d.device("owner");
        String owner = Store.id(), gid = "g00112233445566ff";
        Store.putGroup(gid, new JSONObject().put("name", "Club").put("type", "g").put("owner", owner)
                .put("members", new org.json.JSONArray().put(owner)));
        // The invite is the owner's mnmg2 link followed by ":", the group id, ":" and the group's
        // token.
        String inv = Store.myLink("mnmg2") + ":" + gid + ":" + Store.tok(gid);
        a = d.device("joiner");
        String me = Store.id();
        open();
        d.sent(owner, () -> act.handleLink(inv));
        // The "…" toast shows the join request was sent and no answer has come yet.
        assertEquals("…", ShadowToast.getTextOfLatestToast());
        ctl.pause();
        // The owner's phone must first list the joiner as a member; only then does the joiner's
        // phone get the group. refresh reloads the rows.
        d.sent(me, () -> receive(o, () -> Store.group(gid).optJSONArray("members").toString().contains(me)));
        receive(a, () -> Store.group(gid) != null);
        act.refresh();
        assertTrue(act.ids.contains(gid));
        assertEquals(owner, Store.group(gid).optString("owner"));
    }

    // Jobs: B12
    @Test public void createGroupAndPublicChannel() throws Exception {
        SharedPreferences m = d.device("member");
        String mId = Store.id();
        SharedPreferences x = d.device("other");
        a = d.device("creator");
        pair(a, m);
        // Six more contacts plus the paired member make the seven contact boxes below.
        for (int i = 0; i < 6; i++) peer("P" + i);
        open();
        menu(3);
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        ok();   // no name: the dialog stays
        assertTrue(dlg.isShowing());
        all(top(), EditText.class).get(0).setText("Club");
        List<CheckBox> boxes = all(top(), CheckBox.class);   // channel, public, then 7 contacts
        // Checking all seven contacts is refused with the group_limit toast, and the dialog stays
        // open.
        for (CheckBox c : boxes.subList(2, 9)) c.setChecked(true);
        ok();
        assertEquals(act.getString(R.string.group_limit), ShadowToast.getTextOfLatestToast());
        assertTrue(dlg.isShowing());
        // Only the box whose text is "B" stays checked.
        for (CheckBox c : boxes.subList(2, 9)) c.setChecked(c.getText().toString().equals("B"));
        d.sent(mId, MainActivityTest::ok);
        assertFalse(dlg.isShowing());
        // The new group's id comes from the opened chat intent.
        String gid = opened().split(":")[1];
        assertTrue(gid.matches("g[0-9a-f]{16}"));
        // The member list holds the creator first, then the member.
        assertEquals("[\"" + Store.id() + "\",\"" + mId + "\"]", Store.group(gid).optJSONArray("members").toString());
        act.refresh();   // back from the chat screen
        // Group rows are previewed with the 👥 prefix.
        assertTrue(act.previews.get(act.ids.indexOf(gid)).startsWith("👥 "));
        ctl.pause();
        receive(m, () -> Store.group(gid) != null);
        assertEquals("Club", Store.group(gid).optString("name"));

        use(a);
        menu(3);
        all(top(), EditText.class).get(0).setText("News");
        boxes = all(top(), CheckBox.class);
        // The first two boxes, channel and public, are checked, so the result has type "c".
        boxes.get(0).setChecked(true); boxes.get(1).setChecked(true);
        ok();
        String cid = opened().split(":")[1];
        assertEquals("c", Store.group(cid).optString("type"));
        // Each poll refreshes the directory as the other phone and switches back to the creator,
        // until the channel is listed.
        until(() -> { use(x); Net.dirRefresh(); boolean in = Store.dir().has(cid); use(a); return in; });
    }

    // Jobs: B13
    @Test public void navigationButtonsOpenTheirScreens() throws Exception {
        a = d.device("mA");
        open();
        View root = act.findViewById(android.R.id.content);
        // The first child of the screen root's first child is the settings button.
        ViewGroup main = (ViewGroup) ((ViewGroup) ((ViewGroup) root).getChildAt(0)).getChildAt(0);
        main.getChildAt(0).performClick();
        assertEquals(".SettingsActivity:null", opened());
        find(root, "Bluetooth").performClick();
        Intent bt = next();
        // Bluetooth asks to make the phone discoverable for 120 seconds.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, bt.getAction());
        assertEquals(120, bt.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        find(root, "Wi-Fi").performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, next().getAction());
        // The Contacts label depends on the locale, so it is built with Tx.s.
        find(root, Tx.s(act, "Контакти", "Contacts")).performClick();
        assertEquals(".ContactsActivity:null", opened());
        menu(5);
        assertEquals(".PublicActivity:null", opened());
        menu(6);
        assertEquals(".FindActivity:null", opened());
    }

    // Jobs: B16
    @Test public void firstRunAsksPermissionsThenToStayReachable() throws Exception {
        a = d.device("mA");
        open();
        // open() cleared started activities only, so the permission request made at start is still
        // on record.
        String[] asked = shadowOf(act).getLastRequestedPermission().requestedPermissions;
        assertTrue(List.of(asked).contains(android.Manifest.permission.ACCESS_FINE_LOCATION));
        assertTrue(List.of(asked).contains(android.Manifest.permission.POST_NOTIFICATIONS));
        // The reach prompt waits until the permissions are answered.
        assertNull(ShadowDialog.getLatestDialog());
        // A new int array is all zeros, which is PERMISSION_GRANTED for every permission asked.
        act.onRequestPermissionsResult(1, asked, new int[asked.length]);
        settle();
        assertNotNull(find(top(), act.getString(R.string.reach_title)));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, next().getAction());
        // A second instance neither asks again nor shows the prompt.
        ShadowDialog.reset();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getLastRequestedPermission());   // asked once; the prompt waits a day
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Returns the k-th view in the stories strip's inner row; in these tests, index 0 is this
     * phone's own circle.
     */
    View circle(int k) { return ((ViewGroup) ((ViewGroup) act.stripHolder.getChildAt(0)).getChildAt(0)).getChildAt(k); }

    /**
     * Returns the stroke colour of the background of the circle's first child, which is a
     * GradientDrawable.
     */
    int ring(int k) { return shadowOf((GradientDrawable) ((ViewGroup) circle(k)).getChildAt(0).getBackground()).getStrokeColor(); }

    // Jobs: B14
    @Test public void postTextAndPhotoStories() throws Exception {
        SharedPreferences b = d.device("viewer");
        a = d.device("author");
        String me = Store.id(), bId;
        pair(a, b);
        use(b); bId = Store.id(); use(a);
        open();
        circle(0).performClick();   // no story yet: the add menu
        pick(1);
        EditText et = all(top(), EditText.class).get(0);
        et.setText("Hello");
        ((ViewGroup) ((ViewGroup) et.getParent()).getChildAt(1)).getChildAt(2).performClick();
        d.sent(bId, MainActivityTest::ok);
        assertEquals(Stories.BG[2], Store.storiesOf(me).get(0).optInt("bg"));
        // The phone's own circle has the accent ring once a story exists.
        assertEquals(UI.ACC, ring(0));

        circle(0).performClick();   // now: view, photo, text
        pick(1);
        // The photo pick is answered with a 300 px PNG. The app starts the editor asynchronously,
        // so the loop settles until that intent shows up.
        shadowOf(act).receiveResult(next(), Activity.RESULT_OK, new Intent().setData(save(new File(act.getCacheDir(), "p.png"), Qr.bmp("photo", 300))));
        Intent[] edit = new Intent[1];
        until(() -> { settle(); return (edit[0] = next()) != null; });
        assertTrue(new File(edit[0].getStringExtra("in")).exists());
        String out = edit[0].getStringExtra("out");   // the editor writes its result there
        save(new File(out), Qr.bmp("edited", 300));
        d.sent(bId, () -> shadowOf(act).receiveResult(edit[0], Activity.RESULT_OK, new Intent().putExtra("out", out)));
        // The "out" file is gone once the edited photo has been sent.
        assertFalse(new File(out).exists());
        String photo = Store.storiesOf(me).get(1).optString("id");
        ctl.pause();
        // The viewer gets both stories and the photo's media file.
        receive(b, () -> Store.storiesOf(me).size() == 2 && Store.mediaFile(photo).exists());
        assertEquals("Hello", Store.storiesOf(me).get(0).optString("text"));
    }

    // Jobs: B15
    @Test public void watchAStoryTheAuthorSeesTheViewAndDeletesIt() throws Exception {
        SharedPreferences b = d.device("author");
        String bId = Store.id();
        a = d.device("viewer");
        String aId = Store.id();
        pair(a, b);
        use(b);
        // The author posts a text story with Stories.BG[1] as its background.
        d.sent(aId, () -> Net.postStory("hello", Stories.BG[1], null));
        receive(a, () -> Store.storyAuthors().contains(bId));
        open();
        // The author's circle comes second on the viewer's strip and carries the accent ring while
        // unseen.
        assertEquals(UI.ACC, ring(1));
        d.sent(bId, () -> circle(1).performClick());
        Dialog v = ShadowDialog.getLatestDialog();
        assertNotNull(find(top(), "hello"));
        // Closing with ✕ dismisses the viewer, and the ring turns grey.
        find(top(), "✕").performClick();
        idle();
        assertFalse(v.isShowing());
        assertEquals(0xFF555555, ring(1));
        ctl.pause();

        // The author receives the view, recorded as "vw" on the story.
        receive(b, () -> Store.storiesOf(bId).get(0).has("vw"));
        open();
        // Entry 0 of the own circle's menu opens the author's story, which shows a view count of
        // one.
        circle(0).performClick();
        pick(0);
        assertNotNull(find(top(), "👁 1"));
        // The delete is confirmed and sent to the viewer, whose list of story authors then
        // empties.
        find(top(), "🗑").performClick();
        d.sent(aId, MainActivityTest::ok);
        assertTrue(Store.storiesOf(bId).isEmpty());
        ctl.pause();
        receive(a, () -> Store.storyAuthors().isEmpty());
    }
}
