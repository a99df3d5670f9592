/*
 * Builds the settings screen for one group or channel, named by the "id" intent extra, and runs
 * its management actions. The screen is redrawn from the stored group record by build on each
 * resume and after most actions, so it shows what Store holds at that moment. Which rows appear
 * depends on three things read from the record: whether it is a channel, whether the current id is
 * the owner, and the adm flag. Each action opens a dialog. On confirmation it changes the Store
 * record, posts messages through Net to the owner or members, and then calls build again or
 * finishes. A picked photo comes back through the pickPhoto launcher into savePhoto.
 */
package com.prirorio.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManageActivity extends BaseAct {
  /**
   * gid is the managed group's id, taken from the launching intent; col is the vertical column
   * that build clears and fills again.
   */
  String gid; LinearLayout col;
  /**
   * Registered as a field initializer, because the Activity Result API needs registration before
   * the activity is started. The picked content Uri, or null when the picker is cancelled, goes to
   * savePhoto.
   */
  ActivityResultLauncher<String> pickPhoto =
      registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> savePhoto(uri));

  @Override
  public void onCreate(Bundle b) {
    // Without an id there is nothing to manage, so the activity closes before any layout is made.
    super.onCreate(b); gid = getIntent().getStringExtra("id"); if (gid == null) { finish(); return; }
    ScrollView sv = new ScrollView(this); sv.setBackgroundColor(UI.BG);
    col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
    // Only the scroll container and an empty column are made here; onResume runs after onCreate
    // and fills them through build.
    int p = UI.dp(this, 16); col.setPadding(p, p, p, p); sv.addView(col); setContentView(sv);
  }

  @Override
  public void onResume() { super.onResume(); build(); }

  public void build() {
    JSONObject g = Store.group(gid);
    // The group may have been deleted or left meanwhile; the screen then closes instead of showing
    // an empty record.
    if (g == null) { finish(); return; }
    // Only type "c" counts as a channel; any other value, including a missing type, is handled as
    // a group.
    boolean isChan = g.optString("type").equals("c");
    boolean owner = g.optString("owner").equals(Store.id());
    boolean admin = g.optBoolean("adm");

    // Clearing first stops repeated build calls from stacking duplicate views.
    col.removeAllViews();
    col.addView(UI.header(this, getString(R.string.manage)));

    // ---- Group card ----
    LinearLayout card = UI.card(this); card.setOrientation(LinearLayout.HORIZONTAL);
    card.setGravity(Gravity.CENTER_VERTICAL);
    int cp = UI.dp(this, 18); card.setPadding(cp, cp, cp, cp);
    LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(UI.dp(this, 72), UI.dp(this, 72));
    iconLp.rightMargin = UI.dp(this, 16);
    card.addView(UI.chatAvatar(this, gid, Store.display(this, gid), 72), iconLp);

    LinearLayout info = new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL);
    info.addView(UI.titleRow(this, Store.display(this, gid), 24f, Store.isVerified(gid)));
    String desc = g.optString("desc", "");
    if (!desc.isEmpty()) {
      TextView d = UI.tv(this, desc, 15f, 0xFF9A9A9A, false);
      d.setPadding(0, UI.dp(this, 4), 0, 0); info.addView(d);
    }
    JSONArray mems = g.optJSONArray("members");
    // Owner is checked before admin, so an owner whose record also has adm set shows only the
    // owner badge.
    String role = owner ? "  ·  " + getString(R.string.owner_badge)
               : (admin ? "  ·  " + getString(R.string.admin_badge) : "");
    // The member count falls back to 0 when the record has no members array.
    TextView sub = UI.tv(this, (isChan ? "📢 " : "👥 ") +
        (mems == null ? 0 : mems.length()) + role, 14f, UI.ACC, false);
    sub.setPadding(0, UI.dp(this, 6), 0, 0); info.addView(sub);

    TextView idv = UI.tv(this, (g.optBoolean("pub") ? "🌐 " : "🔒 ") + "ID: " + gid + "  ⧉", 13f, 0xFF9A9A9A, false);
    idv.setPadding(0, UI.dp(this, 6), 0, 0);
    // Copies only the bare gid, without the visibility marker and the copy symbol shown in the
    // label.
    idv.setOnClickListener(v -> {
      ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
      cm.setPrimaryClip(ClipData.newPlainText("ID", gid));
      Toast.makeText(this, "✓", Toast.LENGTH_SHORT).show();
    });
    info.addView(idv);
    card.addView(info);
    col.addView(card);

    // ---- Actions ----
    LinearLayout menu = UI.card(this);
    // The owner gets the full menu. Every row after the first passes true so that a divider sits
    // between rows.
    if (owner) {
      row(menu, getString(R.string.edit), false, -1, () -> edit());
      row(menu, getString(R.string.add_members), true, -1, () -> addMembers());
      row(menu, getString(R.string.subscribers), true, -1, () -> showMembers());
      row(menu, getString(R.string.share), true, -1, () -> showShare(g));
      row(menu, getString(g.optBoolean("pub") ? R.string.vis_public : R.string.vis_private), true, -1, () -> toggleVisibility());
      // Reset link is offered only for private groups, because link appends a token only when pub
      // is false.
      if (!g.optBoolean("pub"))
        row(menu, getString(R.string.reset_link), true, -1, () -> resetLink());
      int bn = Store.banned(gid).size();
      row(menu, getString(R.string.banned_list) + " (" + bn + ")", true, -1, () -> showBanned());
      row(menu, getString(isChan ? R.string.delete_channel : R.string.delete_group), true, 0xFFFF6B6B, () -> confirmDelete());
    } else {
      // first records whether any row has been added yet. The leave row gets a divider unless this
      // is a channel and adm is false, which is exactly the case where neither Edit nor
      // Subscribers was added. A plain group member, for example, sees Subscribers with no
      // divider, then Leave with one.
      boolean first = true;
      if (admin) { row(menu, getString(R.string.edit), false, -1, () -> edit()); first = false; }
      // Channel subscribers without adm get no member list; group members and admins do.
      if (!isChan || admin)
        row(menu, getString(R.string.subscribers), !first, -1, () -> showMembers());
      // divider only when a row sits above
      row(menu, getString(R.string.leave), !(isChan && !admin), 0xFFFF6B6B, () -> confirmLeave());
    }
    col.addView(menu);

    // ---- Verification (channels) ----
    if (isChan) {
      // Shown for every channel, whatever the current user's role.
      LinearLayout verCard = UI.card(this);
      boolean isVer = Store.isVerified(gid);
      // isVer is captured when the row is built, and toggleVerified asks Store for the opposite
      // state.
      row(verCard, getString(isVer ? R.string.verify_off : R.string.verify_on), false, -1, () -> toggleVerified(isVer));
      col.addView(verCard);
    }
  }

  /**
   * Adds one clickable label to parent. When divider is true, a 1dp view spanning the full width
   * (-1 is MATCH_PARENT) goes above it, so callers decide on separators by position.
   */
  public void row(LinearLayout parent, String label, boolean divider, int color, Runnable action) {
    if (divider) {
      View dv = new View(this); dv.setBackgroundColor(0xFF2C2C2C);
      parent.addView(dv, new LinearLayout.LayoutParams(-1, UI.dp(this, 1)));
    }
    TextView tv = UI.tv(this, label, 19f, color, true);
    tv.setPadding(0, UI.dp(this, 18), 0, UI.dp(this, 18));
    tv.setOnClickListener(v -> action.run());
    parent.addView(tv);
  }

  // ================= Actions =================

  public void edit() {
    // The record is read again rather than taken from build, so the form starts from the current
    // stored values.
    JSONObject g = Store.group(gid); if (g == null) return;
    boolean isChan = g.optString("type").equals("c");
    LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL);
    int p = UI.dp(this, 20); form.setPadding(p, p, p, p);
    IncogEdit name = new IncogEdit(this);
    name.setSingleLine(true); name.setText(g.optString("name")); name.setHint(isChan ? R.string.channel_name : R.string.group_name);
    form.addView(name);
    IncogEdit desc = new IncogEdit(this);
    desc.setText(g.optString("desc", "")); desc.setHint(R.string.description);
    // owner-only photo picker (channels)
    boolean owner = g.optString("owner").equals(Store.id());
    // The description field is added only for channels. A group edit therefore changes only the
    // name, and a group g_edit sends an empty desc.
    if (isChan) { form.addView(desc);
      if (owner) {
        View ph = UI.btn(this, getString(R.string.change_photo), false);
        // The picked photo reaches savePhoto on its own path and is saved whether this dialog is
        // later confirmed or cancelled.
        ph.setOnClickListener(v -> pickPhoto.launch("image/*"));
        form.addView(ph);
      }
    }
    AlertDialog.Builder b = new AlertDialog.Builder(this);
    b.setTitle(R.string.edit); b.setView(form);
    b.setPositiveButton(android.R.string.ok, (d, w) -> {
      // A blank name closes the dialog and saves nothing, not even the description.
      String n = name.getText().toString().trim(); if (n.isEmpty()) return;
      Store.setGroupField(gid, "name", n);
      if (isChan) Store.setGroupField(gid, "desc", desc.getText().toString().trim());
      // Both branches have already written the new values locally. Only the owner pushes them out;
      // anyone else asks the owner through a g_edit message.
      if (owner) {
        Net.sendInvite(gid);                                     // push to members
        if (Store.isPub(gid)) Net.publishDir(gid, false);        // refresh directory
      } else {
        // send g_edit to owner
        try { Net.post(g.optString("owner"), new JSONObject().put("t", "g_edit")
            .put("gid", gid).put("name", n)
            .put("desc", isChan ? desc.getText().toString().trim() : "")); } catch (Exception e) {}
      }
      build();
    });
    b.setNegativeButton(R.string.cancel, null); b.show();
  }

  void showShare(JSONObject g) { Qr.show(this, Store.display(this, gid), link(g)); }

  /**
   * For a public group the link is the Store.myLink result plus ":" and gid. A private one also
   * appends ":" and the token, so gid "abc" with token "t1" ends in ":abc:t1".
   */
  public String link(JSONObject g) { return Store.myLink("mnmg2") + ":" + gid + (g.optBoolean("pub") ? "" : ":" + Store.tok(gid)); }

  public void toggleVisibility() {
    JSONObject g = Store.group(gid); if (g == null) return;
    boolean pub = g.optBoolean("pub");
    AlertDialog.Builder b = new AlertDialog.Builder(this);
    b.setTitle(pub ? R.string.vis_private : R.string.vis_public);
    b.setMessage(pub ? R.string.vis_private_info : R.string.vis_public_info);
    b.setPositiveButton(android.R.string.ok, (d, w) -> {
      // The flag is flipped in the record before publishing, so the later calls see the new state.
      // publishDir gets false when going public and true when going private, the same true that
      // confirmDelete passes.
      Store.setGroupField(gid, "pub", !pub);
      if (!pub) { Net.publishDir(gid, false); Net.sendInvite(gid); }       // -> public
      else { Store.tok(gid); Net.publishDir(gid, true); Net.sendInvite(gid); } // -> hidden
      build();
    });
    b.setNegativeButton(R.string.cancel, null); b.show();
  }

  public void resetLink() {
    AlertDialog.Builder b = new AlertDialog.Builder(this);
    b.setTitle(R.string.reset_link); b.setMessage(R.string.reset_link_info);
    b.setPositiveButton(android.R.string.ok, (d, w) -> {
      Store.setGroupField(gid, "tok", "");        // old link is now invalid
      Store.tok(gid);                             // new token
      Toast.makeText(this, "✓", Toast.LENGTH_SHORT).show();
    });
    b.setNegativeButton(R.string.cancel, null); b.show();
  }

  /**
   * Offers every contact who is not yet a member in a multi-choice list and adds the checked ones.
   */
  public void addMembers() {
    JSONObject g = Store.group(gid); if (g == null) return;
    boolean isChan = g.optString("type").equals("c");
    List<String> existing = members();
    JSONObject contacts = Store.contacts(); Iterator<String> it = contacts.keys();
    List<String> ids = new ArrayList<>();
    while (it.hasNext()) { String c = it.next(); if (!existing.contains(c)) ids.add(c); }
    if (ids.isEmpty()) { Toast.makeText(this, "—", Toast.LENGTH_SHORT).show(); return; }
    String[] names = new String[ids.size()];
    for (int i = 0; i < names.length; i++) names[i] = Store.display(this, ids.get(i));
    boolean[] checked = new boolean[ids.size()];
    AlertDialog.Builder b = new AlertDialog.Builder(this);
    b.setTitle(R.string.add_members);
    // The listener keeps checked in step with the ticks, and the OK handler reads it afterwards.
    b.setMultiChoiceItems(names, checked, (d, w, c) -> checked[w] = c);
    b.setPositiveButton(android.R.string.ok, (d, w) -> {
      List<String> added = new ArrayList<>(); int total = existing.size();
      for (int i = 0; i < checked.length; i++)
        if (checked[i] && (isChan || added.size() + total < 7)) added.add(ids.get(i));
      if (added.isEmpty()) return;
      for (String a : added) Store.addToArr(gid, "members", a);
      // For a channel only the new ids are passed; for a group sendInvite gets just the gid.
      if (isChan) Net.sendInvite(gid, added); else Net.sendInvite(gid);
      build();
    });
    b.setNegativeButton(R.string.cancel, null); b.show();
  }

  public void memberActions(String m) {
    JSONObject g = Store.group(gid); if (g == null) return;
    boolean owner = g.optString("owner").equals(Store.id());
    boolean isAdmM = Net.has(g.optJSONArray("admins"), m);
    // opts and acts are parallel lists, and the tapped index w picks the code from acts: 2 rename,
    // 0 toggle admin, 1 remove, 3 ban.
    List<String> opts = new ArrayList<>(); List<Integer> acts = new ArrayList<>();
    opts.add(getString(R.string.rename)); acts.add(2);                          // own rename
    // A non-owner may ban only in a group, only with the adm flag set, and only someone who is
    // neither an admin nor the owner.
    boolean canManageAdm = g.optBoolean("adm") && g.optString("type").equals("g");
    if (owner) {
      opts.add(getString(isAdmM ? R.string.remove_admin : R.string.make_admin)); acts.add(0);
      opts.add(getString(R.string.remove_member)); acts.add(1);
      opts.add("⛔  " + getString(R.string.ban)); acts.add(3);
    } else if (canManageAdm && !isAdmM && !m.equals(g.optString("owner"))) {
      opts.add("⛔  " + getString(R.string.ban)); acts.add(3);
    }
    AlertDialog.Builder b = new AlertDialog.Builder(this);
    b.setTitle(Store.display(this, m));
    b.setItems(opts.toArray(new String[0]), (d, w) -> {
      boolean isChan = g.optString("type").equals("c");
      // Rename changes only the locally stored display name through Store.rename, so it is offered
      // for every member.
      if (acts.get(w) == 2) {
        IncogEdit ne = new IncogEdit(this); ne.setText(Store.display(this, m)); ne.setSingleLine(true);
        AlertDialog.Builder nb = new AlertDialog.Builder(this);
        nb.setTitle(R.string.rename); nb.setView(ne);
        nb.setPositiveButton(android.R.string.ok, (d2, w2) -> {
          String nn = ne.getText().toString().trim();
          if (!nn.isEmpty()) { Store.rename(m, nn); build(); }
        });
        nb.setNegativeButton(R.string.cancel, null); nb.show();
        return;
      }
      if (acts.get(w) == 3) {                 // ban
        AlertDialog.Builder bb = new AlertDialog.Builder(this);
        bb.setTitle(Store.display(this, m)); bb.setMessage(R.string.ban_confirm);
        bb.setPositiveButton(android.R.string.ok, (d2, w2) -> {
          // The owner bans directly through Net. An admin instead sends g_ban to the owner and
          // removes the member from its own copy.
          if (owner) Net.banMember(gid, m);
          else { try { Net.post(g.optString("owner"), new JSONObject().put("t", "g_ban")
              .put("gid", gid).put("who", m)); } catch (Exception e) {}
              Store.removeMember(gid, m); }
          build();
        });
        bb.setNegativeButton(R.string.cancel, null); bb.show();
        return;
      }
      if (acts.get(w) == 0) {
        // The admin flag is toggled in the local record before sendInvite is called with m.
        if (isAdmM) Store.delFromArr(gid, "admins", m); else Store.addToArr(gid, "admins", m);
        Net.sendInvite(gid, m);
      } else {
        // Removal sends g_rm to the member, drops them locally, and for groups only calls
        // sendInvite with the gid.
        try { Net.post(m, new JSONObject().put("t", "g_rm").put("gid", gid)); } catch (Exception e) {}
        Store.removeMember(gid, m);
        if (!isChan) Net.sendInvite(gid); // tell group to update list
      }
      build();
    });
    b.show();
  }

  public void showMembers() {
    JSONObject g = Store.group(gid); if (g == null) return;
    boolean owner = g.optString("owner").equals(Store.id());
    List<String> ids = new ArrayList<>(); List<String> labels = new ArrayList<>();
    for (String m : members()) {
      // The current user is left out, so a group holding only oneself shows the "—" toast instead
      // of a list.
      if (m.equals(Store.id())) continue;
      // The owner tag wins over the admin tag when an id appears in both.
      String tag = m.equals(g.optString("owner")) ? "  [" + getString(R.string.owner_badge) + "]"
                   : (Net.has(g.optJSONArray("admins"), m) ? "  [" + getString(R.string.admin_badge) + "]" : "");
      ids.add(m); labels.add(Store.display(this, m) + tag);
    }
    if (ids.isEmpty()) { Toast.makeText(this, "—", Toast.LENGTH_SHORT).show(); return; }
    AlertDialog.Builder b = new AlertDialog.Builder(this);
    b.setTitle(R.string.subscribers);
    // ids and labels share indexes, so the tapped position maps straight to the member passed to
    // memberActions.
    b.setItems(labels.toArray(new String[0]), (d, w) -> memberActions(ids.get(w))); b.show();
  }

  public void confirmLeave() {
    JSONObject g = Store.group(gid); if (g == null) return;
    AlertDialog.Builder b = new AlertDialog.Builder(this);
    b.setTitle(Store.display(this, gid)); b.setMessage(R.string.leave);
    b.setPositiveButton(getString(R.string.leave), (d, x) -> {
      // tell the owner that we left
      try { Net.post(g.optString("owner"), new JSONObject().put("t", "g_leave").put("gid", gid)); } catch (Exception e) {}
      // The owner is notified first, while the record still supplies the owner id; then the chat
      // is removed and the screen closes.
      Store.deleteChat(gid);
      Net.ping(gid);
      finish(); });
    b.setNegativeButton(R.string.cancel, null); b.show();
  }

  /** Owner deletes the group or channel: notify members and drop it locally. */
  public void confirmDelete() {
    JSONObject g = Store.group(gid); if (g == null) return;
    boolean isChan = g.optString("type").equals("c");
    AlertDialog.Builder b = new AlertDialog.Builder(this);
    b.setTitle(Store.display(this, gid)); b.setMessage(isChan ? R.string.delete_channel : R.string.delete_group);
    b.setPositiveButton(getString(R.string.delete_chat), (d, x) -> {
      // notify all members
      for (String m : members()) {
        // The own id is skipped, so only other members get g_rm.
        if (m.equals(Store.id())) continue;
        try { Net.post(m, new JSONObject().put("t", "g_rm").put("gid", gid)); } catch (Exception e) {}
      }
      // Both members() and this check read the stored group, so they run before deleteChat.
      if (Store.isPub(gid)) Net.publishDir(gid, true); // deactivate directory entry
      Store.deleteChat(gid);
      Net.ping(gid);
      finish();
    });
    b.setNegativeButton(R.string.cancel, null); b.show();
  }

  public List<String> members() {
    List<String> out = new ArrayList<>();
    JSONObject g = Store.group(gid);
    if (g == null) return out;
    JSONArray a = g.optJSONArray("members");
    // Gives an empty list when the group or its members array is missing; entries are read with
    // optString.
    if (a != null) for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
    return out;
  }

  /** Crop/downscale the picked image to the group avatar, notify members. */
  public void savePhoto(Uri uri) {
    // A cancelled picker delivers null, and nothing is changed.
    if (uri == null) return;
    try {
      android.graphics.Bitmap bm = UI.squareFrom(this, uri, 256);
      java.io.FileOutputStream fo = new java.io.FileOutputStream(Store.avatarFile(gid));
      // PNG is lossless, so the quality argument of 100 has no effect here.
      bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, fo);
      fo.close();
      // A fresh timestamp goes into avt on each save, so the record changes even when the image
      // file path stays the same.
      Store.setGroupField(gid, "avt", System.currentTimeMillis());
      Net.sendInvite(gid);                  // notify members
      build();
    } catch (Exception e) { /* unreadable image, ignore */ }
  }

  /** List of banned ids with per-entry unban. */
  public void showBanned() {
    List<String> ids = Store.banned(gid);
    // An empty ban list shows the "—" toast instead of an empty dialog.
    if (ids.isEmpty()) { Toast.makeText(this, "—", Toast.LENGTH_SHORT).show(); return; }
    String[] labels = new String[ids.size()];
    for (int i = 0; i < labels.length; i++) labels[i] = Store.display(this, ids.get(i));
    AlertDialog.Builder b = new AlertDialog.Builder(this);
    b.setTitle(R.string.banned_list);
    b.setItems(labels, (d, w) -> {
      String who = ids.get(w);
      AlertDialog.Builder conf = new AlertDialog.Builder(this);
      conf.setTitle(Store.display(this, who)); conf.setMessage(R.string.unban);
      conf.setPositiveButton(android.R.string.ok, (d2, x) -> {
        // Rebuilding refreshes the ban count shown on the menu row.
        Store.unban(gid, who); build();
      });
      conf.setNegativeButton(R.string.cancel, null); conf.show();
    });
    b.show();
  }

  /** Toggle the verification badge (channels only). */
  void toggleVerified(boolean isVer) {
    // A false result means Store refused the change, so the limit message is shown and the screen
    // is not rebuilt.
    if (!Store.setVerified(gid, !isVer)) {
      Toast.makeText(this, R.string.verify_limit, Toast.LENGTH_SHORT).show(); return;
    }
    build();
  }
}
