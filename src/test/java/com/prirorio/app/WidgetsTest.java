/*
 * Checks what the chat widgets render under Robolectric. Each test starts a fresh device from
 * Devices, adds key-only contacts and received messages to Store through the two helpers, then
 * reads the rows of the all-chats list factory or the tiles of the latest-chats widget.
 */
package com.prirorio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    Devices dev;

    @Before public void setUp() throws Exception { dev = new Devices(); dev.device("widgets"); }

    @After public void tearDown() { dev.stop(); }

    /** A contact known by its key alone, as after scanning its code. */
    static String contact(String name) throws Exception {
        // A random 65-byte key, base64-encoded, stands as the contact's key, and its id comes from
        // the decoded bytes, so the two always match.
        String sp = Crypto.b64(Crypto.rnd(65)), id = Crypto.idOf(Crypto.unb64(sp));
        Store.learn(id, sp, null, 0, name);
        return id;
    }

    /** As Net stores a received message. */
    static void receive(String chat, String text, long ts) throws Exception {
        // The message id is built from the timestamp, so messages stay distinct only while their
        // timestamps differ.
        Store.addMsg(chat, new JSONObject().put("id", "m" + ts).put("out", false).put("text", text).put("ts", ts));
    }

    @Test public void allChatsFactoryRowsCarryUnreadAfterAMessage() throws Exception {
        String bob = contact("Bob");
        receive(bob, "hi", 1000);
        ChatsWidgetService.Factory f = new ChatsWidgetService.Factory(dev.app);
        f.onDataSetChanged();
        assertEquals(Store.allChats().size(), f.getCount());   // saved (+ official) and Bob
        View row = null;
        for (int i = 0; i < f.getCount(); i++) {
            // Each row's RemoteViews is inflated to find Bob's by name; if none matches, row stays
            // null and the badge lookup fails.
            View v = f.getViewAt(i).apply(dev.app, null);
            if (((TextView) v.findViewById(R.id.name)).getText().toString().equals("Bob")) row = v;
        }
        TextView badge = row.findViewById(R.id.badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
    }

    @Test public void latestWidgetBindsFourTiles() throws Exception {
        // Contacts P1 to P5 each get one message at 1000 to 5000 ms, so P5 is the most recent.
        for (int i = 1; i <= 5; i++) receive(contact("P" + i), "x", 1000 * i);
        ShadowAppWidgetManager m = shadowOf(AppWidgetManager.getInstance(dev.app));
        int wid = m.createWidget(ChatsWidget.Latest.class, R.layout.widget_chats);
        ViewGroup row = m.getViewFor(wid).findViewById(R.id.row);
        // Only four of the five chats get tiles, and the first is the newest.
        assertEquals(4, row.getChildCount());
        assertEquals("P5", ((TextView) row.getChildAt(0).findViewById(R.id.name)).getText().toString());
    }
}
