package com.prirorio.app;

import static com.prirorio.app.R.string.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.bluetooth.*;
import android.content.*;
import android.graphics.*;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.widget.*;
import androidx.appcompat.app.AlertDialog;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.torproject.jni.TorService;

/** The settings pages (PageActivity, extra "p"), driven through their own views and dialogs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageActivityTest {
    static Application app() { return RuntimeEnvironment.getApplication(); }
    final Application app = app();
    Devices d;

    @Before public void setUp() { d = start(); }

    /** This phone on the relay stand-in, in the store file BaseAct reads the language from. */
    static Devices start() {
        // Checked exceptions from Devices are rethrown unchecked, so callers need no throws
        // clause.
        try { Devices d = new Devices(); d.device("mnm"); UI.applyTheme(); Lock.locked = false; return d; }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    @After public void tearDown() {
        d.stop();
        // Static Tor fields outlive the test instance, so each is reset for the next test.
        Tor.bound = false; Tor.port = 0; Tor.failed = false; Tor.since = 0; Tor.deaths = 0;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    /**
     * Settles before each check of the condition.
     */
    static void waitFor(java.util.function.BooleanSupplier c) { Devices.until(() -> { Devices.settle(); return c.getAsBoolean(); }); }
    static String s(int id) { return app().getString(id); }
    static PageActivity page(String p) { return controller(p).get(); }
    /**
     * The controller is returned as well as the activity so a test can reach the instance that
     * replaces it after a recreate.
     */
    static ActivityController<PageActivity> controller(String p) {
        return Robolectric.buildActivity(PageActivity.class, new Intent(app(), PageActivity.class).putExtra("p", p)).setup();
    }
    /** Views of class c on an activity's or a dialog's screen, in order. */
    static <T extends View> List<T> views(Object o, Class<T> c) {
        List<T> out = new ArrayList<>();
        // Any object that is not an Activity is cast to Dialog, so other types throw.
        Deque<View> todo = new ArrayDeque<>(List.of((o instanceof Activity ? ((Activity) o).getWindow() : ((Dialog) o).getWindow()).getDecorView()));
        while (!todo.isEmpty()) {
            View v = todo.pop();
            if (c.isInstance(v)) out.add(c.cast(v));
            // Children are pushed last to first, so pops come out in pre-order and the list
            // follows screen order.
            if (v instanceof ViewGroup) for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) todo.push(((ViewGroup) v).getChildAt(i));
        }
        return out;
    }
    static String text(Object o) {
        StringBuilder b = new StringBuilder();
        // One line per TextView, which lets shows() match a label and its state joined by "\n".
        for (TextView t : views(o, TextView.class)) b.append(t.getText()).append('\n');
        return b.toString();
    }
    static void shows(Object o, String t) { assertTrue(t, text(o).contains(t)); }
    /** The row, button or switch a user taps to reach text t (an exact label first). */
    static View find(Object o, String t) {
        // Two passes: exact text first, then contains. From each match it climbs to the first
        // ancestor that is clickable or a CompoundButton, and returns null if none, so tap() then
        // throws.
        for (int exact = 1; exact >= 0; exact--)
            for (TextView v : views(o, TextView.class)) {
                String x = v.getText().toString();
                if (exact == 1 ? x.equals(t) : x.contains(t))
                    for (View u = v; u != null; u = u.getParent() instanceof View ? (View) u.getParent() : null)
                        if (u.hasOnClickListeners() || u instanceof CompoundButton) return u;
            }
        return null;
    }
    static void tap(Object o, String t) { find(o, t).performClick(); idle(); }
    static AlertDialog dlg() { return (AlertDialog) ShadowDialog.getLatestDialog(); }
    static void press(int which) { dlg().getButton(which).performClick(); idle(); }
    /** Fills the dialog's fields in order and presses its OK. */
    static void ok(String... typed) {
        // Fields are filled in screen order; extra fields stay untouched and more values than
        // fields throws.
        List<EditText> f = views(dlg(), EditText.class);
        for (int i = 0; i < typed.length; i++) f.get(i).setText(typed[i]);
        press(AlertDialog.BUTTON_POSITIVE);
    }
    /**
     * Clicks list position i with a null view.
     */
    static void pick(int i) { dlg().getListView().performItemClick(null, i, i); idle(); }
    /**
     * The first three seek bars are taken as red, green and blue.
     */
    static void rgb(int... c) { List<SeekBar> b = views(dlg(), SeekBar.class); for (int i = 0; i < 3; i++) b.get(i).setProgress(c[i]); }
    /**
     * The listener is called with fromUser true, since the page reacts through it.
     */
    static void drag(SeekBar b, int p) { b.setProgress(p); shadowOf(b).getOnSeekBarChangeListener().onProgressChanged(b, p, true); idle(); }
    static String toast() { return ShadowToast.getTextOfLatestToast(); }
    static String clip() { return app().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString(); }
    /** The picker's answer to the last GetContent or document launch: the file u. */
    static void answer(Activity a, Uri u) { shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(u)); idle(); }
    static Uri file(String name, byte[] data) {
        // A new stream over data is served each time the URI is opened.
        Uri u = Uri.parse("content://picked/" + name);
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(u, () -> new ByteArrayInputStream(data));
        return u;
    }
    /** A picked w x h PNG: red, with a green square in the middle. */
    static Uri image(int w, int h) {
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm); c.drawColor(Color.RED);
        Paint g = new Paint(); g.setColor(Color.GREEN);
        // The square is h wide and centred: for 4000 x 1000 it spans x 1500 to 2500.
        c.drawRect((w - h) / 2f, 0, (w + h) / 2f, h, g);
        ByteArrayOutputStream o = new ByteArrayOutputStream(); bm.compress(Bitmap.CompressFormat.PNG, 100, o);
        return file(w + "x" + h + ".png", o.toByteArray());
    }
    static Bitmap saved(String name) throws IOException {
        byte[] b = Files.readAllBytes(new File(app().getFilesDir(), name).toPath());
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }
    /** The people directory, as another phone's search reads it. */
    static JSONObject people() { JSONObject p = Net.entries(Net.PPL, "mnm-ppl|", "id", "id"); return p == null ? new JSONObject() : p; }

    // Jobs: D1
    @Test public void meshSwitchAndBluetoothPartners() {
        // The real flags are saved here and restored in finally.
        boolean lan = LanMesh.started, bt = Mesh.started;
        // Both count as started, so turning the mesh on starts no radio threads here.
        LanMesh.started = Mesh.started = true;
        try {
            PageActivity a = page("mesh");
            tap(a, s(mesh_on));
            assertTrue(Store.b("mesh", false) && Mesh.enabled);
            shows(a, s(mesh) + ": ✓");
            tap(a, s(mesh_off));
            assertFalse(Store.b("mesh", true) || Mesh.enabled);
            BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice p = ad.getRemoteDevice("00:11:22:33:44:55"), q = ad.getRemoteDevice("00:11:22:33:44:66");
            shadowOf(ad).setBondedDevices(new HashSet<>(Arrays.asList(p, q)));
            tap(a, s(mesh_partners));
            // The list order is not assumed; p's row is found by its address.
            for (int i = 0; i < 2; i++) if (dlg().getListView().getAdapter().getItem(i).toString().contains(p.getAddress())) pick(i);
            ok();
            assertEquals(Collections.singleton(p.getAddress()), Store.p.getStringSet("partners", null));
            Mesh.enabled = true;
            // q was not chosen as a partner, so dialling it must not make it active.
            Mesh.dial(ad, q);   // another device is not dialled
            assertFalse(Mesh.active.contains(q.getAddress()));
        } finally { LanMesh.started = lan; Mesh.started = bt; Mesh.enabled = false; }
    }

    // Jobs: D2
    @Test public void routeShowsTheWayOutOrTheNoRouteHint() {
        // Nothing listens on loopback port 9.
        Store.ps("server", "http://127.0.0.1:9");   // nothing answers, so the message stays pending
        Store.addOut("someone", "c1");
        Net.connected = false;
        PageActivity a = page("route");
        String t = a.routeTv.getText().toString();
        assertTrue(t, t.contains(s(offline)) && t.contains(s(pending) + ": 1") && t.contains(s(no_route)));
        Net.connected = true;
        // Two seconds of main-looper time run the page's refresh once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // the 2 s refresh
        assertFalse(a.routeTv.getText().toString().contains(s(no_route)));
    }

    // Jobs: D3
    @Test public void torSwitchStartsTorAndMessagesGoThroughIt() {
        SharedPreferences me = Store.p, b = d.device("torB");
        String bId = Store.id();
        Devices.pair(me, b);
        String meId = Store.id();
        // Robolectric only records bindings: the test provides the service TorHost binds.
        ServiceController<TorService> svc = Robolectric.buildService(TorService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, TorService.class),
                new ComponentName(app, TorService.class), svc.get().onBind(null));
        PageActivity a = page("connection");
        shows(a, s(tor_off));
        tap(a, s(tor));
        assertTrue(Store.b("tor", false) && Tor.bound);
        waitFor(() -> text(a).contains(s(tor_wait)));
        ServiceController<TorHost> host = Robolectric.buildService(TorHost.class).create();
        // Advances the looper two seconds at a time until the page shows tor_ok.
        Devices.until(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); return text(a).contains(s(tor_ok)); });
        // The service's port came through TorHost's port file; with Tor on, a message goes out only through it.
        assertEquals(new InetSocketAddress(InetAddress.getLoopbackAddress(), svc.get().getSocksPort()), Tor.socks());
        d.sent(bId, () -> Net.sendText(bId, "via tor", -1, false, null, null));
        Devices.receive(b, () -> Store.msgs(meId).length() > 0);
        // receive switched to b, so the test returns to this phone before tapping its page.
        Devices.use(me);
        // Without the host its port file is gone, and Tor drops the port.
        host.destroy();
        waitFor(() -> Tor.port == 0);
        tap(a, s(tor));
        shows(a, s(tor_off));
        tap(a, s(auto_tor));
        assertTrue(Store.b("autotor", false));
        svc.destroy();
    }

    // Jobs: D4
    @Test public void advancedConnectionSavesOnlyAValidServerList() {
        PageActivity a = page("connection_adv");
        String relay = Store.s("server", ""), onion = "http://abcdefghijklmnop.onion";
        List<EditText> f = views(a, EditText.class);
        // "relay.example" is not accepted, so OK saves neither field: server keeps its old value
        // and proxy stays "".
        f.get(0).setText("relay.example"); f.get(1).setText("127.0.0.1:9050");
        tap(a, "OK");
        assertEquals(relay, Store.s("server", ""));
        assertEquals("", Store.s("proxy", ""));
        f.get(0).setText(relay + ", " + onion);
        tap(a, s(tor_fallback));
        tap(a, "OK");
        assertEquals(Arrays.asList(relay, onion), Net.servers());
        assertEquals("127.0.0.1:9050", Store.s("proxy", ""));
        assertTrue(Store.b("tor_fallback", false));
        tap(a, "📤 " + s(srv_share));
        tap(dlg(), s(copy));
        // Trace: the list holds the relay and the onion, but only the onion entry goes into the
        // shared text after "lockqsrv;".
        assertEquals("lockqsrv;" + onion, clip());
    }

    // Jobs: D5
    @Test public void notificationSwitches() throws Exception {
        PageActivity a = page("notifications");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        JSONObject m = new JSONObject().put("id", "m1").put("text", "hi").put("ts", 1);
        // Each tap flips the switch: after the first tap the notify posts nothing (0), after the
        // second it posts one (1).
        for (int n = 0; n < 2; n++) {
            tap(a, s(notifications));
            Net.notify("someone", m);
            assertEquals(n, shadowOf(nm).size());
        }
        // Kept archived: a new message leaves the chat in the archive.
        Store.setArchived("someone", true);
        tap(a, s(keep_archived));
        Store.addMsg("someone", m);
        assertTrue(Store.isArchived("someone"));
    }

    // Jobs: D6
    @Test public void findAndCallModes() throws Exception {
        PageActivity a = page("privacy");
        String me = Store.id();
        // Item 0 is find mode all; the profile shows up in the people directory and pplast is set
        // above 0.
        tap(a, s(find_title)); pick(0);
        assertEquals("all", Store.findMode());
        Devices.until(() -> people().has(me) && Store.p.getLong("pplast", 0) > 0);
        // Item 1 takes the profile off the directory and stores pplast as 0.
        tap(a, s(find_title)); pick(1);
        Devices.until(() -> !people().has(me));
        assertEquals(0, Store.p.getLong("pplast", -1));
        // Item 2 is the nobody call mode, shown under the call title.
        tap(a, s(call_title)); pick(2);
        shows(a, s(call_title) + "\n" + s(m_nobody));
        assertFalse(Store.callAllowed("someone"));
    }

    // Jobs: D7
    @Test public void worldCallsRelayAndServers() {
        PageActivity a = page("privacy");
        // A server-reflexive candidate with a public address, which lanCandidate rejects until
        // world calls are on.
        String srflx = "a=candidate:1 1 udp 2122260223 203.0.113.5 50000 typ srflx";
        // The relay-only row only appears once world calls are on.
        assertNull(find(a, s(world_relay)));
        assertFalse(Net.lanCandidate(srflx));
        tap(a, s(world_calls));
        assertTrue(Net.lanCandidate(srflx));
        tap(a, s(world_relay));
        assertTrue(Net.relayOnly());
        tap(a, s(world_servers));
        // Three lines, the last not a server, so two ICE servers remain.
        ok("stun:127.0.0.1:3478\nturn:127.0.0.1:3478 user pass\nnot a server");
        assertEquals(2, Net.iceServers().size());
    }

    // Jobs: D8
    @Test public void pinSetTimedChangedAndTurnedOff() throws Exception {
        PageActivity a = page("privacy");
        String lock = "🔒  " + s(lock_title), row = lock + "\n";
        tap(a, lock);
        // A mismatched pair shows lock_mismatch and keeps the dialog open for another try.
        ok("1234", "1235");
        assertEquals(s(lock_mismatch), toast());
        assertTrue(dlg().isShowing());
        ok("1234", "1234");
        assertTrue(Lock.enabled() && !dlg().isShowing());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // Turning the lock on also sets FLAG_SECURE and shows the default auto-lock choice.
        shows(a, row + s(lock_on) + " · " + s(lock_auto) + ": " + s(lock_a1));
        // Menu: change, auto-lock, turn off.
        tap(a, lock); pick(1); pick(2);
        assertEquals(300, Lock.autoSec());
        // Item 0, change, asks for the current PIN first; a wrong one shows lock_wrong.
        tap(a, lock); pick(0);
        ok("9999");
        assertEquals(s(lock_wrong), toast());
        tap(a, lock); pick(0);
        ok("1234");
        // With the right PIN accepted, the new one is entered twice.
        ok("5678", "5678");
        assertTrue(Lock.check("5678"));
        // Turning the lock off also needs the current PIN.
        tap(a, lock); pick(2);
        ok("5678");
        assertFalse(Lock.enabled());
        shows(a, row + s(lock_off_state));
    }

    // Jobs: D9
    @Test public void privacyToggles() {
        PageActivity a = page("privacy");
        boolean ls = Store.lsShow();
        tap(a, s(ls_title));
        assertEquals(!ls, Store.lsShow());
        tap(a, s(read_receipts));
        assertFalse(Store.b("rr", true));
        tap(a, s(widget_text));
        assertTrue(Store.b("widget_text", false));
        tap(a, s(incognito));
        EditorInfo ei = new EditorInfo();
        // With incognito on, the editor's input connection asks the keyboard for no learning and
        // no suggestions.
        new IncogEdit(a).onCreateInputConnection(ei);
        assertTrue((ei.imeOptions & EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) != 0);
        assertTrue((ei.inputType & android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0);
    }

    // Jobs: D10, D14
    @Test public void clearDataAndSignOutStartAfresh() throws Exception {
        // Clear data on the privacy page and sign out on the devices page get the same checks: new
        // id, avatar gone, MainActivity restarted.
        for (String[] w : new String[][] {{"privacy", s(clear_data)}, {"devices", s(dev_signout)}}) {
            String old = Store.id();
            File av = new File(app.getFilesDir(), "avatar.png");
            assertTrue(av.createNewFile());
            PageActivity a = page(w[0]);
            tap(a, w[1]);
            ok();
            Store.ps("server", d.relay.url());
            assertNotEquals(old, Store.id());
            assertFalse(av.exists());
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
            // The flags must be exactly NEW_TASK | CLEAR_TASK.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, i.getFlags());
        }
    }

    // Jobs: D12, D13
    @Test public void exportToAFileAndImportItOnAnotherPhone() throws Exception {
        Lock.set("1234");
        Store.setName("Ann");
        String account = Store.id();
        PageActivity a = page("devices");
        tap(a, "📤  " + s(dev_move));
        // Export asks for the lock PIN before the password.
        ok("1234");   // the PIN first
        // The seven-character password is refused with dev_pw_short and the dialog stays for the
        // next try.
        ok("1234567", "1234567");
        assertEquals(s(dev_pw_short), toast());
        ok("correct horse", "correct horse");
        // Waits for the save-document launch that the answer below replies to.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Uri doc = Uri.parse("content://picked/account.lqx");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(doc, saved);
        answer(a, doc);
        byte[] data = saved.toByteArray();
        // The saved file must start with these four ASCII bytes.
        assertEquals("LQX1", new String(data, 0, 4, "US-ASCII"));
        assertEquals(s(dev_saved), ((TextView) dlg().findViewById(android.R.id.message)).getText().toString());

        // phoneB becomes current, with its own PIN set before the import.
        d.device("phoneB");
        Lock.set("4321");
        PageActivity b = page("devices");
        // The right file with a wrong password gives dev_pw_wrong; 64 zero bytes with the right
        // password give dev_bad_file.
        Object[][] tries = {{data, "wrong horse", dev_pw_wrong}, {new byte[64], "correct horse", dev_bad_file}};
        for (Object[] t : tries) {
            tap(b, "📥  " + s(dev_import));
            answer(b, file("in.lqx", (byte[]) t[0]));
            ok((String) t[1]);
            waitFor(() -> s((Integer) t[2]).equals(toast()));
        }
        tap(b, "📥  " + s(dev_import));
        answer(b, file("in.lqx", data));
        ok("correct horse");
        waitFor(() -> shadowOf(b).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
        assertEquals(account, Store.id());
        assertEquals("Ann", Store.name());
        // The import brings the account and name but keeps phoneB's PIN.
        assertTrue(Lock.check("4321"));   // this phone's PIN stays
    }

    // Jobs: D15
    @Test public void accentAndTitleStyle() {
        ActivityController<PageActivity> c = controller("appearance");
        PageActivity a = c.get();
        ViewGroup presets = (ViewGroup) views(a, HorizontalScrollView.class).get(0).getChildAt(0);
        // Preset 3 sets the accent and recreates the page, so later taps use c.get().
        presets.getChildAt(3).performClick(); idle();
        assertEquals(UI.PRESETS[3], UI.ACC);
        assertNotSame(a, c.get());   // recreated in the new colour
        tap(c.get(), s(custom_color));
        rgb(0, 200, 255);
        ok();
        assertEquals(Color.rgb(0, 200, 255), UI.ACC);
        int rev = UI.rev;
        // Item 4 is stored as tstyle 4 and bumps UI.rev.
        tap(c.get(), s(title_style)); pick(4);
        assertEquals(4, Store.i("tstyle", 0));
        assertTrue(UI.rev > rev);
    }

    // Jobs: D16
    @Test public void slidersAndColourRows() {
        ActivityController<PageActivity> c = controller("appearance");
        // Progress 15 plus the bar's offset of 5 gives font size 20.
        drag(views(c.get(), SeekBar.class).get(0), 20 - 5);   // font 5..35
        assertEquals(20, Look.fs());
        // Five taps of bigger end at 140 percent.
        for (int i = 0; i < 5; i++) tap(c.get(), "+  " + s(look_btn_bigger));
        assertEquals(140, Look.btnPct());
        tap(c.get(), s(look_c_bg));
        rgb(10, 20, 30);
        ok();
        assertEquals(Color.rgb(10, 20, 30), UI.BG);
        tap(c.get(), s(look_c_bg));
        // Neutral resets the colour: c_bg is stored as 0 and BG falls back to black.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(0, Store.i("c_bg", -1));
        assertEquals(Color.BLACK, UI.BG);
    }

    // Jobs: D17
    @Test public void wallpaperPresetDimPhotoAndReset() throws Exception {
        PageActivity a = page("appearance");
        ((ViewGroup) views(a, HorizontalScrollView.class).get(1).getChildAt(0)).getChildAt(3).performClick();
        assertEquals(2, Look.wallMode());
        List<SeekBar> bars = views(a, SeekBar.class);
        // The dim bar is the last seek bar on the page.
        drag(bars.get(bars.size() - 1), 50);
        assertEquals(50, Store.i("wd", 0));
        tap(a, s(wallpaper));
        answer(a, image(4000, 1000));
        // A 4000 x 1000 pick is saved as wall.jpg only 1000 wide.
        assertEquals(1000, saved("wall.jpg").getWidth());
        assertEquals(1, Look.wallMode());
        tap(a, s(reset) + " — " + s(wallpaper));
        assertFalse(new File(app.getFilesDir(), "wall.jpg").exists());
        assertEquals(0, Look.wallMode());
        // A changed font value shows that reset all restores the defaults.
        Store.pi("fs2", 30);
        tap(a, s(look_reset_all));
        assertEquals(Look.FS_DEF, Look.fs());
        assertEquals(UI.PRESETS[0], UI.ACC);
    }

    // Jobs: D18
    @Test public void faqExpandsAndHelpLeadsToTheDeveloperPage() {
        PageActivity a = page("faq");
        // The arrow in the question text flips from ▸ to ▾ as the answer opens.
        TextView q = (TextView) find(a, "▸  " + s(faq_q1)), ans = null;
        for (TextView t : views(a, TextView.class)) if (t.getText().toString().equals(s(faq_a1))) ans = t;
        assertEquals(View.GONE, ans.getVisibility());
        q.performClick();
        assertEquals(View.VISIBLE, ans.getVisibility());
        assertEquals("▾  " + s(faq_q1), q.getText().toString());
        PageActivity h = page("help");
        shows(h, s(help_text));
        tap(h, "Developer / Official channel");
        assertEquals("dev", shadowOf(h).getNextStartedActivity().getStringExtra("p"));
    }

    // Jobs: D19
    @Test public void officialKeyGeneratedCopiedAndRestored() throws Exception {
        PageActivity a = page("dev");
        shows(a, "Owner mode: OFF");
        tap(a, "Generate official key");
        // The key pair is read from the store so the page and clipboard can be checked against it.
        String osk = Store.s("osk", ""), osp = Store.s("osp", "");
        shows(a, "Public key:\n" + osp);
        tap(a, "Copy backup (SECRET!)");
        assertEquals(osk + ":" + osp, clip());

        d.device("phoneB");
        PageActivity b = page("dev");
        String otherPub = Crypto.b64(Crypto.rawPub(Crypto.genEc().getPublic()));
        tap(b, "Import backup");
        // A secret paired with a different public key is refused with ✗ and stores nothing.
        ok(osk + ":" + otherPub);
        assertEquals("✗", toast());
        assertEquals("", Store.s("osp", ""));
        tap(b, "Import backup");
        ok(osk + ":" + osp);
        assertEquals(osk, Store.s("osk", ""));
        shows(b, "Public key:\n" + osp);
    }
}
