/*
 * Drives the real ChatActivity between two stored identities: a uses the screen and b is the
 * contact. setUp makes b first and reads its id, then makes a, and pairs them, which leaves a
 * acting. Each test opens the chat with b, acts through views found by text or type, and wraps
 * outgoing actions in dev.sent. receive then lets b take delivery with the screen's listener
 * detached before a acts again. The checks look at a's store, the views on screen and b's store.
 */
package com.prirorio.app;

import static com.prirorio.app.Devices.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The chat screen between two identities through the relay stand-in (see Devices). */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    Devices dev;
    SharedPreferences a, b;     // a uses the chat screen, b is the contact
    String aId, bId;
    ChatActivity chat;

    @Before public void setUp() throws Exception {
        dev = new Devices();
        // Store.id() reads whichever device was set up last, so each id is taken right after its
        // device call.
        b = dev.device("chatB");
        bId = Store.id();
        a = dev.device("chatA");
        aId = Store.id();
        pair(a, b);
    }

    @After public void tearDown() { dev.stop(); }

    void open() {
        chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(dev.app, ChatActivity.class).putExtra("id", bId)).setup().get();
        settle();
    }

    /** Acts as p (the screen hears nothing meanwhile), lets it receive until cond holds, then as a again. */
    void receive(SharedPreferences p, BooleanSupplier cond) {
        // Detaching the screen's listener while b receives keeps b's traffic off a's open chat.
        // The listener is restored after a becomes the acting identity again.
        Net.Listener l = Net.listener;
        if (p != a) Net.listener = null;
        Devices.receive(p, cond);
        use(a);
        Net.listener = l;
    }

    /** The chat's one stored message (as whoever acts now), or null. */
    JSONObject only(String with) {
        // optJSONObject(0) yields null when the chat holds no message.
        return Store.msgs(with).optJSONObject(0);
    }

    View screen() { return chat.getWindow().getDecorView(); }

    /**
     * The first IncogEdit in the window is the composer.
     */
    void type(String s) { find(screen(), IncogEdit.class, new ArrayList<>()).get(0).setText(s); }

    void pressSend() {
        ArrayList<View> v = new ArrayList<>();
        // The send button carries no text, so it is found by its content description.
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
        dev.sent(bId, () -> { type(s); pressSend(); });
        receive(b, () -> only(aId) != null);
    }

    @Test public void typedTextIsStoredShownAndReachesTheContact() {
        open();
        sendOne("hello");
        JSONObject m = only(bId);
        assertEquals("hello", m.optString("text"));
        assertTrue(m.optBoolean("out"));
        assertNotNull(text(screen(), "hello"));
        // The composer is cleared once the message is sent.
        assertEquals("", find(screen(), IncogEdit.class, new ArrayList<>()).get(0).getText().toString());
        use(b);
        assertEquals("hello", only(aId).optString("text"));
        assertFalse(only(aId).optBoolean("out"));
    }

    @Test public void receivedMessageShowsAndIsRead() {
        open();
        use(b);
        dev.sent(aId, () -> Net.sendText(aId, "hi there", -1, false, null, null));
        receive(a, () -> text(screen(), "hi there") != null);
        // Having the message shown on a's open screen is what marks b's copy as read.
        assertEquals(1, only(bId).optInt("rd"));
    }

    @Test public void editReachesTheContact() {
        open();
        sendOne("one");
        // Choosing Edit loads the message into the composer, so the next send replaces it rather
        // than adding a new one.
        text(menu("one"), chat.getString(R.string.edit)).performClick();
        settle();
        dev.sent(bId, () -> { type("two"); pressSend(); });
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
        // The delete dialog's second item, position 1, is the deletion for everyone.
        dev.sent(bId, () -> { d.getListView().performItemClick(null, 1, 1); settle(); });
        assertNull(only(bId));
        assertNull(text(screen(), "one"));
        receive(b, () -> only(aId) == null);
    }

    @Test public void viewOnceBurnsAfterItIsOpened() {
        Store.pb("rr", false);      // only the burn notice goes back
        open();
        use(b);
        dev.sent(aId, () -> Net.sendText(aId, "secret", -1, true, null, null));
        // A view-once message shows this tap label instead of its text until it is opened.
        String tap = "🔥 " + chat.getString(R.string.once_tap);
        receive(a, () -> text(screen(), tap) != null);
        assertNull(text(screen(), "secret"));
        bubble(tap, false).performClick();
        settle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(text(d.getWindow().getDecorView(), "secret"));
        // Closing the viewer with the positive button empties the stored text, sets burned to 1
        // and swaps the label to once_opened.
        dev.sent(bId, () -> { d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); settle(); });
        assertEquals(1, only(bId).optInt("burned"));
        assertEquals("", only(bId).optString("text"));
        assertNotNull(text(screen(), "🔥 " + chat.getString(R.string.once_opened)));
        receive(b, () -> only(aId).optInt("burned") == 1);
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void composerGlyphIsDrawnInsideItsPadding() {
        open();
        Icons f = chat.fireIc;
        // Laying the view out at 40 dp square gives it real size and padding before it draws.
        // NATIVE graphics mode makes the pixels real.
        f.layout(0, 0, UI.dp(chat, 40), UI.dp(chat, 40));
        Bitmap bm = Bitmap.createBitmap(f.getWidth(), f.getHeight(), Bitmap.Config.ARGB_8888);
        f.onDraw(new Canvas(bm));
        int in = 0, out = 0;
        // Counts non-transparent pixels inside and outside the padding box; any drawn pixel
        // outside fails the test.
        for (int x = 0; x < bm.getWidth(); x++) for (int y = 0; y < bm.getHeight(); y++) {
            if (Color.alpha(bm.getPixel(x, y)) == 0) continue;
            if (x >= f.getPaddingLeft() && x < f.getWidth() - f.getPaddingRight() && y >= f.getPaddingTop() && y < f.getHeight() - f.getPaddingBottom()) in++;
            else out++;
        }
        assertTrue(in > 0);
        assertEquals(0, out);
    }

    @Test public void blankTextSendsNothing() throws Exception {
        open();
        int n = dev.count(bId);
        type("   ");
        pressSend();
        // The pause gives any stray send time to happen before counts are compared.
        Thread.sleep(300);
        assertEquals(0, Store.msgs(bId).length());
        assertEquals(n, dev.count(bId));
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }
}
