package com.prirorio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import relay.RelayServer;

/**
 * Starts the app the way a phone does, with Robolectric as the host: the relay stand-in on
 * 127.0.0.1, the manifest's launcher activity, the services the app starts or binds, the main
 * looper run for a while; then the screen is written to target/start/screen.png and its visible
 * texts are printed. Run alone: mvn -B -q test -Dtest=AppStartTest (also the test of the first start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void firstStartShowsTheChatList() throws Exception {
        RelayServer relay = RelayServer.start(0);
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The host's part: point the app's settings at this machine before it runs.
            Store.init(app);
            Store.ps("server", relay.url());
            Store.ps("official_server", relay.url());
            Store.ps("lan_to", "127.0.0.1");

            List<Service> services = new ArrayList<>();
            createBoundServices(app, services, "org.torproject.jni.TorService", "com.prirorio.app.TorHost");
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            ActivityController<?> main = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch).setup();
            for (int round = 0; round < 30; round++) {
                startRequestedServices(app, services);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            View root = main.get().getWindow().getDecorView();
            File png = new File("target/start/screen.png");
            png.getParentFile().mkdirs();
            Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bm));
            try (FileOutputStream out = new FileOutputStream(png)) { bm.compress(Bitmap.CompressFormat.PNG, 100, out); }
            List<String> texts = new ArrayList<>();
            visibleTexts(root, texts);
            System.out.println("Screen written to " + png.getAbsolutePath());
            System.out.println("Visible texts: " + texts);

            assertTrue(texts.contains(app.getString(R.string.saved)));
            assertTrue(texts.contains(app.getString(R.string.app_name)));
            assertFalse(Store.id().isEmpty());
            NotificationManager nm = app.getSystemService(NotificationManager.class);
            assertFalse(shadowOf(nm).getAllNotifications().isEmpty());
            for (Service s : services) s.onDestroy();
        } finally {
            relay.stop();
        }
    }

    /** Robolectric only records startService and bindService: the host creates those services. */
    static void startRequestedServices(Application app, List<Service> services) throws Exception {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> c = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
            Service s = find(services, c);
            if (s == null) services.add(s = Robolectric.buildService(c, i).create().get());
            s.onStartCommand(i, 0, services.size());
        }
    }

    /**
     * Robolectric hands a bound service's binder only when one is registered before the bind: the
     * host creates the services that the app binds (TorService first, since TorHost binds it).
     */
    static void createBoundServices(Application app, List<Service> services, String... names) throws Exception {
        for (String n : names) {
            Intent b = new Intent().setClassName(app, n);
            Service s = Robolectric.buildService(Class.forName(n).asSubclass(Service.class), b).create().get();
            services.add(s);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(b, b.getComponent(), s.onBind(b));
        }
    }

    static Service find(List<Service> services, Class<?> c) {
        for (Service s : services) if (s.getClass() == c) return s;
        return null;
    }

    static void visibleTexts(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) visibleTexts(((ViewGroup) v).getChildAt(k), out);
    }
}
