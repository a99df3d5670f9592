/*
 * Builds a scrolling page that lists contact ids taken from the keys of Store.contacts(), sorted
 * by display name. show() rebuilds the list on every resume and again after each rename or delete,
 * so it always reflects Store's current state. Each row opens the chat on tap; on long press it
 * opens a menu that leads to a rename dialog, a voice call or a delete confirmation.
 */
package com.prirorio.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Every contact, also those whose chat was deleted (deleting a chat only hides a contact). Tap
 * opens the chat; long press renames, calls or deletes the contact with its keys.
 */
public class ContactsActivity extends BaseAct {
    /**
     * Container that show() empties and refills; onCreate creates it before the first onResume
     * calls show().
     */
    LinearLayout list;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(UI.BG);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = UI.dp(this, 16);
        root.setPadding(pad, pad, pad, pad);
        root.addView(UI.header(this, Tx.s(this, "Контакти", "Contacts")));
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list);
        sv.addView(root);
        setContentView(sv);
    }

    // A contact learned or renamed elsewhere shows on return.
    @Override public void onResume() { super.onResume(); show(); }

    public void show() {
        // Needed because show() runs on every resume and after every edit; without it each run
        // would append a second copy of every row.
        list.removeAllViews();
        List<String> ids = new ArrayList<>();
        Iterator<String> it = Store.contacts().keys();
        while (it.hasNext()) ids.add(it.next());
        // Case-insensitive order by shown name, so "bob" sorts before "Carol". Collections.sort is
        // stable, so contacts with equal names keep the order of Store's keys.
        Collections.sort(ids, (a, b) -> Store.display(this, a).compareToIgnoreCase(Store.display(this, b)));
        // With no contacts, the page shows only the no-results text below the header.
        if (ids.isEmpty()) {
            TextView none = UI.tv(this, getString(R.string.no_results), 15, 0xFF9A9A9A, false);
            none.setPadding(UI.dp(this, 6), UI.dp(this, 16), 0, 0);
            list.addView(none);
        }
        for (String id : ids) list.addView(row(id));
    }

    public View row(String id) {
        String nm = Store.display(this, id);
        LinearLayout r = new LinearLayout(this);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(UI.dp(this, 6), UI.dp(this, 8), UI.dp(this, 6), UI.dp(this, 8));
        r.setBackground(UI.ripple(this, null, 18));
        // The avatar is a fixed 52 dp square, matching the size passed to chatAvatar.
        r.addView(UI.chatAvatar(this, id, nm, 52), new LinearLayout.LayoutParams(UI.dp(this, 52), UI.dp(this, 52)));
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(UI.titleRow(this, nm, 18, Store.isVerified(id)));
        col.addView(UI.tv(this, "ID: " + id, 12, UI.ACC, false));
        // Width 0 with weight 1 lets the name column take all the width the avatar leaves; -2 is
        // WRAP_CONTENT for height.
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1);
        cp.leftMargin = UI.dp(this, 14);
        r.addView(col, cp);
        r.setOnClickListener(v -> startActivity(new Intent(this, ChatActivity.class).putExtra("id", id)));
        // Returning true consumes the long press, so the tap listener does not also open the chat.
        r.setOnLongClickListener(v -> { menu(id, nm); return true; });
        return r;
    }

    public void menu(String id, String nm) {
        String[] items = {"✏️  " + getString(R.string.rename), "📞  " + getString(R.string.call),
                "🗑  " + getString(R.string.delete)};
        new AlertDialog.Builder(this).setTitle(nm)
            .setItems(items, (d, w) -> {
                // w is the index of the tapped item: 0 renames, 1 starts a voice-only call, and
                // any other index asks before deleting.
                if (w == 0) rename(id, nm);
                else if (w == 1) startActivity(new Intent(this, CallActivity.class).putExtra("peer", id).putExtra("video", false));
                else confirmDelete(id, nm);
            }).show();
    }

    public void rename(String id, String nm) {
        // Prefilled with the current shown name; on save the text is trimmed, so a name of only
        // spaces is stored as empty.
        EditText e = new IncogEdit(this);
        e.setSingleLine(true);
        e.setText(nm);
        new AlertDialog.Builder(this).setTitle(R.string.rename).setView(e)
            .setPositiveButton(R.string.save, (d, w) -> {
                // An empty name clears the nickname, so the peer's own name shows again.
                Store.rename(id, e.getText().toString().trim());
                // Store.rename does not tell the widgets, which show the name too.
                ChatsWidget.refresh(getApplicationContext());
                // Rebuilds the list, because the new name can change both the row and its place in
                // the sort.
                show();
            })
            .setNegativeButton(R.string.cancel, null).show();
    }

    public void confirmDelete(String id, String nm) {
        // Deletion happens only after the user confirms here; cancelling leaves the contact
        // untouched.
        new AlertDialog.Builder(this).setTitle(nm)
            .setMessage("🗑  " + getString(R.string.delete) + "\n\n" + Tx.s(this,
                "Контакт буде видалено разом із ключами та листуванням. Щоб писати знову, його треба додати ще раз.",
                "The contact is removed with its keys and history. To write again, add it once more."))
            .setPositiveButton(R.string.delete, (d, w) -> { Store.deleteContact(id); show(); })
            .setNegativeButton(R.string.cancel, null).show();
    }
}
