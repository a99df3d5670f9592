package com.prirorio.app;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Stored strings are sealed under their own name with a key that outlives the process. */
@RunWith(RobolectricTestRunner.class)
public class SecurePrefsTest {
    @Test
    public void valuesAreSealedUnderTheirNameAndReadAfterARestart() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences raw = app.getSharedPreferences("t", 0);
        raw.edit().putString("old", "legacy").putString("lang", "de").commit();
        SecurePrefs p = new SecurePrefs(app, raw);
        // Plain values from before are sealed in place; the language stays plain.
        assertTrue(raw.getString("old", "").startsWith(SecurePrefs.PFX));
        assertEquals("legacy", p.getString("old", null));
        assertEquals("de", raw.getString("lang", null));

        p.edit().putString("name", "Alice").commit();
        String sealed = raw.getString("name", "");
        assertTrue(sealed.startsWith(SecurePrefs.PFX));
        // A new instance, as at the next start, opens them with the stored key.
        SecurePrefs again = new SecurePrefs(app, raw);
        assertEquals("Alice", again.getString("name", null));
        assertEquals("Alice", again.getAll().get("name"));

        // An altered value, or a sealed value moved to another name, reads as the default.
        char c = sealed.charAt(8);
        raw.edit().putString("name", sealed.substring(0, 8) + (c == 'A' ? 'B' : 'A') + sealed.substring(9))
                .putString("other", sealed).commit();
        assertEquals("?", p.getString("name", "?"));
        assertEquals("?", p.getString("other", "?"));

        // A key wrapped by the keystore is on record, but the keystore fails (as it does here):
        // no new key is made that would read every stored value as its default.
        app.getSharedPreferences("lockq_vault", 0).edit().putString("dek", "AAAA").commit();
        assertThrows(IllegalStateException.class, () -> new SecurePrefs(app, raw));
    }
}
