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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's manifest and resources load from aapt's output the way the app uses them. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void themeAccentStringsAndWidgetLayoutLoad() {
        Resources.Theme t = app.getResources().newTheme();
        t.applyStyle(R.style.AppTheme, true);
        t.applyStyle(R.style.Acc3, true);
        TypedValue v = new TypedValue();
        assertTrue(t.resolveAttribute(androidx.appcompat.R.attr.colorAccent, v, true));
        assertEquals(0xFFFF6FA5, v.data);
        assertEquals("Too many attempts. Try again in 7 s", app.getString(R.string.lock_wait, 7));
        View w = LayoutInflater.from(app).inflate(R.layout.widget_item, null);
        assertNotNull(w.findViewById(R.id.badge));
        assertNotNull(w.findViewById(R.id.prev));
    }

    @Test
    public void manifestDeclaresLauncherAndComponents() throws Exception {
        PackageManager pm = app.getPackageManager();
        assertEquals("com.prirorio.app.MainActivity",
                pm.getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        ActivityInfo call = pm.getActivityInfo(new ComponentName(app, "com.prirorio.app.CallActivity"), 0);
        assertTrue((call.configChanges & ActivityInfo.CONFIG_ORIENTATION) != 0);
        assertNotNull(pm.getServiceInfo(new ComponentName(app, "com.prirorio.app.NetService"), 0));
        assertNotNull(pm.getReceiverInfo(new ComponentName(app, "com.prirorio.app.CallActionReceiver"), 0));
    }
}
