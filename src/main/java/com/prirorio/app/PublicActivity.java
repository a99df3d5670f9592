/*
 * Shows a searchable directory of public groups and channels read from Store.dir() and lets the
 * user send a join request for each one. show() rebuilds the list from the stored directory
 * whenever the search text changes, when Net reports a change while the screen is resumed, and
 * after a background refresh. reload() runs Net.dirRefresh on a worker thread, guarded by the
 * loading flag, and the status line keeps its "searching" text until that thread clears the flag.
 */
package com.prirorio.app;

import android.os.Bundle;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONObject;

/** Browse and join public groups/channels: searchable directory with member counts. */
public class PublicActivity extends BaseAct {
    EditText searchBox; LinearLayout list; TextView status;
    /**
     * Written by the worker thread and read on the UI thread; it blocks overlapping refreshes and
     * keeps show() from overwriting the status text.
     */
    volatile boolean loading;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(UI.BG);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = UI.dp(this, 16);
        root.setPadding(pad, pad, pad, pad);

        root.addView(UI.header(this, getString(R.string.public_search)));

        searchBox = new IncogEdit(this); searchBox.setHint(R.string.search_pub_hint);
        searchBox.setSingleLine(true); searchBox.setTextSize(18); searchBox.setTextColor(0xFFFFFFFF);
        searchBox.setBackground(UI.rr(this, 0xFF111111, 28));
        searchBox.setPadding(UI.dp(this, 20), UI.dp(this, 14), UI.dp(this, 20), UI.dp(this, 14));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.topMargin = UI.dp(this, 12); sp.bottomMargin = UI.dp(this, 8);
        root.addView(searchBox, sp);

        status = UI.tv(this, "", 14, 0xFF9A9A9A, false);
        status.setPadding(UI.dp(this, 6), 0, 0, UI.dp(this, 8));
        root.addView(status);

        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list);

        sv.addView(root);
        setContentView(sv);

        searchBox.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            public void onTextChanged(CharSequence s, int a, int c, int d) {}
            public void afterTextChanged(Editable s) { show(); }
        });

        show();
        reload();
    }

    /**
     * The listener is set only while resumed; the id argument is ignored and any change triggers a
     * full redraw on the UI thread.
     */
    @Override public void onResume() { super.onResume(); Net.listener = this::netChanged; }
    void netChanged(String id) { runOnUiThread(new Runnable() { public void run() { show(); } }); }
    @Override public void onPause() { super.onPause(); Net.listener = null; }

    public void reload() {
        // Check and set both run on the UI thread, so a second call during a refresh is simply
        // dropped.
        if (loading) return; loading = true;
        status.setText("⏳  " + getString(R.string.searching));
        // loading is cleared before show() is posted, so that show() replaces the "searching" text
        // with the result count.
        new Thread(new Runnable() { public void run() { Net.dirRefresh(); loading = false; runOnUiThread(new Runnable() { public void run() { show(); } }); } }).start();
    }

    public void show() {
        String q = searchBox.getText().toString().trim().toLowerCase(java.util.Locale.ROOT);
        // Lowercased in the ROOT locale, and a leading "@" is dropped so "@abc" matches the id
        // "abc".
        if (q.startsWith("@")) q = q.substring(1);
        JSONObject dir = Store.dir();
        ArrayList<JSONObject> found = new ArrayList<JSONObject>();
        Iterator<String> it = dir.keys();
        while (it.hasNext()) {
            JSONObject g = dir.optJSONObject(it.next());
            if (g == null) continue;
            String gid = g.optString("gid"), name = g.optString("name");
            // Groups that ban the current user are hidden entirely.
            if (Store.isBanned(gid, Store.id())) continue;
            // An empty query matches everything; otherwise the query must be a substring of the
            // lowercased name or gid.
            if (!q.isEmpty() && !name.toLowerCase(java.util.Locale.ROOT).contains(q) && !gid.toLowerCase(java.util.Locale.ROOT).contains(q)) continue;
            found.add(g);
        }
        Collections.sort(found, PublicActivity::byMembers);
        list.removeAllViews();
        int shown = 0;
        for (JSONObject g : found) {
            // At most 60 rows are built, while the status count still reports every match.
            if (shown++ >= 60) break;
            list.addView(item(g));
        }
        if (!loading) status.setText(found.isEmpty() ? getString(R.string.no_results) : found.size() + " · " + getString(R.string.pub_hint));
    }

    public View item(final JSONObject g) {
        final String gid = g.optString("gid"); String type = g.optString("type");
        // Type "c" marks a channel; any other value is shown as a group.
        boolean isCh = type.equals("c");
        LinearLayout c = UI.card(this); c.setOrientation(LinearLayout.HORIZONTAL); c.setGravity(Gravity.CENTER_VERTICAL);
        int p = UI.dp(this, 14); c.setPadding(p, p, p, p);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.bottomMargin = UI.dp(this, 10); c.setLayoutParams(lp);

        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(UI.dp(this, 52), UI.dp(this, 52)); ap.rightMargin = UI.dp(this, 12);
        c.addView(UI.avatar(this, g.optString("name"), 52, false, false), ap);

        LinearLayout mid = new LinearLayout(this); mid.setOrientation(LinearLayout.VERTICAL);
        mid.addView(UI.tv(this, (isCh ? "📢 " : "👥 ") + g.optString("name"), 18, 0xFFFFFFFF, true));
        String desc = g.optString("desc", "");
        if (!desc.isEmpty()) mid.addView(UI.tv(this, desc, 14, 0xFF9A9A9A, false));
        mid.addView(UI.tv(this, "ID: " + gid + "  ·  " + g.optInt("mc") + " " + (isCh ? "📢" : "👥"), 12, UI.ACC, false));
        c.addView(mid, new LinearLayout.LayoutParams(0, -2, 1));

        boolean owner = g.optString("owner").equals(Store.id());
        boolean mine = Store.group(gid) != null;
        // Owners and members already in Store get a disabled check mark instead of Join.
        final Button joinBtn = UI.btn(this, (owner || mine) ? "✓" : getString(R.string.join), !owner && !mine);
        joinBtn.setTextSize(15);
        joinBtn.setEnabled(!owner && !mine);
        joinBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The row stays at "…" only until the next show() rebuilds it from Store, so the
            // button then reflects whatever Store holds.
            Net.joinPublic(g); joinBtn.setText("…"); joinBtn.setEnabled(false);
            Toast.makeText(PublicActivity.this, R.string.join_sent, Toast.LENGTH_SHORT).show();
        }});
        c.addView(joinBtn);
        return c;
    }

    /**
     * Sorts by descending member count by comparing b before a; a missing "mc" counts as 0.
     */
    static int byMembers(JSONObject a, JSONObject b) { return Integer.compare(b.optInt("mc"), a.optInt("mc")); }
}
