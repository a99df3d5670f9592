/*
 * Drives SettingsActivity under Robolectric with helpers statically imported from
 * PageActivityTest. setUp starts the shared Devices harness and keeps Store.p as this phone's
 * preferences, and tearDown stops the harness. One test edits the profile and checks that it
 * reaches a paired device and the directory. Another picks a photo and checks that the saved
 * avatar is a 256-pixel centre crop. A third taps each row to see which page it opens, then
 * chooses a language and checks that the app restarts showing French texts.
 */
package com.prirorio.app;

import static com.prirorio.app.PageActivityTest.*;
import static com.prirorio.app.R.string.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsActivityTest {
    Devices d;
    SharedPreferences me;

    /**
     * Store.p is read only after start() has run, so me holds the preferences that start left in
     * place.
     */
    @Before public void setUp() { d = start(); me = Store.p; }

    @After public void tearDown() { d.stop(); }

    SettingsActivity open() { return Robolectric.buildActivity(SettingsActivity.class).setup().get(); }

    // Jobs: C1
    @Test public void profileEditReachesContactsAndTheDirectory() throws Exception {
        SharedPreferences b = d.device("phoneB");
        Devices.pair(me, b);
        String id = Store.id(), bId = b.getString("id", "");
        Store.ps("find", "all");
        SettingsActivity s = open();
        tap(s, s(profile));
        d.sent(bId, () -> ok("Ann Lee", "Hi there"));
        shows(s, "Ann Lee\nHi there");
        Devices.until(() -> people().optJSONObject(id) != null && people().optJSONObject(id).optString("n").equals("Ann Lee"));
        Devices.receive(b, () -> Store.peerBio(id).equals("Hi there"));
        assertEquals("Ann Lee", Store.peerName(id));
        // A blank name keeps the old one; the bio may be emptied.
        Devices.use(me);
        tap(s, "Ann Lee");
        // The name is only spaces and the bio is empty: the name check below shows blanks are
        // treated as no name, while the empty bio is stored as given.
        ok("  ", "");
        assertEquals("Ann Lee", Store.name());
        assertEquals("", Store.bio());
    }

    // Jobs: C2
    @Test public void photoIsCroppedToTheAvatarAtOnce() throws Exception {
        SettingsActivity s = open();
        tap(s, s(profile));
        tap(dlg(), s(change_photo));
        // A 2000 by 1000 image has its centre square from x 500 to 1500; scaled to 256 by 256,
        // both avatar corners fall inside that square, so they must read green.
        answer(s, image(2000, 1000));
        press(AlertDialog.BUTTON_NEGATIVE);
        Bitmap av = saved("avatar.png");
        assertEquals(256, av.getWidth());
        assertEquals(256, av.getHeight());
        // The centre square is kept: no red from the sides.
        assertEquals(Color.GREEN, av.getPixel(0, 0));
        assertEquals(Color.GREEN, av.getPixel(255, 255));
    }

    // Jobs: C3, C4
    @Test public void rowsOpenTheirPagesAndALanguageRestartsTheApp() {
        SettingsActivity s = open();
        String[][] rows = {{s(connection), "connection"}, {s(mesh), "mesh"}, {s(route), "route"},
                {s(privacy), "privacy"}, {s(notifications), "notifications"}, {s(appearance), "appearance"},
                {s(devices), "devices"}, {s(help), "help"}, {s(faq), "faq"}};
        for (String[] r : rows) {
            tap(s, r[0]);
            Intent i = shadowOf(s).getNextStartedActivity();
            assertEquals(PageActivity.class.getName(), i.getComponent().getClassName());
            // Every row opens the same PageActivity, and the row's page is passed only through the
            // "p" extra.
            assertEquals(r[1], i.getStringExtra("p"));
        }
        tap(s, s(language));
        pick(2);   // Français
        Intent i = shadowOf(s).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        // The whole flag set is compared, so any extra flag on the restart intent fails as well.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, i.getFlags());
        // Locale.getDefault is process-wide; restoring it in finally keeps a changed default from
        // carrying into later tests even when the assertion fails.
        Locale def = Locale.getDefault();
        try {
            // The restarted chat list shows its texts from the French resources.
            shows(Robolectric.buildActivity(MainActivity.class, i).setup().get(), "Messages enregistrés");
        } finally { Locale.setDefault(def); }
    }
}
