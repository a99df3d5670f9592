/*
 * Builds a screen with a search field, a status line, a result list and a note, and lists up to 20
 * known people whose ID starts with the typed text. Every edit re-filters the people held by
 * Store. A background thread started on create refreshes that data through Net and then re-filters
 * on the UI thread. Pressing write on a result stores the person as a contact, sets their bio,
 * pairs with them and opens ChatActivity in place of this screen.
 */
package com.prirorio.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public class FindActivity extends BaseAct {
    EditText q;
    TextView status;
    LinearLayout list;
    /**
     * Read and written by both the UI thread and the refresh thread; it blocks a second refresh
     * and decides the status text.
     */
    volatile boolean loading;

    public void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sc = new ScrollView(this);
        sc.setBackgroundColor(UI.BG);
        LinearLayout ui = new LinearLayout(this);
        ui.setOrientation(LinearLayout.VERTICAL);
        int p = UI.dp(this, 16);
        ui.setPadding(p, p, p, p);
        sc.addView(ui);
        setContentView(sc);
        ui.addView(UI.header(this, getString(R.string.find_by_id)));
        q = new IncogEdit(this);
        q.setHint(R.string.find_hint); q.setSingleLine(true); q.setTextSize(18); q.setTextColor(0xFFFFFFFF);
        q.setBackground(UI.rr(this, 0xFF111111, 28));
        q.setPadding(UI.dp(this, 20), UI.dp(this, 14), UI.dp(this, 20), UI.dp(this, 14));
        LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        qp.topMargin = UI.dp(this, 12); qp.bottomMargin = UI.dp(this, 8);
        ui.addView(q, qp);
        status = UI.tv(this, "", 14, 0xFF9A9A9A, false);
        status.setPadding(UI.dp(this, 6), 0, 0, UI.dp(this, 8));
        ui.addView(status);
        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        ui.addView(list);
        TextView note = UI.tv(this, getString(R.string.find_note), 13, 0xFF9A9A9A, false);
        note.setPadding(UI.dp(this, 6), UI.dp(this, 16), UI.dp(this, 6), 0);
        ui.addView(note);
        q.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            public void afterTextChanged(Editable e) { show(); }
            public void onTextChanged(CharSequence s, int i, int c, int a) {}
        });
        show();
        reload();
    }

    /**
     * The flag is cleared on the worker before show is posted, so that show sees loading as false
     * and writes its final status.
     */
    public void reload() {
        if (loading) return;
        loading = true;
        status.setText("⏳  " + getString(R.string.searching));
        new Thread(() -> { Net.peopleRefresh(); loading = false; runOnUiThread(this::show); }).start();
    }

    public void show() {		// Lists known people whose ID starts with the query
        // Lower-cases the query and strips its spaces, e.g. " AB12 CD34" becomes "ab12cd34"; below
        // 6 characters no matching is done.
        String s = q.getText().toString().trim().toLowerCase(Locale.ROOT).replace(" ", "");
        list.removeAllViews();
        if (s.length() < 6) {
            status.setText(loading ? "⏳  " + getString(R.string.searching) : getString(R.string.find_short));
            return;
        }
        JSONObject all = Store.people();
        java.util.ArrayList<JSONObject> hit = new java.util.ArrayList<>();
        for (Iterator<String> it = all.keys(); it.hasNext(); ) {
            JSONObject p = all.optJSONObject(it.next());
            if (p == null) continue;
            // Entries that are not objects are skipped, and a missing id gives an empty string,
            // which a query of 6 or more characters cannot prefix.
            String id = p.optString("id");
            if (!id.equals(Store.id()) && id.toLowerCase(Locale.ROOT).startsWith(s)) hit.add(p);	// skip own ID
        }
        // All matches are collected but only the first 20 are shown, while the empty check below
        // uses the full list.
        int n = 0;
        for (JSONObject p : hit) {
            if (n++ >= 20) break;
            list.addView(item(p));
        }
        // While a refresh is running the status keeps its searching text.
        if (!loading) status.setText(hit.isEmpty() ? getString(R.string.find_none) : "");
    }

    /**
     * Each card shows an avatar, the nick ("?" if absent), the bio if present and the ID, with a
     * write button that captures this person's data.
     */
    public View item(JSONObject p) {
        String id = p.optString("id"), nick = p.optString("n", "?");
        LinearLayout r = UI.card(this);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        int pd = UI.dp(this, 14);
        r.setPadding(pd, pd, pd, pd);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
        rp.bottomMargin = UI.dp(this, 10);
        r.setLayoutParams(rp);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(UI.dp(this, 52), UI.dp(this, 52));
        ap.rightMargin = UI.dp(this, 12);
        r.addView(UI.avatar(this, nick, 52, false, false), ap);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(UI.tv(this, nick, 18, 0xFFFFFFFF, true));
        String bio = p.optString("bio", "");
        if (!bio.isEmpty()) col.addView(UI.tv(this, bio, 14, 0xFF9A9A9A, false));
        col.addView(UI.tv(this, "ID: " + id, 12, UI.ACC, false));
        r.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
        Button write = UI.btn(this, getString(R.string.write), true);
        write.setTextSize(15);
        write.setOnClickListener(v -> openChat(id, p, nick, bio, v));
        r.addView(write);
        return r;
    }

    void openChat(String id, JSONObject p, String nick, String bio, View btn) {
        Store.learn(id, p.optString("sp"), p.optString("dh"), p.optLong("dt", 0), nick);		// Save the found peer as a contact
        // If learn produced no contact entry for this ID, nothing further happens and the screen
        // stays open.
        if (Store.contacts().optJSONObject(id) == null) return;
        Store.setPeerBio(id, bio);
        Store.pair(id);
        startActivity(new Intent(this, ChatActivity.class).putExtra("id", id));
        // finish removes this screen, so going back from the chat skips the search.
        finish();
    }
}
