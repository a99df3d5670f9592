/*
 * Checks under Robolectric that the app's compiled resources and manifest resolve the way the app
 * relies on them. A theme with an accent overlay yields a colour, a formatted string fills its
 * argument, and the widget row layout inflates with both child views. The manifest names the
 * launcher activity and the call, network and receiver components. Another test parses the string
 * XML files in the source tree directly. For each language in BaseAct.LANGS except English, it
 * compares every translated string's positional format arguments with those of the same name in
 * values/.
 */
package com.prirorio.app;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The app's manifest and resources load from aapt's output the way the app uses them. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void themeAccentStringsAndWidgetLayoutLoad() {
        Resources.Theme t = app.getResources().newTheme();
        t.applyStyle(R.style.AppTheme, true);
        // Acc3 is applied after AppTheme with force true, so its colorAccent replaces the base
        // one; resolving with resolveRefs true leaves the final colour in v.data rather than a
        // reference.
        t.applyStyle(R.style.Acc3, true);
        TypedValue v = new TypedValue();
        assertTrue(t.resolveAttribute(androidx.appcompat.R.attr.colorAccent, v, true));
        assertEquals(0xFFFF6FA5, v.data);
        assertEquals("Too many attempts. Try again in 7 s", app.getString(R.string.lock_wait, 7));
        View w = LayoutInflater.from(app).inflate(R.layout.widget_item, null);
        assertNotNull(w.findViewById(R.id.badge));
        assertNotNull(w.findViewById(R.id.prev));
    }

    /** Every translation names a string of values/ and keeps its format arguments: a mismatch throws on a phone in that language. */
    @Test
    public void translationsKeepNamesAndFormatArguments() throws Exception {
        Map<String, List<String>> en = formatArgs(new File("src/main/res/values/strings.xml"));
        for (String lang : BaseAct.LANGS) {
            // For a translated name that values/ lacks, en.get returns null, so a stray name fails
            // the assertion just as changed arguments do.
            if (lang.equals("en")) continue;
            Map<String, List<String>> tr = formatArgs(new File("src/main/res/values-" + lang + "/strings.xml"));
            for (Map.Entry<String, List<String>> e : tr.entrySet())
                assertEquals(lang + ": " + e.getKey(), en.get(e.getKey()), e.getValue());
        }
    }

    /** Each string's name with its format arguments, sorted. */
    private static Map<String, List<String>> formatArgs(File f) throws Exception {
        NodeList l = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getElementsByTagName("string");
        Map<String, List<String>> m = new HashMap<>();
        for (int i = 0; i < l.getLength(); i++) {
            List<String> a = new ArrayList<>();
            // Only positional arguments such as %1$s are collected; a plain %s or %d does not
            // match.
            Matcher x = Pattern.compile("%\\d+\\$[a-z]").matcher(l.item(i).getTextContent());
            while (x.find()) a.add(x.group());
            // Sorting lets "%2$d … %1$s" in a translation equal "%1$s … %2$d" in English, since
            // word order may change between languages.
            Collections.sort(a);
            m.put(((Element) l.item(i)).getAttribute("name"), a);
        }
        return m;
    }

    @Test
    public void manifestDeclaresLauncherAndComponents() throws Exception {
        PackageManager pm = app.getPackageManager();
        assertEquals("com.prirorio.app.MainActivity",
                pm.getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        ActivityInfo call = pm.getActivityInfo(new ComponentName(app, "com.prirorio.app.CallActivity"), 0);
        // configChanges is a bitmask; a nonzero AND means the activity declares it handles
        // rotation itself instead of being recreated.
        assertTrue((call.configChanges & ActivityInfo.CONFIG_ORIENTATION) != 0);
        assertNotNull(pm.getServiceInfo(new ComponentName(app, "com.prirorio.app.NetService"), 0));
        assertNotNull(pm.getReceiverInfo(new ComponentName(app, "com.prirorio.app.CallActionReceiver"), 0));
    }
}
