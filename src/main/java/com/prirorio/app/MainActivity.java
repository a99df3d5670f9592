/*
 * Main chat-list screen: onCreate builds the whole view tree in code, starts the network service
 * and asks for runtime permissions once, and onResume re-arms mesh start-up, the reachability
 * prompt and a network listener that redraws the list. refresh() is the single redraw path: it
 * rebuilds five parallel lists (ids, names, previews, times, unreads), which the adapter ad then
 * reads by row position. Taps route to chats, the archive toggle or per-chat menus. The compose
 * button opens a menu whose QR, gallery, pasted-link and new-group paths end in handleLink() or
 * create(). Story photos pass through a pick, prepare, edit and post chain of activity launchers.
 */
package com.prirorio.app;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** List of chats. */
public class MainActivity extends BaseAct {
    /**
     * Kept so lambdas and the anonymous adapter can pass the activity as a Context; inside the
     * anonymous BaseAdapter, `this` would be the adapter itself.
     */
    final MainActivity me = this;
    EditText search;
    ListView lv;
    FrameLayout holder, stripHolder;
    /**
     * Parallel lists filled only by refresh(): index i in each of them and in unreads describes
     * the same row, and row 0 may be the ARCH pseudo-row. Any code that adds or removes an entry
     * in one list must do the same in all of them, or getView and the click handlers will read
     * mismatched data.
     */
    final List<String> ids = new ArrayList<>(), names = new ArrayList<>(), previews = new ArrayList<>(), times = new ArrayList<>();
    final List<Integer> unreads = new ArrayList<>();
    /**
     * True between requestPermissions and onRequestPermissionsResult; onResume checks it so the
     * reachability prompt does not appear over the system permission dialog.
     */
    boolean permWait;
    /**
     * Archive mode: when true, refresh() lists archived chats instead of the normal ones, the
     * story strip is hidden, and Back returns to the normal list.
     */
    boolean showArch;
    /**
     * pullY is the finger's y on ACTION_DOWN. armPull records whether that touch started with the
     * list already scrolled to the top, so only such a drag can reveal the archive.
     */
    float pullY;
    boolean armPull;
    /**
     * Pseudo chat id for the Archive row; every click, long-tap and getView path checks for it
     * before treating an id as a real chat.
     */
    static final String ARCH = "@archive";

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Store must be initialised before anything below reads it, including the mesh flag on the
        // next line and the header text that refresh() fills in.
        Store.init(this);
        // The mesh is on unless the user has turned the "mesh" setting off.
        Mesh.enabled = Store.b("mesh", true);
        ContextCompat.startForegroundService(this, new Intent(this, NetService.class));
        // Runs before the layout is built, so the permission dialog can already be pending on
        // first launch.
        perms();
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(UI.BG);
        LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);
        int pad = UI.dp(this, 16);
        main.setPadding(pad, pad, pad, 0);

        // — header: own avatar — app name and own name — settings icon;
        //   tapping anywhere on it opens the settings
        FrameLayout head = new FrameLayout(this);
        holder = new FrameLayout(this);
        head.addView(holder, new FrameLayout.LayoutParams(UI.dp(this, 56), UI.dp(this, 56), Gravity.START | Gravity.CENTER_VERTICAL));
        LinearLayout titleCol = new LinearLayout(this);   // app name + my name
        titleCol.setOrientation(LinearLayout.VERTICAL);
        titleCol.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView titleTv = UI.tv(this, getString(R.string.app_name), 28, UI.ACC, true);
        UI.titleStyle(titleTv);
        titleTv.setSingleLine(true);
        titleTv.setGravity(Gravity.CENTER);
        titleCol.addView(titleTv);
        nameTv = UI.tv(this, "", 15, 0xFF9A9A9A, false);
        nameTv.setGravity(Gravity.CENTER);
        nameTv.setSingleLine(true);
        titleCol.addView(nameTv);
        // 72dp on each side leaves room for the 56dp avatar on the left and the 44dp gear on the
        // right, so a long name is cut off before it reaches them.
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER);
        tp.leftMargin = tp.rightMargin = UI.dp(this, 72);   // do not cross the buttons
        head.addView(titleCol, tp);
        head.addView(Icons.bare(this, Icons.GEAR, 44, UI.ACC, 6),
                new FrameLayout.LayoutParams(UI.dp(this, 44), UI.dp(this, 44), Gravity.END | Gravity.CENTER_VERTICAL));
        // The listener sits on the whole header, so taps on the avatar, the title or the gear all
        // open settings.
        head.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        main.addView(head);

        // — stories strip, just under the header
        stripHolder = new FrameLayout(this);
        main.addView(stripHolder, new LinearLayout.LayoutParams(-1, -2));

        // — Bluetooth / Wi-Fi buttons
        LinearLayout tabs = new LinearLayout(this);
        tabs.setPadding(0, UI.dp(this, 12), 0, 0);
        Button meshBtn = UI.btn(this, "Bluetooth", false),
               wifiBtn = UI.btn(this, "Wi-Fi", false);
        // The button height scales with the user's size percentage, e.g. btnPct 100 gives 56dp and
        // 150 gives round(84.0) = 84dp. The text size below uses the same scale, 15sp at 100%.
        int h2 = UI.dp(this, Math.round(Look.btnPct() * 56f / 100f));
        int btnCol = Look.btnColor();
        for (Button b : new Button[]{meshBtn, wifiBtn}) {
            b.setBackground(UI.rr(this, btnCol, 30));
            // Dark text on light fills (luminance above 0.55) and white text otherwise, so labels
            // stay readable with any chosen button colour.
            b.setTextColor(UI.lum(btnCol) > 0.55 ? 0xFF111111 : 0xFFFFFFFF);
            b.setTextSize(Look.btnPct() * 15f / 100f);
            LinearLayout.LayoutParams bp2 = new LinearLayout.LayoutParams(0, h2, 1);
            bp2.leftMargin = bp2.rightMargin = UI.dp(this, 4);
            b.setLayoutParams(bp2);
            tabs.addView(b);
        }
        // Asks the system to make the device Bluetooth-discoverable for 120 seconds, the
        // documented unit of this extra.
        meshBtn.setOnClickListener(v -> startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE)
                .putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120)));
        wifiBtn.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)));
        main.addView(tabs);
        // “Contacts” button
        LinearLayout contRow = new LinearLayout(this);
        contRow.setPadding(0, UI.dp(this, 8), 0, 0);
        // Styled exactly like the two buttons above (same colour, text contrast rule, height h2
        // and margins), so it lines up with them.
        Button contBtn = UI.btn(this, Tx.s(this, "Контакти", "Contacts"), false);
        contBtn.setBackground(UI.rr(this, btnCol, 30));
        contBtn.setTextColor(UI.lum(btnCol) > 0.55 ? 0xFF111111 : 0xFFFFFFFF);
        contBtn.setTextSize(Look.btnPct() * 15f / 100f);
        LinearLayout.LayoutParams cp2 = new LinearLayout.LayoutParams(0, h2, 1);
        cp2.leftMargin = cp2.rightMargin = UI.dp(this, 4);
        contBtn.setLayoutParams(cp2);
        contRow.addView(contBtn);
        contBtn.setOnClickListener(v -> startActivity(new Intent(this, ContactsActivity.class)));
        main.addView(contRow);

        // — search, right under the buttons
        search = new IncogEdit(this);
        search.setHint(R.string.search);
        search.setSingleLine(true);
        search.setTextSize(18);
        search.setTextColor(0xFFFFFFFF);
        search.setBackground(UI.rr(this, 0xFF111111, 28));
        search.setPadding(UI.dp(this, 20), UI.dp(this, 14), UI.dp(this, 20), UI.dp(this, 14));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.topMargin = UI.dp(this, 12);
        sp.bottomMargin = UI.dp(this, 6);
        main.addView(search, sp);
        search.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable e) {}
            public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            // Every keystroke re-runs the full refresh(), which filters the list by the
            // lower-cased query.
            public void onTextChanged(CharSequence s, int a, int c, int d) { refresh(); }
        });

        // — chat list (long tap: chat menu)
        lv = new ListView(this);
        lv.setDivider(null);
        lv.setDividerHeight(0);
        lv.setAdapter(ad);
        lv.setOnItemClickListener((p, v, pos, id) -> {
            // pos indexes the parallel lists directly, because the adapter shows them in the same
            // order, with the ARCH pseudo-row counted as position 0 when present.
            String cid = ids.get(pos);
            // Tapping the Archive row switches between archive mode and the normal list without
            // opening a chat.
            if (cid.equals(ARCH)) { showArch = !showArch; refresh(); return; }
            openChat(cid);
        });
        lv.setOnItemLongClickListener((p, v, pos, id) -> {
            // Long tap on the Archive row opens its hide/show menu, not the per-chat menu.
            if (ids.get(pos).equals(ARCH)) { archMenu(); return true; }
            chatMenu(pos); return true;
        });
        // Pull down on top of the list: reveal the hidden Archive row
        lv.setOnTouchListener((v, ev) -> {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    pullY = ev.getY();
                    // A pull can only count if the touch started while the list could not scroll
                    // further up.
                    armPull = !lv.canScrollVertically(-1);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The archive is revealed only when it is hidden from the list, is not already
                    // open, holds at least one chat, the search box is empty, and the finger has
                    // moved more than 90dp down since ACTION_DOWN. armPull is then cleared, so one
                    // drag triggers this at most once.
                    if (armPull && !showArch && Store.archHidden()
                            && Store.archivedCount() > 0 && search.getText().length() == 0
                            && ev.getY() - pullY > UI.dp(me, 90)) {
                        armPull = false;
                        showArch = true;
                        lv.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        refresh();
                        // Jumps to the top so the newly inserted Archive row at position 0 is
                        // visible.
                        lv.setSelection(0);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    armPull = false;
                    break;
            }
            return false; // never consume — scrolling still works
        });
        // weight=1: the list takes all remaining space
        main.addView(lv, new LinearLayout.LayoutParams(-1, 0, 1));

        // root is a FrameLayout so the compose button can float above the list in the bottom-right
        // corner.
        root.addView(main, new FrameLayout.LayoutParams(-1, -1));
        // Compose button — bottom right, opens the main menu
        int co = Math.round(Look.btnPct() * 64f / 100f);
        View fab = Icons.button(this, Icons.PLUS, co, true,
                Look.btnColor(), UI.lum(Look.btnColor()) > 0.55 ? 0xFF111111 : 0xFFFFFFFF);
        fab.setElevation(UI.dp(this, 8));
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(UI.dp(this, co), UI.dp(this, co), Gravity.END | Gravity.BOTTOM);
        fp.rightMargin = UI.dp(this, 24);
        fp.bottomMargin = UI.dp(this, 28);
        fab.setOnClickListener(v -> menu());
        root.addView(fab, fp);
        setContentView(root);
    }

    /**
     * Chats, groups and channels all open in the same activity, told apart only by the "id" extra.
     */
    public void openChat(String id) {
        startActivity(new Intent(this, ChatActivity.class).putExtra("id", id));
    }

    @Override public void onResume() {
        super.onResume();
        // Runs on a background thread so posting the digest does not block the UI while the screen
        // resumes.
        new Thread(Store::postDigest).start();
        // Called on every resume, so a permission granted in system settings while the app was in
        // the background takes effect without a restart.
        meshGo();   // permissions may have just been granted
        // Reachability prompt once permissions were asked for;
        // guarded by permWait so it waits for permission answers first.
        if (!permWait && Store.b("asked", false)) Reach.prompt(this);
        // While this screen is visible, any network callback redraws the list on the UI thread;
        // onPause clears it so a paused activity is never redrawn.
        Net.listener = rid -> runOnUiThread(this::refresh);
        refresh();
    }
    @Override public void onBackPressed() {   // from Archive — back to the list
        if (showArch) { showArch = false; refresh(); } else super.onBackPressed();
    }
    /**
     * The listener is cleared whenever the screen leaves the foreground.
     */
    @Override public void onPause() { super.onPause(); Net.listener = null; }

    // ── PERMISSIONS ──────────────────────────────────────────────────
    public boolean has(String p) { return checkSelfPermission(p) == android.content.pm.PackageManager.PERMISSION_GRANTED; }

    /**
     * Collects only the permissions still missing: location always, the three Bluetooth ones on
     * API 31+, and nearby-Wi-Fi and notifications on API 33+.
     */
    public void perms() {
        List<String> need = new ArrayList<>();
        if (!has(Manifest.permission.ACCESS_FINE_LOCATION)) need.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (Build.VERSION.SDK_INT >= 31) {                       // Android 12+
            for (String s : new String[]{Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE})
                if (!has(s)) need.add(s);
        }
        if (Build.VERSION.SDK_INT >= 33) {                       // notifications + local discovery
            for (String s : new String[]{Manifest.permission.NEARBY_WIFI_DEVICES,
                    Manifest.permission.POST_NOTIFICATIONS})
                if (!has(s)) need.add(s);
        }
        // The request is made at most once per install: "asked" is saved before the request, so
        // later launches skip it even if the user denied everything. meshGo starts whatever the
        // granted set allows.
        if (need.isEmpty() || Store.b("asked", false)) return;
        Store.pb("asked", true);
        // Blocks the reachability prompt in onResume until the user has answered.
        permWait = true;
        requestPermissions(need.toArray(new String[0]), 1);
    }

    // Fired whenever the user answers the system permission dialog:
    // start the mesh with whatever was granted.
    @Override public void onRequestPermissionsResult(int code, String[] perm, int[] res) {
        // Runs after any answer, including denial, so the mesh starts with whatever was granted
        // and the reachability prompt is shown once the permission dialog has closed.
        super.onRequestPermissionsResult(code, perm, res);
        meshGo();
        permWait = false;
        Reach.prompt(this);   // reachability onboarding
    }

    // LAN mesh starts whenever the mesh is enabled; Mesh only once location
    // (and on Android 12+ BLUETOOTH_CONNECT) is granted.
    public void meshGo() {
        // LanMesh needs no runtime check here and starts whenever the mesh is on; Mesh also needs
        // location, plus BLUETOOTH_CONNECT on API 31+. The application context is passed so the
        // meshes do not hold this activity.
        if (Mesh.enabled) LanMesh.start(getApplicationContext());
        if (Mesh.enabled && has(Manifest.permission.ACCESS_FINE_LOCATION)
            && (Build.VERSION.SDK_INT < 31 || has(Manifest.permission.BLUETOOTH_CONNECT)))
                Mesh.start(getApplicationContext());
    }

    // Main menu: share, scan, create, find
    public void menu() {
        // The order of this array must match the case numbers in the switch below: index 0 is my
        // QR, 6 is find by id.
        String[] items = {getString(R.string.my_qr), getString(R.string.scan), getString(R.string.gallery),
                getString(R.string.new_chat), getString(R.string.add_link),
                "🔎  " + getString(R.string.public_search),
                "🆔  " + getString(R.string.find_by_id)};
        new AlertDialog.Builder(this).setItems(items, (d, w) -> {
            switch (w) {
                case 0: Qr.show(this, Store.name(), Store.myLink("mnm2")); break;
                case 1: scan.launch(new Intent(this, QrScanActivity.class)); break;
                case 2: pick.launch("image/*"); break;
                case 3: newChat(); break;
                case 4: addLink(); break;
                case 5: startActivity(new Intent(this, PublicActivity.class)); break;
                case 6: startActivity(new Intent(this, FindActivity.class)); break;
            }
        }).show();
    }

    /**
     * Receives the "qr" string extra from the scanner. A cancelled scan or missing data returns
     * without any message.
     */
    ActivityResultLauncher<Intent> scan =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
            if (r.getResultCode() != RESULT_OK || r.getData() == null) return;
            String link = r.getData().getStringExtra("qr");
            if (link != null) handleLink(link);
        });

    /**
     * Gallery pick for a QR image; a cancelled pick passes null, which decodeUri ignores.
     */
    ActivityResultLauncher<String> pick =
        registerForActivityResult(new ActivityResultContracts.GetContent(), this::decodeUri);

    // Reads a QR code from a picked gallery image.
    public void decodeUri(Uri uri) {
        // Null means the user backed out of the picker.
        if (uri == null) return;
        try (java.io.InputStream in = getContentResolver().openInputStream(uri)) {
            // Any failure ends in the same "QR?" toast: an image that does not decode, a stream
            // that cannot be opened, no code found in the image, or a photo too large for memory.
            Bitmap b = BitmapFactory.decodeStream(in);
            // Needs width × height ints, e.g. 4000 × 3000 = 12,000,000 ints (about 48 MB), which
            // is why OutOfMemoryError is caught together with the other failures.
            int[] px = new int[b.getWidth() * b.getHeight()];
            b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
            Result r = new MultiFormatReader().decode(new BinaryBitmap(
                    new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))));
            handleLink(r.getText());
        } catch (Exception | OutOfMemoryError e) { Toast.makeText(this, "QR?", Toast.LENGTH_SHORT).show(); }
    }

    // ── STORIES ──────────────────────────────────────────────────────
    // pick a photo → prepare it → photo editor → post the result
    ActivityResultLauncher<String> pickStory =
        registerForActivityResult(new ActivityResultContracts.GetContent(), this::onStoryPhoto);
    /**
     * Second step of the story chain: the editor returns the path of its output file in the "out"
     * extra.
     */
    ActivityResultLauncher<Intent> storyEdit =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
            if (r.getResultCode() == RESULT_OK && r.getData() != null) {
                String out = r.getData().getStringExtra("out");
                // Posting reads and uploads the file, so it runs on a new thread instead of the UI
                // thread.
                if (out != null) new Thread(() -> sendStory(out)).start();
            }
        });

    /**
     * Preparing the photo involves file work, so it is handed to a worker thread; a null uri
     * (picker cancelled) stops the chain.
     */
    public void onStoryPhoto(Uri uri) {
        if (uri == null) return;
        new Thread(() -> prepStory(uri)).start();
    }

    // onStoryPhoto's worker: scale the picked photo, then open the editor on the UI thread.
    void prepStory(Uri uri) {
        // A null result means the photo could not be prepared, and the chain stops without telling
        // the user.
        String in = UI.prepPhoto(this, uri, "story_in.jpg", 1600);
        if (in == null) return;
        // Activity launchers must be called on the UI thread, hence the hop back from the worker.
        runOnUiThread(() -> openStoryEditor(in));
    }

    void openStoryEditor(String path) {
        storyEdit.launch(new Intent(this, PhotoEditActivity.class)
                .putExtra("in", path)
                .putExtra("out", new File(getCacheDir(), "story_out.jpg").getPath()));
    }

    /**
     * Runs on a worker thread. Any read or post failure is dropped silently, so a failed story
     * gives no feedback.
     */
    static void sendStory(String out) {
        try {
            byte[] b = Net.readAll(new File(out));
            // The temporary editor output is deleted once its bytes are in memory, before the post
            // is attempted.
            new File(out).delete();
            Net.postStory("", 0, b);
        } catch (Exception ignored) {}
    }

    public void handleLink(String s) {
        // lockqsrv;URL — after confirmation, adds a relay server to the list.
        String trim = s.trim();
        // Server links are checked first because they use ';' while chat links are split on ':'.
        // substring(9) drops the 9-character "lockqsrv;" prefix.
        if (trim.startsWith("lockqsrv;")) {
            String endpoint = trim.substring(9).trim();
            // The endpoint is accepted only if it starts with "http", is at most 200 characters
            // long, and contains no comma or space. The list is saved joined with ", ", so a comma
            // or space inside an endpoint would be mixed up with the separator.
            if (endpoint.startsWith("http") && endpoint.length() <= 200
                    && !endpoint.contains(",") && !endpoint.contains(" ")) {
                new AlertDialog.Builder(this).setTitle(R.string.srv_import)
                    .setMessage(endpoint + "\n\n" + getString(R.string.srv_import_warn))
                    .setPositiveButton(R.string.send, (d, w) -> {
                        // The server is added only after the user confirms in the dialog; a cancel
                        // changes nothing.
                        List<String> l = Net.servers();
                        if (!l.contains(endpoint)) {
                            // Holds the list at 8 entries at most: with 8 already saved, the last
                            // one is dropped before the new one is appended. A duplicate endpoint
                            // is left where it is.
                            if (l.size() >= 8) l.remove(l.size() - 1);
                            l.add(endpoint);
                        }
                        // Saving the setting is followed by the Tor check and a Net kick, so the
                        // new list takes effect without a restart.
                        Store.ps("server", TextUtils.join(", ", l));
                        Tor.ensure(this);
                        Net.kick();
                        Toast.makeText(this, "✓", Toast.LENGTH_SHORT).show();
                    }).setNegativeButton(R.string.cancel, null).show();
            } else Toast.makeText(this, "QR?", Toast.LENGTH_SHORT).show();
            return;
        }
        // Chat links are colon-separated: scheme, base64 key, a third field, and a fourth that
        // must parse as a long. Group invites add a group id and an optional token, e.g.
        // mnmg2:K:x:5:gid:tok splits into 6 parts.
        String[] p = s.trim().split(":");
        try {
            // Fewer than 4 parts or an unknown scheme gives the "QR?" toast. A bad base64 or
            // number in the later fields throws and ends in the same toast through the catch.
            if (p.length < 4 || !(p[0].equals("mnm2") || p[0].equals("mnmg2"))) {
                Toast.makeText(this, "QR?", Toast.LENGTH_SHORT).show(); return;
            }
            String to = Crypto.idOf(Crypto.unb64(p[1]));
            // Scanning one's own link does nothing, with no message.
            if (to.equals(Store.id())) return;
            // The contact is learned and paired for both schemes, before the branch on the scheme.
            Store.learn(to, p[1], p[2], Long.parseLong(p[3]), null);
            Store.pair(to);
            // A direct link opens the chat at once. An mnmg2 link with exactly 4 parts only learns
            // the contact and shows nothing.
            if (p[0].equals("mnm2")) { refresh(); openChat(to); }
            else if (p.length == 5 || p.length == 6) {  // join by invite (6th part: token)
                JSONObject inv = new JSONObject().put("t", "g_join").put("gid", p[4]);
                // Only a 6-part invite carries the token; a 5-part invite sends g_join with the
                // gid alone.
                if (p.length == 6) inv.put("tok", p[5]);
                Net.post(to, inv);
                Toast.makeText(this, "…", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) { Toast.makeText(this, "QR?", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Manual entry goes through the same handleLink as scanned codes, so server links are accepted
     * here too.
     */
    public void addLink() { // paste a link by hand
        EditText e = new IncogEdit(this);
        e.setHint("mnm2:… / mnmg2:…");
        e.setInputType(InputType.TYPE_CLASS_TEXT);
        new AlertDialog.Builder(this).setTitle(R.string.add_link).setView(e)
            .setPositiveButton(R.string.send, (d, w) -> handleLink(e.getText().toString()))
            .setNegativeButton(R.string.cancel, null).show();
    }

    // New group or channel: name, channel / public switches, members from contacts
    public void newChat() {
        // contactIds and checks are built in the same order, so checkbox k stands for
        // contactIds.get(k) when the members are collected.
        List<String> contactIds = new ArrayList<>();
        Iterator<String> it = Store.contacts().keys();
        while (it.hasNext()) contactIds.add(it.next());
        ScrollView scroll = new ScrollView(this);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = UI.dp(this, 20);
        col.setPadding(pad, pad, pad, pad);
        scroll.addView(col);
        IncogEdit nameEd = new IncogEdit(this);
        nameEd.setHint(R.string.group_name);
        nameEd.setSingleLine(true);
        col.addView(nameEd);
        CheckBox channel = new CheckBox(this);
        channel.setText("📢  " + getString(R.string.as_channel));
        channel.setTextColor(0xFFFFFFFF);
        channel.setTextSize(17);
        channel.setPadding(0, UI.dp(this, 12), 0, UI.dp(this, 12));
        // Only the hint changes; the chosen type is read from the checkbox when Create is pressed.
        channel.setOnCheckedChangeListener((b, on) -> nameEd.setHint(on ? R.string.channel_name : R.string.group_name));
        col.addView(channel);
        CheckBox pub = new CheckBox(this);
        pub.setText("🌐  " + getString(R.string.as_public));
        pub.setTextColor(0xFFFFFFFF);
        pub.setTextSize(17);
        pub.setPadding(0, UI.dp(this, 4), 0, UI.dp(this, 12));
        col.addView(pub);
        col.addView(UI.tv(this, getString(R.string.members), 15, 0xFF9A9A9A, true));
        List<CheckBox> checks = new ArrayList<>();
        for (String c : contactIds) {
            CheckBox cb = new CheckBox(this);
            cb.setText(Store.display(this, c));
            cb.setTextColor(0xFFFFFFFF);
            cb.setTextSize(17);
            col.addView(cb);
            checks.add(cb);
        }
        AlertDialog dlg = new AlertDialog.Builder(this).setTitle(R.string.new_chat).setView(scroll)
            .setPositiveButton(R.string.create, null)
            .setNegativeButton(R.string.cancel, null).create();
        dlg.show();
        // own click handler so an empty name keeps the dialog open
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            String nm = nameEd.getText().toString().trim();
            // The name is trimmed first, so whitespace-only input counts as empty.
            if (nm.isEmpty()) { nameEd.requestFocus(); return; }
            boolean isChannel = channel.isChecked();
            ArrayList<String> members = new ArrayList<>();
            for (int k = 0; k < checks.size(); k++)
                if (checks.get(k).isChecked()) members.add(contactIds.get(k));
            // Groups take at most 6 picked members (7 with the creator); channels have no limit
            // here.
            if (!isChannel && members.size() > 6) {
                Toast.makeText(this, R.string.group_limit, Toast.LENGTH_SHORT).show(); return;
            }
            dlg.dismiss();
            // Type code "c" marks a channel and "g" a group; refresh() reads the same code to
            // choose the 📢 or 👥 mark.
            create(nm, isChannel ? "c" : "g", members, pub.isChecked());
        });
    }

    // Creates a group ("g") or channel ("c") with a random id and opens it
    public void create(String name, String type, List<String> members, boolean pub) {
        try {
            // 8 random bytes give a 17-character id: "g" plus 16 hex digits. A byte of -1 formats
            // as "ff" because %02x treats Byte values as unsigned, so every byte gives exactly two
            // digits.
            byte[] rnd = new byte[8];
            new SecureRandom().nextBytes(rnd);
            StringBuilder sb = new StringBuilder("g");
            for (int k = 0; k < 8; k++) sb.append(String.format("%02x", rnd[k]));
            String gid = sb.toString();
            JSONArray arr = new JSONArray();
            // The creator is always the first member and is also recorded as owner.
            arr.put(Store.id());
            for (String m : members) arr.put(m);
            Store.putGroup(gid, new JSONObject().put("name", name).put("type", type)
                    .put("owner", Store.id()).put("members", arr).put("pub", pub));
            // Only non-public chats get Store.tok; public ones are published to the directory
            // instead.
            if (!pub) Store.tok(gid);
            Net.sendInvite(gid);
            if (pub) Net.publishDir(gid, false);
            // Any JSON or network exception is swallowed, so on failure no chat opens and no
            // message is shown.
            openChat(gid);
        } catch (Exception ignored) {}
    }

    // ── VIEW ─────────────────────────────────────────────────────────
    // Rebuilds the chat list: filters by search / archive mode, sorts by the
    // last message (Saved and official on top, pinned above the rest) and
    // fills the parallel lists ids/names/previews/times/unreads, whose i-th
    // elements describe the same chat. The Archive row goes first when shown.
    public void refresh() {
        // Purging runs first, so chats removed by it never reach the rows built below.
        Store.purgeAll();
        // Leaves archive mode by itself once the last archived chat is gone, so the user is never
        // stuck in an empty archive.
        if (showArch && Store.archivedCount() == 0) showArch = false;
        nameTv.setText(Store.name());                   // who we are
        holder.removeAllViews();
        holder.addView(UI.avatar(this, Store.name(), 56, true, false), new FrameLayout.LayoutParams(-1, -1));
        // Stories only on the main list — not in search or archive.
        String q0 = search.getText().toString().toLowerCase().trim();
        // The strip is rebuilt on every refresh so it reflects current stories.
        stripHolder.removeAllViews();
        if (q0.isEmpty() && !showArch) {
            stripHolder.setVisibility(View.VISIBLE);
            stripHolder.addView(Stories.strip(this));
        } else stripHolder.setVisibility(View.GONE);

        // collect full records, sort with one comparator, fill the flat fields at the end
        List<long[]> keys = new ArrayList<>();  // {sort_ts, record index}
        // Rows are gathered into these temporary lists and placed into the live lists only after
        // sorting, so the adapter never sees a half-built list.
        List<String> idK = new ArrayList<>(), nameK = new ArrayList<>(),
                     prevK = new ArrayList<>(), timeK = new ArrayList<>();
        List<Integer> unK = new ArrayList<>();
        DateFormat df = new SimpleDateFormat("HH:mm", Locale.getDefault());
        DateFormat dd = new SimpleDateFormat("dd.MM", Locale.getDefault());
        // "today" is the current instant; sameDay compares each chat's last timestamp against it.
        long today = System.currentTimeMillis();
        Set<String> arch = Store.archived();
        for (String id : Store.allChats()) {
            // Hidden chats never appear, not even in search results.
            if (Store.isHidden(id)) continue;
            String nm = Store.display(this, id);
            if (!q0.isEmpty()) {
                // A search matches the lower-cased query against the display name or the raw id,
                // and looks at archived and normal chats alike. Without a query, only chats whose
                // archived state matches the current mode are kept.
                if (!nm.toLowerCase().contains(q0) && !id.contains(q0)) continue;
            } else if (arch.contains(id) != showArch) continue;
            JSONArray msgs = Store.msgs(id);
            long last = 0;
            String prev = "";
            // An empty history leaves last at 0, which sorts the chat below all chats with
            // messages and leaves its time blank.
            if (msgs.length() > 0) {
                JSONObject m = msgs.optJSONObject(msgs.length() - 1);
                if (m != null) { last = m.optLong("ts"); prev = Store.label(m); }
            }
            JSONObject g = Store.group(id);
            // channels and the official chat get 📢, other groups 👥
            boolean ch = id.equals(Official.ID) || (g != null && g.optString("type").equals("c"));
            // Any non-null group that is not a channel gets 👥; one-to-one chats get no mark.
            String mark = ch ? "📢 " : (g != null ? "👥 " : "");
            // system signals in the preview: pin and mute
            String sys = (Store.isPinned(id) ? "📌 " : "") + (Store.isMuted(id) ? "🔕 " : "");
            // Saved first, then official, pinned above all other chats
            long key = last;
            // Sort key: Saved gets Long.MAX_VALUE, the official chat MAX_VALUE - 1, and pinned
            // chats their timestamp plus 2^60 (about 1.15e18), far above any millisecond time
            // (about 1.7e12). So every pinned chat sorts above every unpinned one while keeping
            // newest-first order among themselves. The comparator uses Long.compare, since
            // subtracting such large keys could overflow.
            if (id.equals(Store.SAVED)) key = Long.MAX_VALUE;
            else if (id.equals(Official.ID)) key = Long.MAX_VALUE - 1;
            else if (Store.isPinned(id)) key += 1L << 60;
            // The second element points back into the temporary lists, so only the small key pairs
            // are moved during sorting.
            keys.add(new long[]{key, idK.size()});
            idK.add(id); nameK.add(nm); prevK.add(sys + mark + prev);
            unK.add(Store.unread(id));
            // time: today — hour:minute; otherwise — date
            String t = last == 0 ? "" : (ChatActivity.sameDay(last, today)
                    ? df.format(new Date(last)) : dd.format(new Date(last)));
            // Times from today show as HH:mm and older ones as dd.MM, both in the default locale.
            timeK.add(t);
        }
        // sort: sort_ts ↓
        Collections.sort(keys, MainActivity::newestFirst);
        // The live lists are cleared only now, after all slow Store reads, and then refilled in
        // sorted order.
        ids.clear(); names.clear(); previews.clear(); times.clear(); unreads.clear();
        for (long[] k : keys) {
            int i = (int) k[1];
            ids.add(idK.get(i)); names.add(nameK.get(i));
            previews.add(prevK.get(i)); times.add(timeK.get(i)); unreads.add(unK.get(i));
        }
        // one Archive row on top (unread counted over all archived chats)
        if (q0.isEmpty() && (showArch || (Store.archivedCount() > 0 && !Store.archHidden()))) {
            // The Archive row is put at index 0 of all five lists together. Its preview holds the
            // archived-chat count, and its unread value is summed over all archived chats.
            ids.add(0, ARCH); names.add(0, ""); previews.add(0, String.valueOf(Store.archivedCount()));
            times.add(0, ""); unreads.add(0, Store.archivedUnread());
        }
        // The adapter reads the live lists directly, so this notify is what makes the new rows
        // show.
        ad.notifyDataSetChanged();
    }

    /**
     * Filled with the own name on every refresh().
     */
    TextView nameTv;   // our nick under the title

    // Long tap on the Archive row: hide or show it in the list
    public void archMenu() {
        // The menu has one item, which flips the current hidden state.
        boolean hidden = Store.archHidden();
        String[] items = {hidden ? "🗄  " + getString(R.string.arch_show) : "🙈  " + getString(R.string.arch_hide)};
        new AlertDialog.Builder(this).setTitle(R.string.archived_chats)
            .setItems(items, (d, w) -> {
                // Hiding also leaves archive mode and shows a hint, since after that the archive
                // can only be reached by the pull-down gesture.
                Store.pb("arch_hide", !hidden);
                if (!hidden) showArch = false;
                if (!hidden) Toast.makeText(this, R.string.arch_pull_hint, Toast.LENGTH_LONG).show();
                refresh();
            }).show();
    }

    // Archive row — list element ARCH. Displayed as a regular chat row
    // with folder/back icon.
    public View archRow(int i) {
        // Built new on each call, like the chat rows; convertView is not reused.
        LinearLayout row = new LinearLayout(me);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, UI.dp(me, 8), 0, UI.dp(me, 8));
        // In archive mode this row works as a back control ("←" and the chats label); otherwise it
        // is the archive folder.
        TextView ic = UI.tv(me, showArch ? "←" : "🗄", 24, UI.ACC, false);
        ic.setGravity(Gravity.CENTER);
        ic.setBackground(UI.rr(me, UI.ACCD, 28));
        row.setBackground(UI.ripple(me, null, 18));
        row.addView(ic, new LinearLayout.LayoutParams(UI.dp(me, 56), UI.dp(me, 56)));
        LinearLayout txt = new LinearLayout(me);
        txt.setOrientation(LinearLayout.VERTICAL);
        txt.addView(UI.tv(me, getString(showArch ? R.string.chats : R.string.archived_chats),
                19, 0xFFFFFFFF, true));
        // previews.get(i) holds the archived-chat count written by refresh(), shown only outside
        // archive mode.
        if (!showArch) txt.addView(UI.tv(me, previews.get(i), 15, 0xFF9A9A9A, false));
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(0, -2, 1);
        tl.leftMargin = UI.dp(me, 14);
        row.addView(txt, tl);
        // unread messages in archived chats — shown on the row so the user
        // knows there is something new inside
        int uc = unreads.get(i);
        // The badge is grey, not the accent colour of chat badges, and is hidden inside the
        // archive; counts above 99 show as "99+".
        if (uc > 0 && !showArch) {
            TextView b = UI.tv(me, uc > 99 ? "99+" : String.valueOf(uc), 13, UI.DARKTXT, true);
            b.setGravity(Gravity.CENTER);
            b.setMinWidth(UI.dp(me, 22));
            b.setBackground(UI.rr(me, 0xFF9A9A9A, 12));
            b.setPadding(UI.dp(me, 7), UI.dp(me, 1), UI.dp(me, 7), UI.dp(me, 1));
            row.addView(b);
        }
        return row;
    }

    // Long tap in the list: pin / mute / archive / delete chat,
    // with confirmation before deleting.
    public void chatMenu(int i) {
        // The pin, mute and archive states are read once when the menu opens, and the labels and
        // actions below use these values.
        final String id = ids.get(i);
        final boolean arch = Store.isArchived(id);
        final boolean pin = Store.isPinned(id);
        final boolean mut = Store.isMuted(id);
        String[] items = {"📌  " + getString(pin ? R.string.unpin : R.string.pin),
                (mut ? "🔔  " : "🔕  ") + getString(mut ? R.string.unmute : R.string.mute),
                (arch ? "📤  " : "🗄  ") + getString(arch ? R.string.unarchive : R.string.archive),
                "🗑  " + getString(R.string.delete)};
        new AlertDialog.Builder(this).setTitle(names.get(i))
            .setItems(items, (d, w) -> {
                // Item order is 0 pin, 1 mute, 2 archive toggle, 3 delete, matching the items
                // array.
                if (w == 0) { Store.toggleSet("pin", id); refresh(); }
                else if (w == 1) { Store.toggleSet("mute", id); refresh(); }
                else if (w == 2) { Store.setArchived(id, !arch);
                                   Toast.makeText(this, arch ? R.string.unarchived_toast : R.string.archived_toast, Toast.LENGTH_SHORT).show(); refresh(); }
                // The rows may have moved while the menu was open, so the chat is looked up again.
                else if (ids.contains(id)) confirmDelete(ids.indexOf(id));
            }).show();
    }

    /**
     * Takes a row index, so callers must pass one valid for the current ids list.
     */
    public void confirmDelete(int i) {
        // The id is captured now, so the delete acts on this chat even if the rows change while
        // the dialog is open.
        final String id = ids.get(i);
        new AlertDialog.Builder(this).setTitle(names.get(i))
            .setMessage("🗑  " + getString(R.string.delete) + "\n\n" + Tx.s(this,
                "Листування буде очищено. Контакт залишиться в «Контакти», і ви зможете писати знову.",
                "The history will be cleared. The contact stays in Contacts so you can write again."))
            .setPositiveButton(R.string.send, (d, w) -> { Store.deleteChat(id); refresh(); })
            .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Reads the parallel lists by position; getItem returns null, so callers work with position
     * and ids instead.
     */
    final BaseAdapter ad = new BaseAdapter() {
        public int getCount() { return ids.size(); }
        public Object getItem(int i) { return null; }
        public long getItemId(int i) { return i; }
        // convertView is ignored and a fresh row is built each time, so any change to the lists
        // shows on the next getView.
        public View getView(int i, View cv, ViewGroup ps) {
            // The ARCH check comes first, so the Archive row never reaches the chat-row code.
            String id = ids.get(i);
            boolean saved = id.equals(Store.SAVED);
            if (id.equals(ARCH)) return archRow(i);   // «Archive» row
            LinearLayout row = new LinearLayout(me);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(UI.dp(me, 6), UI.dp(me, 8), UI.dp(me, 6), UI.dp(me, 8));
            // ripple — tap confirmation
            row.setBackground(UI.ripple(me, null, 18));
            // each chat row animates in only the first time it is shown
            if (shown.add(id)) UI.enter(row, i);
            // Whether the row animates depends on shown.add: it returns true only the first time
            // an id is added, so each chat animates once for the life of this activity.
            row.addView(UI.chatAvatar(me, id, names.get(i), 56),
                    new LinearLayout.LayoutParams(UI.dp(me, 56), UI.dp(me, 56)));
            // texts
            LinearLayout txt = new LinearLayout(me);
            txt.setOrientation(LinearLayout.VERTICAL);
            txt.addView(UI.titleRow(me, names.get(i), 19,
                    saved || id.equals(Official.ID)
                        || Store.isVerified(id)));
            TextView p = UI.tv(me, previews.get(i), 15, 0xFF9A9A9A, false);
            p.setSingleLine(true);
            p.setEllipsize(TextUtils.TruncateAt.END);
            txt.addView(p);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1);
            tp.leftMargin = UI.dp(me, 14);
            row.addView(txt, tp);
            // time and unread badge
            LinearLayout end = new LinearLayout(me);
            end.setOrientation(LinearLayout.VERTICAL);
            end.setGravity(Gravity.END);
            end.addView(UI.tv(me, times.get(i), 13, 0xFF9A9A9A, false));
            int uc = unreads.get(i);
            if (uc > 0) {
                // Counts above 99 are capped at "99+" so the badge keeps a small width.
                TextView b = UI.tv(me, uc > 99 ? "99+" : String.valueOf(uc), 13, UI.DARKTXT, true);
                b.setGravity(Gravity.CENTER);
                b.setMinWidth(UI.dp(me, 22));
                b.setBackground(UI.rr(me, UI.ACC, 12));
                b.setPadding(UI.dp(me, 7), UI.dp(me, 1), UI.dp(me, 7), UI.dp(me, 1));
                LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, -2);
                bp.topMargin = UI.dp(me, 6);
                end.addView(b, bp);
            }
            LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(-2, -2);
            ep.leftMargin = UI.dp(me, 8);
            row.addView(end, ep);
            return row;
    }};
    /**
     * Never cleared, so a chat that leaves the list and comes back does not animate again.
     */
    final Set<String> shown = new HashSet<>();   // chats whose row has already animated in

    // Rows as {sort_ts, index}: the newest first.
    static int newestFirst(long[] a, long[] b) { return Long.compare(b[0], a[0]); }
}
