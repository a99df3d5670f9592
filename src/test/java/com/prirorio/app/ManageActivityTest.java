/*
 * Robolectric tests of ManageActivity across three phones. setUp creates the third phone, the
 * member and the owner in that order and pairs the owner with the member. group() creates a group
 * on the owner's Store and sends the invite, then waits until the member holds it. open builds the
 * screen as a given phone. Tests tap rows by string resource and work the dialogs through item,
 * field and ok. They then check the local Store and use receive to wait for the change on the
 * other phones.
 */
package com.prirorio.app;

import static com.prirorio.app.Devices.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The group screen of an owner or member; what it changes reaches the other phones through the relay. */
@RunWith(RobolectricTestRunner.class)
public class ManageActivityTest {
    Devices d;
    SharedPreferences o, m, c;      // owner, member, a third phone
    /**
     * Each id is read right after its device call, since Store.id() answers for the current phone.
     */
    String oId, mId, cId, gid;
    ManageActivity act;

    @Before public void setUp() throws Exception {
        d = new Devices();
        c = d.device("mgC"); cId = Store.id();
        m = d.device("mgM"); mId = Store.id();
        o = d.device("mgO"); oId = Store.id();
        // The owner was made last, so it is the current phone when a test begins.
        Devices.pair(o, m);
    }

    @After public void tearDown() { d.stop(); }

    /** As the owner: a group of type t with the owner and ids, which m receives. */
    void group(String t, String... ids) throws Exception {
        // A hex nanoTime suffix gives every call a fresh "g" id.
        gid = "g" + Long.toHexString(System.nanoTime());
        JSONArray a = new JSONArray().put(oId);
        for (String i : ids) a.put(i);
        Store.putGroup(gid, new JSONObject().put("name", "Club").put("type", t).put("owner", oId).put("members", a));
        Net.sendInvite(gid);
        // Returns only once the member's phone holds the group.
        receive(m, () -> Store.group(gid) != null);
    }

    /**
     * gid must be set before this call, since it goes in as the "id" extra.
     */
    void open(SharedPreferences p) {
        use(p);
        act = Robolectric.buildActivity(ManageActivity.class,
                new Intent(d.app, ManageActivity.class).putExtra("id", gid)).setup().get();
    }

    View screen() { return act.getWindow().getDecorView(); }

    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    static View box() { return dialog().getWindow().getDecorView(); }

    /**
     * Clicks what text finds in root for s and then settles, so messages and posted work run
     * before checks.
     */
    static void tap(View root, String s) { text(root, s).performClick(); Devices.settle(); }

    void row(int res) { tap(screen(), act.getString(res)); }

