package com.prirorio.app;

import static com.prirorio.app.Devices.receive;
import static com.prirorio.app.Devices.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The public directory and the people search, filled through the relay by other phones. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {
    Devices d;

    @Before public void setUp() throws Exception { d = new Devices(); }

    @After public void tearDown() { d.stop(); }

    /** As the acting phone: a public group of the owner and n-1 others, published to the directory. */
    static String pub(String name, int n) throws Exception {
        String gid = "g" + Long.toHexString(System.nanoTime());
        JSONArray a = new JSONArray().put(Store.id());
        for (int i = 1; i < n; i++) a.put("x" + i);
        Store.putGroup(gid, new JSONObject().put("name", name).put("type", "g").put("owner", Store.id()).put("members", a).put("pub", true));
        Net.publishNow(gid, false);
        return gid;
    }

    static String status(TextView t) { return t.getText().toString(); }

    // Jobs: F1, F2
    @Test public void publicGroupsAreListedSearchedAndJoined() throws Exception {
        SharedPreferences o = d.device("dirO");
        String club = pub("Chess club", 2);
        pub("Chess masters", 3);
        SharedPreferences j = d.device("dirJ");
        String jId = Store.id();
        PublicActivity act = Robolectric.buildActivity(PublicActivity.class).setup().get();
        String hint = act.getString(R.string.pub_hint);
        Devices.until(() -> { Devices.settle(); return status(act.status).equals("2 · " + hint); });
        act.searchBox.setText("chess");
        assertNotNull(text(act.list.getChildAt(0), "👥 Chess masters"));    // more members first
        act.searchBox.setText("zzz");
        assertEquals(act.getString(R.string.no_results), status(act.status));
        act.searchBox.setText("@" + club);
        assertEquals("1 · " + hint, status(act.status));

        TextView join = text(act.list, act.getString(R.string.join));
        join.performClick();
        assertEquals("…", join.getText().toString());
        assertEquals(act.getString(R.string.join_sent), ShadowToast.getTextOfLatestToast());
        Net.Listener l = Net.listener;
        Net.listener = null;
        receive(o, () -> Net.has(Store.group(club).optJSONArray("members"), jId));
        Net.listener = l;
        receive(j, () -> Store.group(club) != null && text(act.list, "✓") != null);
    }

    // Jobs: F3
    @Test public void personFoundByIdOpensAChat() throws Exception {
        d.device("dirP");
        String pId = Store.id();
        Store.setName("Pat");
        Store.setBio("likes chess");
        Net.publishNow(pId, false);
        d.device("dirQ");
        String qId = Store.id();
        Net.publishNow(qId, false);
        FindActivity act = Robolectric.buildActivity(FindActivity.class).setup().get();
        Devices.until(() -> { Devices.settle(); return !act.loading; });
        act.q.setText(pId.substring(0, 5));
        assertEquals(act.getString(R.string.find_short), status(act.status));
        act.q.setText(qId.substring(0, 8));         // one's own entry is never listed
        assertEquals(act.getString(R.string.find_none), status(act.status));
        act.q.setText(pId.substring(0, 6));
        assertEquals(1, act.list.getChildCount());
        View card = act.list.getChildAt(0);
        assertNotNull(text(card, "Pat"));
        assertNotNull(text(card, "likes chess"));
        assertNotNull(text(card, "ID: " + pId));

        text(card, act.getString(R.string.write)).performClick();
        Intent open = shadowOf(act).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(pId, open.getStringExtra("id"));
        assertTrue(act.isFinishing());
        assertTrue(Store.isPaired(pId));
    }
}
