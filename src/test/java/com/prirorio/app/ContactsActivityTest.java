package com.prirorio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest {
    Devices dev;

    @Before public void setUp() throws Exception { dev = new Devices(); dev.device("contacts"); }

    @After public void tearDown() { dev.stop(); }

    @Test public void listsContactOpensItsChatAndDeletesIt() throws Exception {
        String id = WidgetsTest.contact("Alice");
        Store.deleteChat(id);   // the chat is gone, the contact stays
        ActivityController<ContactsActivity> c = Robolectric.buildActivity(ContactsActivity.class).setup();
        ContactsActivity a = c.get();
        assertEquals(1, a.list.getChildCount());
        View row = a.list.getChildAt(0);
        assertTrue(text(row).contains("Alice"));

        row.performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(id, open.getStringExtra("id"));

        row.performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Store.contacts().has(id));
        assertFalse(text(a.list).contains("Alice"));
    }

    static String text(View v) {
        if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof LinearLayout)
            for (int i = 0; i < ((LinearLayout) v).getChildCount(); i++) sb.append(text(((LinearLayout) v).getChildAt(i))).append('\n');
        return sb.toString();
    }
}