    static void ok() { dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); Devices.settle(); }

    static void item(int i) { dialog().getListView().performItemClick(null, i, i); Devices.settle(); }

    /**
     * Returns the i-th IncogEdit in the newest dialog, in tree order; in the edit dialog, 0 is the
     * name and 1 the description.
     */
    static IncogEdit field(int i) { return find(box(), IncogEdit.class, new ArrayList<>()).get(i); }

    JSONArray members() { return Store.group(gid).optJSONArray("members"); }

    /**
     * Formats the primary clip as label=text, for example "ID=c4".
     */
    String clip() {
        ClipData cd = ((ClipboardManager) d.app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        return cd.getDescription().getLabel() + "=" + cd.getItemAt(0).getText();
    }

    // Jobs: E1, E2
    @Test public void ownerEditsTheChannelAndAddsAMember() throws Exception {
        // Pairing with the third phone makes it the only contact that can be added.
        Devices.pair(o, c);
        group("c", mId);
        open(o);
        row(R.string.edit);
        field(0).setText("Lounge");
        field(1).setText("quiet");
        // The photo row starts a picker for a result, answered here with a 64 by 48 PNG.
        tap(box(), act.getString(R.string.change_photo));
        File png = new File(d.app.getCacheDir(), "pick.png");
        try (FileOutputStream f = new FileOutputStream(png)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        ShadowActivity sa = shadowOf(act);
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        ok();
        // Saving sets a positive "avt". The member must receive the same name, description and
        // "avt".
        long avt = Store.group(gid).optLong("avt");
        assertTrue(avt > 0);
        assertNotNull(text(screen(), "Lounge"));
        receive(m, () -> Store.group(gid).optString("name").equals("Lounge")
                && Store.group(gid).optString("desc").equals("quiet") && Store.group(gid).optLong("avt") == avt);

        // The owner is made current again before its screen is used.
        use(o);
        row(R.string.add_members);
        item(0);                    // c, the one contact not in it yet
        ok();
        receive(c, () -> Store.group(gid) != null && Store.group(gid).optString("name").equals("Lounge"));
    }

    // Jobs: E3, E6
    @Test public void memberActionsReachTheMemberAndUnbanUndoesABan() throws Exception {
        Devices.pair(o, c);
        group("g", mId, cId);
        open(o);
        // Each row opens the member list; item(0) picks a member, then the index picks the action.
        row(R.string.subscribers); item(0); item(0);        // m: rename, here only
        field(0).setText("Mo");
        ok();
        // A rename sets only the local display name.
        assertEquals("Mo", Store.display(act, mId));
        row(R.string.subscribers); item(0); item(1);        // m: make admin
        receive(m, () -> Store.group(gid).optBoolean("adm"));
        use(o);
        row(R.string.subscribers); item(0); item(2);        // m: remove
        // A removed member loses the group.
        receive(m, () -> Store.group(gid) == null);
        use(o);
        assertFalse(Net.has(members(), mId));

        // A ban records c in the banned list and takes c out of the members.
        row(R.string.subscribers); item(0); item(3); ok();  // c: ban
        assertEquals(Collections.singletonList(cId), Store.banned(gid));
        assertFalse(Net.has(members(), cId));
        String banned = act.getString(R.string.banned_list);
        // The banned row's label ends with its count. Unbanning its only entry empties the list
        // and the label shows (0).
        tap(screen(), banned + " (1)"); item(0); ok();
        assertTrue(Store.banned(gid).isEmpty());
        assertNotNull(text(screen(), banned + " (0)"));
    }

    /** The group link, as Share → Copy puts it on the clipboard. */
    String link() {
        row(R.string.share);
        tap(box(), act.getString(R.string.copy));
        dialog().dismiss();
        // The link is everything after the first "=" of label=text.
        return clip().substring(clip().indexOf('=') + 1);
    }

    // Jobs: E4
    @Test public void resetLinkShutsTheOldLinkOut() throws Exception {
        group("g", mId);
        open(o);
        String old = link();
        row(R.string.reset_link); ok();
        String now = link();
        assertNotEquals(old, now);
        use(c);
        // Creating MainActivity on the third phone is enough to call handleLink.
        MainActivity scan = Robolectric.buildActivity(MainActivity.class).create().get();
        scan.handleLink(old);
        use(o);
        // After Pulses.catchUp runs as the owner, the third phone is still not a member. The new
        // link then admits it.
        Pulses.catchUp();
        assertFalse(Net.has(members(), cId));
        use(c);
        scan.handleLink(now);
        receive(o, () -> Net.has(members(), cId));
        receive(c, () -> Store.group(gid) != null);
    }

    // Jobs: E5
    @Test public void publicSwitchListsTheGroupAndPrivateWithdrawsIt() throws Exception {
        group("g", mId);
        open(o);
        // Confirming the vis_private row makes the group public; the directory lists it, and the
        // reset_link row is gone.
        row(R.string.vis_private); ok();
        Devices.until(() -> { Net.dirRefresh(); return Store.dir().has(gid); });
        assertNull(text(screen(), act.getString(R.string.reset_link)));
        receive(m, () -> Store.group(gid).optBoolean("pub"));
        use(o);
        // Confirming vis_public withdraws the group from the directory.
        row(R.string.vis_public); ok();
        Devices.until(() -> { Net.dirRefresh(); return !Store.dir().has(gid); });
    }

    // Jobs: E8, E7
    @Test public void memberLeavesThenTheOwnerDeletesForEveryone() throws Exception {
        Devices.pair(o, c);
        group("g", mId, cId);
        receive(c, () -> Store.group(gid) != null);
        open(m);
        // Leaving deletes the member's copy and closes the screen. The owner's list falls from
        // three members to two.
        row(R.string.leave); ok();
        assertNull(Store.group(gid));
        assertTrue(act.isFinishing());
        receive(o, () -> members().length() == 2);
        open(o);
        // Deleting removes the group from the owner and, through the relay, from the third phone.
        row(R.string.delete_group); ok();
        assertNull(Store.group(gid));
        assertTrue(act.isFinishing());
        receive(c, () -> Store.group(gid) == null);
    }

    // Jobs: E9
    @Test public void channelVerifiedMarkHasALimitAndTheIdCopies() throws Exception {
        for (String x : new String[] { "c1", "c2", "c3", "c4" }) {
            // All four channels are passed to setVerified before c4's screen opens.
            Store.putGroup(x, new JSONObject().put("name", x).put("type", "c").put("owner", oId).put("members", new JSONArray().put(oId)));
            Store.setVerified(x, true);
        }
        gid = "c4";
        open(o);
        // verify_on answers with the limit toast and leaves c4 unverified. After c1 is cleared,
        // the same row verifies c4, shows one badge and switches the row to verify_off.
        row(R.string.verify_on);
        assertEquals(act.getString(R.string.verify_limit), ShadowToast.getTextOfLatestToast());
        assertFalse(Store.isVerified(gid));
        Store.setVerified("c1", false);
        row(R.string.verify_on);
        assertTrue(Store.isVerified(gid));
        assertEquals(1, find(screen(), UI.Badge.class, new ArrayList<>()).size());
        assertNotNull(text(screen(), act.getString(R.string.verify_off)));
        // Tapping the id row copies "ID=" plus the group id and shows ✓.
        tap(screen(), "🔒 ID: " + gid + "  ⧉");
        assertEquals("ID=" + gid, clip());
        assertEquals("✓", ShadowToast.getTextOfLatestToast());
    }

    // Jobs: E2, E1 (rules: a group holds at most 7 with the owner; an admin's edit goes through the owner)
    @Test public void groupCapAndAdminEditThroughTheOwner() throws Exception {
        Devices.pair(o, c);
        // The owner, the member and four other ids make six members.
        group("g", mId, "x1", "x2", "x3", "x4");
        use(o);
        // The member becomes an admin, and the invite is resent so the member learns it.
        Store.addToArr(gid, "admins", mId);
        Net.sendInvite(gid);
        receive(m, () -> Store.group(gid).optBoolean("adm"));
        open(o);
        String sp = Crypto.b64(Crypto.rnd(65));
        Store.learn(Crypto.idOf(Crypto.unb64(sp)), sp, null, 0, "Zed");
        // Two contacts are picked, yet the member count ends at 7.
        row(R.string.add_members); item(0); item(1); ok();
        assertEquals(7, members().length());

        // The admin's rename shows on the admin's phone and reaches the owner.
        open(m);
        row(R.string.edit);
        field(0).setText("Den");
        ok();
        assertEquals("Den", Store.group(gid).optString("name"));
        receive(o, () -> Store.group(gid).optString("name").equals("Den"));
    }
}
