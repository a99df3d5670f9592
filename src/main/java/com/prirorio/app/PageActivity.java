/*
 * Builds every settings and help screen of the app inside one activity. The screen is chosen from
 * the "p" string extra and drawn from code into a vertical column inside a scroll view. onResume
 * calls build, which clears the column and any pending route timer and then fills it for the
 * current page. Most controls write straight to Store and then rebuild or recreate the activity so
 * the new values show. Sub-pages such as connection_adv, dev and sessions open as new instances of
 * this activity. Slow work such as account export and import and Tor status checks runs on plain
 * threads that post results back with runOnUiThread.
 */
package com.prirorio.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class PageActivity extends BaseAct {
    /**
     * Key of the screen to draw, read once in onCreate from the "p" extra; build and titleRes both
     * switch on it, and a key neither of them has a case for falls through to the help screen.
     */
    String page;
    /**
     * Vertical column inside the scroll view; build empties and refills it on every pass, so views
     * added to it last only until the next rebuild.
     */
    LinearLayout col;
    /**
     * Set only when the route page is built; updRoute returns early while it is null, so the timer
     * has nothing to write to on other pages.
     */
    TextView routeTv;
    /**
     * Bound to the main looper, so tick and its reposts run on the UI thread and may touch routeTv
     * directly.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Order matters: modeRow lists its labels in this same order and maps the chosen index w back
     * through MODES[w], so reordering one without the other stores the wrong mode.
     */
    static final String[] MODES = {"all", "contacts", "nobody"};
    /**
     * Callback that receives one of the MODES strings chosen in a modeRow dialog.
     */
    public interface Pick { void on(String mode); }

    /**
     * Launchers are created as field initialisers because androidx requires
     * registerForActivityResult before the activity is started; the chosen image URI, or null on
     * cancel, goes to saveWall.
     */
    ActivityResultLauncher<String> pickWall =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::saveWall);
    /**
     * Same pattern for the account file: impPicked receives the URI of a file of any type, or null
     * when the picker is cancelled.
     */
    ActivityResultLauncher<String> pickImp =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::impPicked);

    /**
     * Store.init runs before anything reads settings, and only the empty scaffold is made here;
     * the content is filled by build, which onResume calls.
     */
    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        Store.init(this);
        page = getIntent().getStringExtra("p");
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(UI.BG);
        col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        int p = UI.dp(this,16); col.setPadding(p,p,p,p);
        sv.addView(col); setContentView(sv);
    }
    /**
     * Rebuilding on every resume makes changes made in a sub-page or in the system settings
     * screens show up as soon as the user comes back.
     */
    @Override public void onResume() { super.onResume(); build(); }
    /**
     * Stops the route timer while the screen is hidden; the build in onResume posts it again if
     * the page is still route.
     */
    @Override public void onPause() { super.onPause(); handler.removeCallbacks(tick); }

    /**
     * Refreshes the route text every 2000 ms by reposting itself; build and onPause remove it, so
     * each instance runs at most one chain.
     */
    final Runnable tick = new Runnable() { @Override public void run() {
        updRoute(); handler.postDelayed(this, 2000); } };

    public void build() {
        // Removing tick first keeps a rebuild from stacking a second 2 s chain on the route page,
        // because the route case posts a new one every time.
        col.removeAllViews(); handler.removeCallbacks(tick);
        // The dev page gets a fixed title because titleRes has no case for it and would return the
        // help title.
        col.addView(UI.header(this, page.equals("dev") ? "Developer" : getString(titleRes())));
        LinearLayout card = UI.card(this);
        switch (page) {
            case "mesh": {
                col.addView(desc(getString(R.string.mesh_desc)));
                // on is captured once per build; the button below flips it to !on and then
                // rebuilds, so the label and the captured value always agree.
                boolean on = Store.b("mesh", true);
                card.addView(UI.tv(this, getString(R.string.mesh) + ": "
                        + (on ? "✓ " : "✗ ") + Mesh.conns.size(), 22, 0xFFFFFFFF, true));
                Button b1 = UI.btn(this, getString(on ? R.string.mesh_off : R.string.mesh_on), true);
                b1.setOnClickListener(v -> {
                    // Both the stored flag and Mesh.enabled are updated; LanMesh and Mesh are
                    // started only when switching on, and when switching off only the flags change
                    // here.
                    Store.pb("mesh", !on); Mesh.enabled = !on;
                    if (!on) { LanMesh.start(getApplicationContext()); Mesh.start(getApplicationContext()); }
                    build(); });
                Button b2 = UI.btn(this, getString(R.string.mesh_partners), false);
                b2.setOnClickListener(v -> partners());
                Button b3 = UI.btn(this, getString(R.string.pair_bt), false);
                b3.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)));
                card.addView(b1); card.addView(b2); card.addView(b3);
                col.addView(card); break; }
            case "route":
                routeTv = UI.tv(this, "", 20, 0xFFFFFFFF, false);
                // The text is filled at once and then every 2 s by tick.
                routeTv.setLineSpacing(0,1.3f); card.addView(routeTv); col.addView(card); updRoute();
                handler.postDelayed(tick, 2000); break;
            case "connection": {
                SwitchCompat tor = sw(getString(R.string.tor), Store.b("tor", false));
                card.addView(tor);
                SwitchCompat auto = sw(getString(R.string.auto_tor), Store.b("autotor", true));
                card.addView(auto);
                TextView info = UI.tv(this, "", 15, 0xFF9A9A9A, false);
                info.setPadding(0, UI.dp(this,6), 0, UI.dp(this,6));
                card.addView(info);
                // One-element holder so that the retry posted from inside the worker's UI callback
                // and the Tor switch listener below can both reach the same status runnable.
                Runnable[] rt = new Runnable[1];
                // Shows the off text synchronously when the tor setting is false; otherwise it
                // calls Tor.up() on a new thread and writes the result back on the UI thread.
                // Example: up false and failed false shows the waiting text and checks again after
                // 2000 ms; failed true shows the failure text and stops polling.
                Runnable chk = new Runnable() { @Override public void run() {
                    if (!Store.b("tor", false)) {
                        info.setText("\uD83E\uDDC5 " + getString(R.string.tor_off));
                        return;
                    }
                    new Thread(() -> {
                        boolean ready = Tor.up();
                        runOnUiThread(() -> {
                            info.setText("\uD83E\uDDC5 " + (ready ? "✓ " + getString(R.string.tor_ok)
                                    : (Tor.failed ? "✗ " + getString(R.string.tor_fail)
                                    : "… " + getString(R.string.tor_wait))));
                            // Keep polling until Tor is up (or has definitively failed).
                            if (!ready && !isFinishing() && Store.b("tor", false) && !Tor.failed)
                                info.postDelayed(rt[0], 2000);
                        });
                    }).start();
                }};
                // Must be assigned before chk.run(), because a not-ready result reposts whatever
                // rt[0] holds.
                rt[0] = chk;
                // The first check runs immediately, so the status line is never left blank.
                chk.run();
                tor.setOnCheckedChangeListener((bv,on) -> {
                    // The new value is stored before Tor.ensure and Net.kick run, so they read it;
                    // the status check then restarts and shows the off text at once when the
                    // switch was turned off.
                    Store.pb("tor", on); Tor.ensure(this);
                    Net.kick(); rt[0].run(); // start polling from now on
                });
                // Only stores the flag and calls Net.kick; unlike the Tor switch, it does not
                // restart the status check.
                auto.setOnCheckedChangeListener((bv,on) -> { Store.pb("autotor", on); Net.kick(); });
                Button batt = UI.btn(this, getString(R.string.battery), true);
                batt.setOnClickListener(v -> startActivity(new Intent(
                        Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)));
                // "Advanced" sub-page: server, external Tor proxy, fallback and share.
                Button adv = UI.btn(this, "⚙ " + getString(R.string.advanced), false);
                // Opens a separate instance of this activity, so returning here runs onResume and
                // rebuilds this page with any values saved there.
                adv.setOnClickListener(v -> startActivity(new Intent(this, PageActivity.class)
                        .putExtra("p","connection_adv")));
                card.addView(batt); card.addView(adv); col.addView(card); break; }
            case "connection_adv": {
                col.addView(desc(getString(R.string.conn_note)));
                card.addView(UI.tv(this, getString(R.string.server), 16, 0xFF9A9A9A, false));
                // The field starts from the stored "server" value, or from a comma-separated
                // default list when none is stored.
                EditText srv = field(Store.s("server",
                        "https://ntfy.sh, https://ntfy.tedomum.fr, https://ntfy.jae.fi, https://ntfy.adminforge.de, https://ntfy.envs.net, https://ntfy.mzte.de, https://ntfy.hostux.net, https://ntfy.fossman.de"));
                srv.setHint(getString(R.string.server_hint));
                card.addView(srv);
                card.addView(desc(getString(R.string.server_multi)));
                // The switches and fields on this page have no change listeners; their states are
                // written only when OK is pressed.
                SwitchCompat t = sw(getString(R.string.tor), Store.b("tor", false));
                card.addView(t);
                EditText px = field(Store.s("proxy", ""));
                px.setHint(getString(R.string.tor_ext_hint));
                card.addView(px);
                SwitchCompat ta = sw(getString(R.string.auto_tor), Store.b("autotor", true));
                card.addView(ta);
                SwitchCompat tf = sw(getString(R.string.tor_fallback), Store.b("tor_fallback", false));
                card.addView(tf);
                TextView tThis = UI.tv(this, "", 15, 0xFF9A9A9A, false);
                tThis.setPadding(0, UI.dp(this,6), 0, UI.dp(this,6));
                card.addView(tThis);
                Runnable[] rtCheck = new Runnable[1];
                // Same status poll as on the main connection page, writing to tThis; it reads the
                // stored tor flag, not the unsaved switch above, so it shows the state from before
                // OK.
                Runnable chk = new Runnable() { @Override public void run() {
                    if (!Store.b("tor", false)) {
                        tThis.setText("\uD83E\uDDC5 " + getString(R.string.tor_off));
                        return;
                    }
                    new Thread(() -> {
                        boolean ready = Tor.up();
                        runOnUiThread(() -> {
                            tThis.setText("\uD83E\uDDC5 " + (ready ? "✓ " + getString(R.string.tor_ok)
                                    : (Tor.failed ? "✗ " + getString(R.string.tor_fail)
                                    : "… " + getString(R.string.tor_wait))));
                            if (!ready && !isFinishing() && Store.b("tor", false) && !Tor.failed)
                                tThis.postDelayed(rtCheck[0], 2000);
                        });
                    }).start();
                }};
                rtCheck[0] = chk;
                chk.run();
                // Saves every field together. The server text is trimmed first; if it then does
                // not begin with http, the handler returns with no message and nothing on the page
                // is saved, switches included. Tor.ensure and Net.kick run after the writes, so
                // they see the new values.
                Button ok = UI.btn(this, "OK", true); ok.setOnClickListener(v -> {
                    String s = srv.getText().toString().trim();
                    if (!s.startsWith("http")) return;
                    Store.ps("server", s); Store.pb("tor", t.isChecked());
                    Store.pb("autotor", ta.isChecked()); Store.pb("tor_fallback", tf.isChecked());
                    Store.ps("proxy", px.getText().toString().trim());
                    Tor.ensure(this); Net.kick(); Toast.makeText(this,"✓",Toast.LENGTH_SHORT).show();
                });
                Button batt = UI.btn(this, getString(R.string.battery), false);
                batt.setOnClickListener(v -> startActivity(new Intent(
                        Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)));
                // showServerQr reads Net.servers(), so it sees the saved server list, not unsaved
                // edits in the field above.
                Button share = UI.btn(this, "📤 " + getString(R.string.srv_share), false);
                share.setOnClickListener(v -> showServerQr());
                card.addView(ok); card.addView(share); card.addView(batt); col.addView(card); break; }
            case "notifications": {
                // Each switch here writes its key on every toggle; no rebuild is needed because
                // the switch already shows its new state.
                SwitchCompat b1 = sw(getString(R.string.notifications), Store.b("notif", true));
                b1.setOnCheckedChangeListener((bv,on2) -> Store.pb("notif", on2));
                card.addView(b1);
                // The initial state is read through Store.keepArchived(), but the listener writes
                // the keep_arch key directly.
                SwitchCompat keep = sw(getString(R.string.keep_archived), Store.keepArchived());
                keep.setOnCheckedChangeListener((bv,on) -> Store.pb("keep_arch", on));
                card.addView(keep);
                card.addView(desc(getString(R.string.keep_archived_desc)));
                col.addView(card); break; }
            case "privacy": {
                // Descriptions are passed in all, contacts, nobody order; modeRow shows desc for
                // all, a for contacts and b for nobody. Only the second row draws a separator
                // above itself.
                modeRow(card, getString(R.string.find_title), Store.findMode(),
                        getString(R.string.find_d_all), getString(R.string.find_d_contacts),
                        getString(R.string.find_d_nobody), false, m -> setFindMode(m));
                modeRow(card, getString(R.string.call_title), Store.callMode(),
                        getString(R.string.call_d_all), getString(R.string.call_d_contacts),
                        getString(R.string.call_d_nobody), true, m -> setCallMode(m));
                // Toggling rebuilds the page, so the relay switch and the server button below
                // appear or disappear with the setting.
                SwitchCompat wc = sw(getString(R.string.world_calls), Net.worldCalls());
                wc.setOnCheckedChangeListener((bv,on2) -> {
                    Store.pb("wcalls", on2); build(); });
                card.addView(wc);
                card.addView(desc(getString(R.string.world_calls_d)));
                if (Net.worldCalls()) {
                    SwitchCompat wr = sw(getString(R.string.world_relay), Net.relayOnly());
                    wr.setOnCheckedChangeListener((bv,on2) -> Store.pb("wrelay", on2));
                    card.addView(wr);
                    Button ws = UI.btn(this, getString(R.string.world_servers), false);
                    ws.setOnClickListener(v -> editWorldServers());
                    card.addView(ws);
                }
                View sep = new View(this); sep.setBackgroundColor(0xFF2C2C2C);
                card.addView(sep, new LinearLayout.LayoutParams(-1, UI.dp(this,1)));
                LinearLayout lockRow = new LinearLayout(this);
                lockRow.setOrientation(LinearLayout.VERTICAL);
                lockRow.setPadding(0, UI.dp(this,14), 0, UI.dp(this,14));
                lockRow.addView(UI.tv(this, "🔒  " + getString(R.string.lock_title), 18, 0xFFFFFFFF, false));
                // When a PIN is set, the summary line shows the on text plus the auto-lock label
                // from autoLabel; tapping the row opens pinMenu in either state.
                lockRow.addView(UI.tv(this,
                        Lock.enabled() ? getString(R.string.lock_on) + " · " + autoLabel()
                                       : getString(R.string.lock_off_state), 15, UI.ACC, false));
                lockRow.setOnClickListener(v -> pinMenu());
                card.addView(lockRow);

                // Active sessions: where the account is logged in.
                View sep2 = new View(this); sep2.setBackgroundColor(0xFF2C2C2C);
                card.addView(sep2, new LinearLayout.LayoutParams(-1, UI.dp(this,1)));
                LinearLayout sesRow = new LinearLayout(this);
                sesRow.setOrientation(LinearLayout.VERTICAL);
                sesRow.setPadding(0, UI.dp(this,14), 0, UI.dp(this,14));
                sesRow.addView(UI.tv(this, "🖥  " + getString(R.string.ds_sessions), 18, 0xFFFFFFFF, false));
                // Count of other sessions from DevSec. Zero shows the only-this-device text in the
                // accent colour; any other count shows the formatted count in orange.
                int others = DevSec.others();
                sesRow.addView(UI.tv(this, others == 0 ? getString(R.string.ds_only_this)
                        : getString(R.string.ds_others, others), 15,
                        others == 0 ? UI.ACC : 0xFFFFB74D, false));
                // Opens the sessions list as its own page instance, so coming back rebuilds this
                // page with a fresh count.
                sesRow.setOnClickListener(v -> page("sessions"));
                card.addView(sesRow);
                SwitchCompat lsv = sw(getString(R.string.ls_title), Store.b("lsv", true));
                lsv.setOnCheckedChangeListener((bv,on2) -> Store.pb("lsv", on2));
                card.addView(lsv);
                card.addView(desc(getString(R.string.ls_desc)));

                SwitchCompat rr = sw(getString(R.string.read_receipts), Store.b("rr", true));
                rr.setOnCheckedChangeListener((bv,on2) -> Store.pb("rr", on2));
                card.addView(rr);

                SwitchCompat incog = sw(getString(R.string.incognito), Store.b("incog", false));
                incog.setOnCheckedChangeListener((bv,on2) -> Store.pb("incog", on2));
                card.addView(incog);

                // Home-screen widget text setting; the widget is refreshed right away.
                SwitchCompat wt = sw(getString(R.string.widget_text), Store.b("widget_text", false));
                wt.setOnCheckedChangeListener((bv,on2) -> {
                    Store.pb("widget_text", on2);
                    ChatsWidget.refresh(getApplicationContext());
                });
                card.addView(wt);

                Button wipe = UI.btn(this, getString(R.string.clear_data), false);
                wipe.setTextColor(0xFFFF6B6B);
                wipe.setBackground(UI.ring(this, 0xFFFF6B6B, 30, 2));
                // Only the positive button erases. Store.reset runs first, then Net.kick, then
                // MainActivity starts in a new cleared task, so no earlier screen remains on the
                // back stack.
                wipe.setOnClickListener(v ->
                    new AlertDialog.Builder(this).setMessage(R.string.clear_data)
                            .setPositiveButton(R.string.yes, (d,w) -> { Store.reset(); Net.kick();
                                startActivity(new Intent(this, MainActivity.class)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK)); })
                            .setNegativeButton(R.string.cancel, null).show());
                card.addView(wipe);
                col.addView(card); break; }
            case "faq":
                // faq, appearance, dev and devices fill the shared card through helpers; the
                // sessions case instead adds its own cards straight to col and never adds this
                // card.
                faq(card); col.addView(card); break;
            case "appearance":
                appearance(card); col.addView(card); break;
            case "dev": {
                dev(card); col.addView(card); break; }
            case "sessions":
                sessions(); break;
            case "devices":
                devices(card); col.addView(card); break;
            default:
                // Any page key without a case above shows the help text plus a button that opens
                // the dev page.
                card.addView(UI.tv(this, getString(R.string.help_text), 18, 0xFFFFFFFF, false));
                Button gd = UI.btn(this, "Developer / Official channel", false);
                gd.setOnClickListener(v -> page("dev"));
                card.addView(gd);
                col.addView(card); break;
        }
    }

    /**
     * Maps the page key to a title string. connection_adv shares the connection title, and every
     * other key, dev included, gets the help title, which is why build handles dev on its own.
     */
    public int titleRes() {
        switch (page) {
            case "connection":
            case "connection_adv":
                return R.string.connection;
            case "privacy":
                return R.string.privacy;
            case "faq":
                return R.string.faq;
            case "mesh":
                return R.string.mesh;
            case "route":
                return R.string.route;
            case "notifications":
                return R.string.notifications;
            case "sessions":
                return R.string.ds_sessions;
            case "devices":
                return R.string.devices;
            case "appearance":
                return R.string.appearance;
            default:
                return R.string.help;
        }
    }

    // "Devices" tab: move the account to another device (export/import) or
    // sign out on this one. Moving asks for the PIN when one is set.
    public void devices(LinearLayout card) {
        card.addView(UI.tv(this, "📱  " + android.os.Build.MANUFACTURER + " "
                + android.os.Build.MODEL, 20, 0xFFFFFFFF, true));
        card.addView(UI.tv(this, "● " + getString(R.string.dev_this), 15, UI.ACC, false));
        card.addView(desc(getString(R.string.dev_explain)));
        Button move = UI.btn(this, "📤  " + getString(R.string.dev_move), true);
        move.setOnClickListener(v -> {
            // When a PIN is set, export starts only after askPin verifies it; otherwise the
            // password dialog opens directly.
            if (Lock.enabled()) askPin(this::exportDialog);
            else exportDialog();
        });
        Button imp = UI.btn(this, "📥  " + getString(R.string.dev_import), false);
        // Accepts any MIME type; whether the file is an account export is decided later by
        // Transfer.imp.
        imp.setOnClickListener(v -> pickImp.launch("*/*"));
        Button out = UI.btn(this, getString(R.string.dev_signout), false);
        out.setTextColor(0xFFFF6B6B); out.setBackground(UI.ring(this, 0xFFFF6B6B, 30, 2));
        // Same erase-and-restart sequence as the privacy page's clear-data button, behind a
        // confirmation with its own warning text.
        out.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(R.string.dev_signout).setMessage(R.string.dev_signout_warn)
                .setPositiveButton(R.string.lock_erase, (d,w) -> { Store.reset(); Net.kick();
                    startActivity(new Intent(this, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)); })
                .setNegativeButton(R.string.cancel, null).show());
        card.addView(move); card.addView(imp); card.addView(out);
    }

    // Read an import file and ask for the transfer password.
    public void impPicked(Uri uri) {
        // A null URI means the picker was cancelled, so nothing happens.
        if (uri == null) return;
        final byte[] data;
        try (java.io.InputStream is = getContentResolver().openInputStream(uri)) {
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[8192]; int n;
            // Copies in 8192-byte chunks until read returns a non-positive count. Once more than
            // 60,000,000 bytes are buffered it throws, and that case and every read error end in
            // the same ✗ toast, with no dialog shown.
            while ((n = is.read(b)) > 0) { bos.write(b, 0, n); if (bos.size() > 60_000_000) throw new Exception("big"); }
            data = bos.toByteArray();
        } catch (Exception e) { Toast.makeText(this, "✗", Toast.LENGTH_SHORT).show(); return; }
        LinearLayout box = dlgBox();
        box.addView(UI.tv(this, getString(R.string.dev_import_warn), 14, 0xFF9A9A9A, false));
        EditText pw = pwField(getString(R.string.dev_pw)); box.addView(pw);
        // The file is read before the password is asked for, so the dialog holds the bytes in
        // data; after a wrong password the user must pick the file again to retry.
        new AlertDialog.Builder(this).setTitle(R.string.dev_import).setView(box)
                .setPositiveButton(R.string.yes, (d, w) -> {
                    String p = pw.getText().toString();
                    Toast.makeText(this, "…", Toast.LENGTH_SHORT).show();
                    new Thread(() -> runImport(data, p)).start(); })
                .setNegativeButton(R.string.cancel, null).show();
    }

    void runImport(byte[] data, String p) {
        // Import runs off the UI thread. A SecurityException is treated as a wrong
        // password and any other exception as a bad file; that catch has to stay
        // first because SecurityException is a subclass of Exception.
        try { Transfer.imp(data, p); runOnUiThread(this::finishImport); }
        catch (SecurityException wrongPw) { runOnUiThread(this::toastWrongPassword); }
        catch (Exception ex) { runOnUiThread(this::toastBadFile); }
    }

    void finishImport() {
        // After a successful import the network is kicked and the login announced, then
        // MainActivity replaces the whole task.
        Net.kick(); DevSec.announceLogin();
        Toast.makeText(this, "✓", Toast.LENGTH_SHORT).show();
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
    void toastWrongPassword() { Toast.makeText(this, R.string.dev_pw_wrong, Toast.LENGTH_LONG).show(); }
    void toastBadFile() { Toast.makeText(this, R.string.dev_bad_file, Toast.LENGTH_LONG).show(); }

    // Password dialog → export the account → hand it to the system file picker
    // to save.
    public void exportDialog() {
        LinearLayout box = dlgBox();
        box.addView(UI.tv(this, getString(R.string.dev_pw_info), 14, 0xFF9A9A9A, false));
        EditText p1 = pwField(getString(R.string.dev_pw));
        EditText p2 = pwField(getString(R.string.dev_pw2));
        box.addView(p1); box.addView(p2);
        // The positive button gets a null listener here and its real handler after show(), because
        // a builder listener would dismiss the dialog even when the checks below fail.
        AlertDialog dlg = new AlertDialog.Builder(this).setTitle(R.string.dev_move).setView(box)
                .setPositiveButton(R.string.yes, null).setNegativeButton(R.string.cancel, null).create();
        dlg.show();
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            String a = p1.getText().toString();
            // The minimum length is 8 characters, counted without trimming: abcd1234 passes and
            // abc1234 is rejected. Both fields must then match exactly.
            if (a.length() < Transfer.MIN_PW) { Toast.makeText(this, R.string.dev_pw_short, Toast.LENGTH_SHORT).show(); return; }
            if (!a.equals(p2.getText().toString())) { Toast.makeText(this, R.string.lock_mismatch, Toast.LENGTH_SHORT).show(); return; }
            dlg.dismiss();
            Toast.makeText(this, "…", Toast.LENGTH_SHORT).show();
            // Transfer.export runs on a worker thread; the resulting bytes go back to the UI
            // thread for the save picker, and any exception becomes the ✗ toast.
            new Thread(() -> runExport(a)).start();
        });
    }

    void runExport(String a) { try {
        byte[] file = Transfer.export(a);
        runOnUiThread(() -> startExportSave(file)); }
        catch (Exception e) { runOnUiThread(this::toastFail); } }

    /**
     * Holds the export bytes while the document picker is open; REQ_EXPORT marks that request in
     * onActivityResult.
     */
    byte[] pendingExport; static final int REQ_EXPORT = 41;
    void startExportSave(byte[] file) {
        pendingExport = file;
        // Asks the system to create a new document with a suggested file name; the result comes
        // back to onActivityResult with request code 41.
        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/octet-stream")
                .putExtra(Intent.EXTRA_TITLE, "lockq-account.lqx"), REQ_EXPORT);
    }
    void toastFail() { Toast.makeText(this, "✗", Toast.LENGTH_SHORT).show(); }

    // Writes the pending export into the document the user picked.
    @Override
    public void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Results for other request codes are ignored.
        if (req != REQ_EXPORT) return;
        byte[] file = pendingExport;
        // The pending bytes are cleared before the result is checked, so a cancelled picker also
        // drops them and a later result cannot write old data. If the activity was recreated while
        // the picker was open, the field starts null and nothing is written.
        pendingExport = null;
        if (res == RESULT_OK && data != null && data.getData() != null && file != null) {
            try {
                // The whole export is written in one call; a failure to open or write the document
                // shows ✗ instead of the saved dialog.
                try (OutputStream os = getContentResolver().openOutputStream(data.getData())) { os.write(file); }
                new AlertDialog.Builder(this).setTitle("✓").setMessage(R.string.dev_saved)
                        .setPositiveButton(R.string.yes, null).show();
            } catch (Exception e) { Toast.makeText(this, "✗", Toast.LENGTH_SHORT).show(); }
        }
    }


    public LinearLayout dlgBox() {
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
        int p = UI.dp(this,20); c.setPadding(p,p,p,p); return c;
    }
    public EditText pwField(String hint) {
        // An IncogEdit with single-line hidden-text input, used for transfer passwords.
        EditText e = new IncogEdit(this); e.setHint(hint); e.setSingleLine(true);
        e.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD); return e;
    }

    // Developer wizard: make + store the official key once, copy the values, then
    // update the app.
    public void dev(LinearLayout c) {
        // The stored public key decides the layout: when it is empty the generate button is shown,
        // otherwise the key and the copy buttons.
        final String sp = Store.s("osp", "");
        c.addView(UI.tv(this,
                (Official.enabled() ? "Official channel: ON" : "Official channel: OFF (no key yet)") + "\n"
                + (Official.isOwner() ? "Owner mode: ON – open the Nortix Talk chat and post."
                                      : "Owner mode: OFF") + "\n"
                + "Official.SP is set: every install shows the channel.", 16, 0xFFFFFFFF, false));
        if (sp.isEmpty()) {
            Button gen = UI.btn(this, "Generate official key", true);
            gen.setOnClickListener(v -> {
                try {
                    // Both halves are stored base64-encoded under osk and osp, then build redraws
                    // the page so the key appears; any exception is swallowed and the page stays
                    // as it was.
                    java.security.KeyPair kp = Crypto.genEc();
                    Store.ps("osk", Crypto.b64(Crypto.rawPriv(kp.getPrivate())));
                    Store.ps("osp", Crypto.b64(Crypto.rawPub(kp.getPublic())));
                    build();
                } catch (Exception e) {}
            });
            c.addView(gen);
        } else {
            TextView pub = UI.tv(this, "Public key:\n" + sp, 13, 0xFF9A9A9A, false);
            pub.setTextIsSelectable(true); pub.setPadding(0, UI.dp(this,12), 0, 0);
            c.addView(pub);
            Button cps = UI.btn(this, "Copy public key (Official.SP)", true);
            cps.setOnClickListener(v -> copy(sp));
            c.addView(cps);
            Button cop = UI.btn(this, "Copy backup (SECRET!)", false);
            // The backup text is osk, a colon, then osp, which is exactly the private:public form
            // importKey parses.
            cop.setOnClickListener(v -> copy(Store.s("osk", "") + ":" + sp));
            c.addView(cop);
        }
        Button imp = UI.btn(this, "Import backup", false);
        imp.setOnClickListener(v -> importKey());
        c.addView(imp);
        TextView steps = UI.tv(this,
                "1. Generate the key.\n"
                + "2. Copy the public key and paste it into Official.java (SP).\n"
                + "3. Rebuild and update the app (same signature, data is kept).\n"
                + "4. Keep the backup safe: it is the only way to post from another phone.",
                14, 0xFF9A9A9A, false);
        steps.setPadding(0, UI.dp(this,14), 0, 0);
        c.addView(steps);
    }

    public void importKey() {
        EditText e = new IncogEdit(this); e.setHint("private:public");
        new AlertDialog.Builder(this).setTitle("Import backup").setView(e)
                .setPositiveButton(R.string.yes, (d, w) -> {
                    try {
                        // Base64 output never contains a colon, so a valid backup splits into
                        // exactly two parts; any other count throws and ends in the ✗ toast.
                        String[] parts = e.getText().toString().trim().split(":");
                        if (parts.length != 2) throw new Exception();
                        PrivateKey[] pk = { Crypto.privFrom(Crypto.unb64(parts[0])) };
                        java.security.PublicKey pb = Crypto.pubFrom(Crypto.unb64(parts[1]));
                        // Signs 16 random bytes with the private key and verifies them with the
                        // public key, so a pair that does not belong together is rejected before
                        // anything is stored.
                        byte[] ping = Crypto.rnd(16);
                        if (!Crypto.verify(pb, ping, Crypto.sign(pk[0], ping))) throw new Exception();
                        // The keys are stored only after the check passes, then the page rebuilds
                        // to show the imported public key.
                        Store.ps("osk", parts[0]); Store.ps("osp", parts[1]); build();
                    } catch (Exception ex) { Toast.makeText(this, "✗", Toast.LENGTH_SHORT).show(); }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    public TextView secTitle(String title) {
        TextView t = UI.tv(this, title, 16, UI.ACC, true);
        t.setPadding(UI.dp(this,4), UI.dp(this,22), 0, UI.dp(this,6));
        return t;
    }

    /**
     * Builds a row with a 46 dp round icon on the left and a title above a coloured subtitle; the
     * text column has weight 1, so it fills the remaining width.
     */
    public LinearLayout sessionRow(String icon, String title, String sub, int subColor) {
        LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL); r.setPadding(0, UI.dp(this,12), 0, UI.dp(this,12));
        TextView av = UI.tv(this, icon, 22, 0xFFFFFFFF, false); av.setGravity(Gravity.CENTER);
        GradientDrawable ad = new GradientDrawable(); ad.setShape(GradientDrawable.OVAL);
        ad.setColor(0xFF2A2A2A); av.setBackground(ad);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(
                UI.dp(this,46), UI.dp(this,46));
        alp.rightMargin = UI.dp(this,14); r.addView(av, alp);
        LinearLayout main = new LinearLayout(this); main.setOrientation(LinearLayout.VERTICAL);
        main.addView(UI.tv(this, title, 18, 0xFFFFFFFF, true));
        main.addView(UI.tv(this, sub, 14, subColor, false));
        r.addView(main, new LinearLayout.LayoutParams(0, -2, 1));
        return r;
    }

    public void sessions() {
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        // This device
        col.addView(secTitle(getString(R.string.ds_this_dev)));
        LinearLayout me = UI.card(this);
        me.addView(sessionRow("📱", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL,
                "● " + getString(R.string.ds_online), UI.ACC));
        col.addView(me);
        // A ds_me value of new adds a waiting note below this device's card.
        if ("new".equals(Store.s("ds_me","")))
            { LinearLayout wm = UI.card(this); wm.addView(desc("⏳  "+getString(R.string.ds_wait))); col.addView(wm); }

        // Each entry of DevSec.list() is keyed by session id. Its s field sorts it into a group, p
        // into pend and ok into active, and any other value or any entry that is not an object is
        // skipped. The n field is shown as the row title, and t is passed to Date as milliseconds.
        org.json.JSONObject ses = DevSec.list();
        java.util.Iterator<String> it = ses.keys();
        java.util.ArrayList<String> pend = new java.util.ArrayList<>();
        java.util.ArrayList<String> active = new java.util.ArrayList<>();
        while (it.hasNext()) { String id = it.next();
            org.json.JSONObject s = ses.optJSONObject(id); if (s == null) continue;
            String st = s.optString("s");
            if (st.equals("p")) pend.add(id); else if (st.equals("ok")) active.add(id); }
        // Newest logins first.
        java.util.Comparator<String> byTimeDesc = (a,b) -> Long.compare(
                ses.optJSONObject(b).optLong("t"), ses.optJSONObject(a).optLong("t"));
        // The sort is descending by t, so entries with t 300 and 100 come out 300 first.
        // optJSONObject cannot return null here because only ids with an object were kept.
        Collections.sort(pend, byTimeDesc);
        Collections.sort(active, byTimeDesc);
        // Sign out everywhere.
        if (!pend.isEmpty() || !active.isEmpty()) {
            // The end-all button appears only when at least one pending or active session exists;
            // confirming calls DevSec.endAll and rebuilds.
            Button out = UI.btn(this, "⛔  " + getString(R.string.ds_end_all), false);
            out.setTextColor(0xFFFF6B6B); out.setBackground(UI.ring(this, 0xFFFF6B6B, 30, 2));
            out.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle(R.string.ds_end_all)
                    .setMessage(R.string.ds_end_all_q)
                    .setPositiveButton(R.string.ds_end, (d, w) -> { DevSec.endAll(); build(); })
                    .setNegativeButton(R.string.cancel, null).show());
            LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(-1, -2);
            olp.topMargin = UI.dp(this,12); col.addView(out, olp);
            col.addView(desc(getString(R.string.ds_end_all_d)));
        }
        // Pending login requests
        if (!pend.isEmpty()) {
            col.addView(secTitle(getString(R.string.ds_new_logins)));
            LinearLayout pc = UI.card(this);
            // Separators go only between rows, never above the first. Each pending entry gets
            // approve and deny buttons that call DevSec.decide with true or false and then rebuild
            // the page.
            for (int i = 0; i < pend.size(); i++) { final String id = pend.get(i);
                org.json.JSONObject s = ses.optJSONObject(id);
                if (i > 0) { View sep = new View(this); sep.setBackgroundColor(0xFF2C2C2C); pc.addView(sep, new LinearLayout.LayoutParams(-1, UI.dp(this,1))); }
                pc.addView(sessionRow("⚠️", s.optString("n"),
                        "⏳ " + getString(R.string.ds_st_p) + " · " + df.format(new Date(s.optLong("t"))), 0xFFFFB74D));
                Button ok = UI.btn(this, getString(R.string.ds_ok), true);
                ok.setOnClickListener(v -> { DevSec.decide(id, true); build(); });
                pc.addView(ok);
                Button no = UI.btn(this, getString(R.string.ds_no), false);
                no.setTextColor(0xFFFF6B6B); no.setBackground(UI.ring(this, 0xFFFF6B6B, 30, 2));
                no.setOnClickListener(v -> { DevSec.decide(id, false); build(); });
                pc.addView(no); }
            col.addView(pc);
        }
        // Active client sessions
        col.addView(secTitle(getString(R.string.ds_sessions)));
        LinearLayout oc = UI.card(this);
        // With no active sessions, the card holds only the none text and the tap hint below is
        // left out.
        if (active.isEmpty()) oc.addView(desc(getString(R.string.ds_none)));
        for (int i = 0; i < active.size(); i++) { final String id = active.get(i);
            org.json.JSONObject s = ses.optJSONObject(id);
            if (i > 0) { View sep = new View(this); sep.setBackgroundColor(0xFF2C2C2C); oc.addView(sep, new LinearLayout.LayoutParams(-1, UI.dp(this,1))); }
            String nm = s.optString("n");
            LinearLayout row = sessionRow("📱", nm,
                    getString(R.string.ds_login) + " " + df.format(new Date(s.optLong("t"))), 0xFF9A9A9A);
            // The row captures its JSON object, the formatter and the id, so the detail dialog can
            // show them without reading the list again.
            row.setOnClickListener(v -> sessionDetail(s, df, id));
            oc.addView(row); }
        col.addView(oc);
        if (!active.isEmpty()) col.addView(desc(getString(R.string.ds_tap_hint)));
        col.addView(desc(getString(R.string.ds_limit)));
    }

    /**
     * Ending one active session uses the same DevSec.decide(id, false) call as denying a pending
     * one, then rebuilds the list.
     */
    void sessionDetail(org.json.JSONObject s, DateFormat df, String id) {
        new AlertDialog.Builder(this).setTitle(s.optString("n"))
                .setMessage(getString(R.string.ds_login) + " "
                        + df.format(new Date(s.optLong("t"))) + "\n\n" + getString(R.string.ds_end_one_q))
                .setPositiveButton(R.string.ds_end, (d, w) -> { DevSec.decide(id, false); build(); })
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Switch factory; callers attach listeners after creation, so setChecked here never triggers a
     * store write.
     */
    public SwitchCompat sw(String text, boolean checked) {
        SwitchCompat sw = new SwitchCompat(this);
        sw.setText(text); sw.setTextSize(18); sw.setTextColor(0xFFFFFFFF);
        sw.setChecked(checked);
        sw.setPadding(0, UI.dp(this,14), 0, UI.dp(this,14));
        return sw;
    }

    /**
     * Grey 17 sp explanatory text, used under most settings.
     */
    public TextView desc(String t) {
        TextView v = UI.tv(this, t, 17, 0xFF9A9A9A, false);
        v.setPadding(UI.dp(this,4), UI.dp(this,8), UI.dp(this,4), UI.dp(this,4));
        return v;
    }

    /**
     * A single-line white IncogEdit prefilled with the given text.
     */
    public EditText field(String s) {
        IncogEdit e = new IncogEdit(this);
        e.setText(s); e.setSingleLine(true); e.setTextColor(0xFFFFFFFF);
        return e;
    }

    /**
     * Puts plain text on the clipboard and confirms with a ✓ toast; used for the public key and
     * the secret backup alike.
     */
    public void copy(String s) {
        ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("Nortix Talk", s));
        Toast.makeText(this, "✓", Toast.LENGTH_SHORT).show();
    }

    /**
     * Each call stacks a new instance of this activity for the given page; back returns here, and
     * onResume rebuilds this page.
     */
    public void page(String p) {
        startActivity(new Intent(this, PageActivity.class).putExtra("p", p));
    }

    public void modeRow(LinearLayout card, String title, String mode, String desc, String a, String b, boolean sep, Pick p) {
        if (sep) { View v = new View(this); v.setBackgroundColor(0xFF2C2C2C);
            card.addView(v, new LinearLayout.LayoutParams(-1, UI.dp(this,1))); }
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, UI.dp(this,14), 0, UI.dp(this,14));
        row.addView(UI.tv(this, title, 18, 0xFFFFFFFF, false));
        row.addView(UI.tv(this, modeLabel(mode), 15, UI.ACC, false));
        // Picks the description for the current mode: all shows desc, nobody shows b, and anything
        // else shows a.
        TextView d = UI.tv(this, mode.equals("all") ? desc : mode.equals("nobody") ? b : a, 13, 0xFF9A9A9A, false);
        d.setPadding(0, UI.dp(this,4), 0, 0); row.addView(d);
        row.setOnClickListener(v -> {
            String[] items = { modeLabel("all"), modeLabel("contacts"), modeLabel("nobody") };
            // Contacts (index 1) is preselected unless the current mode matches an entry; for
            // example nobody gives 2.
            int sel = 1;
            for (int i = 0; i < MODES.length; i++) if (MODES[i].equals(mode)) sel = i;
            // Choosing an item dismisses the dialog and hands MODES[w] to the Pick callback;
            // cancel leaves the mode unchanged.
            new AlertDialog.Builder(this).setTitle(title)
                    .setSingleChoiceItems(items, sel, (dlg, w) -> { dlg.dismiss(); p.on(MODES[w]); })
                    .setNegativeButton(R.string.cancel, null).show();
        });
        card.addView(row);
    }

    public String modeLabel(String m) {
        // Any value other than all or nobody gets the contacts label.
        return getString(m.equals("all") ? R.string.m_all : m.equals("nobody") ? R.string.m_nobody : R.string.m_contacts);
    }

    void setFindMode(String m) {
        // Nothing happens when the mode is unchanged, so picking the current item does not publish
        // again.
        String old = Store.findMode(); if (old.equals(m)) return;
        Store.ps("find", m);
        // Switching to all calls Net.publishMe(false); leaving all calls Net.publishMe(true) and
        // zeroes pplast. Example: all to contacts takes the second branch, while contacts to
        // nobody only stores the value and rebuilds.
        if (m.equals("all")) Net.publishMe(false);
        else if (old.equals("all")) { Net.publishMe(true); Store.p.edit().putLong("pplast", 0).apply(); }
        build(); }
    /**
     * Unlike setFindMode there is no equality check; the value is stored and the page rebuilt
     * every time.
     */
    void setCallMode(String m) { Store.ps("callm", m); build(); }

    public String autoLabel() {
        int sec = Lock.autoSec();
        // Looks up the stored seconds in Lock.AUTO and uses the label at the same index, from
        // lock_a0 to lock_a4; a value not found there is shown raw, so 45 gives the auto label
        // followed by 45 s.
        for (int i = 0; i < Lock.AUTO.length; i++)
            if (Lock.AUTO[i] == sec) return getString(R.string.lock_auto) + ": " +
                    getString(new int[]{R.string.lock_a0,R.string.lock_a1,R.string.lock_a2,R.string.lock_a3,R.string.lock_a4}[i]);
        return getString(R.string.lock_auto) + ": " + sec + " s";
    }

    public void pinMenu() {
        // Without a PIN the row goes straight to setting one; with a PIN the menu offers change,
        // auto-lock and turn off, in that order.
        if (!Lock.enabled()) { setPinDialog(false); return; }
        String[] o = { getString(R.string.lock_change), autoLabel(), getString(R.string.lock_turn_off) };
        new AlertDialog.Builder(this).setTitle(R.string.lock_title)
                .setItems(o, (d, w) -> {
                    // Changing and turning off both need the current PIN first through askPin; the
                    // auto-lock choice does not.
                    if (w == 0) askPin(() -> setPinDialog(true));
                    else if (w == 1) autoDialog();
                    else askPin(() -> { Lock.clear(); Toast.makeText(this,"✓",Toast.LENGTH_SHORT).show(); build(); });
                }).show();
    }

    public EditText pinField(String hint) {
        EditText e = new IncogEdit(this); e.setHint(hint); e.setSingleLine(true);
        e.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // Numeric hidden input, limited to 12 characters by the length filter.
        e.setFilters(new android.text.InputFilter[]{ new android.text.InputFilter.LengthFilter(Lock.MAX) });
        return e;
    }

    public void askPin(Runnable onOk) {
        EditText e = pinField(getString(R.string.lock_current));
        LinearLayout box = dlgBox(); box.addView(e);
        new AlertDialog.Builder(this).setTitle(R.string.lock_current).setView(box)
                .setPositiveButton(R.string.yes, (d, w) -> {
                    // Input is trimmed before Lock.check. onOk runs only on a match; otherwise a
                    // wrong-PIN toast shows, and the dialog has already closed.
                    if (Lock.check(e.getText().toString().trim())) onOk.run();
                    else Toast.makeText(this, R.string.lock_wrong, Toast.LENGTH_SHORT).show();
                }).setNegativeButton(R.string.cancel, null).show();
    }

    public void setPinDialog(boolean replacing) {
        EditText p1 = pinField(getString(R.string.lock_new));
        EditText p2 = pinField(getString(R.string.lock_repeat));
        LinearLayout box = dlgBox(); box.addView(p1); box.addView(p2);
        TextView warn = UI.tv(this, getString(R.string.lock_warn), 14, 0xFF9A9A9A, false);
        warn.setPadding(0, UI.dp(this,12), 0, 0); box.addView(warn);
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(replacing ? R.string.lock_change : R.string.lock_title).setView(box)
                .setPositiveButton(R.string.yes, null).setNegativeButton(R.string.cancel, null).create();
        dlg.show();
        // As in exportDialog, the handler is installed after show(), so a failed check keeps the
        // dialog open. Both entries are trimmed, Lock.validFormat must accept the first and they
        // must match; if Lock.set throws, ✗ shows and the dialog stays.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            String a = p1.getText().toString().trim(), b = p2.getText().toString().trim();
            if (!Lock.validFormat(a)) { Toast.makeText(this, R.string.lock_short, Toast.LENGTH_SHORT).show(); return; }
            if (!a.equals(b)) { Toast.makeText(this, R.string.lock_mismatch, Toast.LENGTH_SHORT).show(); return; }
            try { Lock.set(a); } catch (Exception e) { Toast.makeText(this, "✗", Toast.LENGTH_SHORT).show(); return; }
            // Block screenshots and Recents previews of this window once a PIN is set.
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
            // Rebuilding after dismiss refreshes the privacy page's lock summary to the on state.
            dlg.dismiss(); Toast.makeText(this, "✓", Toast.LENGTH_SHORT).show(); build();
        });
    }

    public void autoDialog() {
        int[] labels = {R.string.lock_a0,R.string.lock_a1,R.string.lock_a2,R.string.lock_a3,R.string.lock_a4};
        String[] items = new String[labels.length]; int sel = 1;
        for (int i = 0; i < labels.length; i++) { items[i] = getString(labels[i]);
            // labels and Lock.AUTO are read in parallel by index; the entry matching the current
            // seconds is preselected, otherwise index 1.
            if (Lock.AUTO[i] == Lock.autoSec()) sel = i; }
        // The chosen entry's seconds from Lock.AUTO are stored under pin_auto and the page rebuilt
        // so autoLabel shows the new value.
        new AlertDialog.Builder(this).setTitle(R.string.lock_auto)
                .setSingleChoiceItems(items, sel, (d, w) -> { Store.pi("pin_auto", Lock.AUTO[w]); d.dismiss(); build(); })
                .setNegativeButton(R.string.cancel, null).show();
    }

    // ── Partners (Bluetooth paired devices) ──────────────────
    public void partners() {
        BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
        java.util.ArrayList<BluetoothDevice> devs = new java.util.ArrayList<>();
        // With no adapter, or if getBondedDevices throws, the list stays empty, and an empty list
        // opens the system Bluetooth settings for pairing instead of the dialog.
        if (ad != null) try { devs.addAll(ad.getBondedDevices()); } catch (Exception e) {}
        if (devs.isEmpty()) { startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)); return; }
        // Works on a copy of the set stored under partners; its entries are device addresses.
        Set<String> sel = new HashSet<>(
                Store.p.getStringSet("partners", new HashSet<>()));
        String[] names = new String[devs.size()]; boolean[] chk = new boolean[devs.size()];
        for (int i = 0; i < devs.size(); i++) {
            // getName can throw or return null; either way ? is shown, followed by the address.
            String n = null; try { n = devs.get(i).getName(); } catch (Exception e) {}
            names[i] = (n == null ? "?" : n) + "  " + devs.get(i).getAddress();
            chk[i] = sel.contains(devs.get(i).getAddress());
        }
        // chk is updated as boxes are ticked and read only on OK, where the set of ticked
        // addresses replaces the stored one; cancel stores nothing.
        new AlertDialog.Builder(this).setTitle(R.string.mesh_partners)
                .setMultiChoiceItems(names, chk, (d,w,b) -> chk[w] = b)
                .setPositiveButton(R.string.yes, (d,w) -> {
                    Set<String> out = new HashSet<>();
                    for (int i = 0; i < chk.length; i++) if (chk[i]) out.add(devs.get(i).getAddress());
                    Store.p.edit().putStringSet("partners", out).apply();
                }).setNegativeButton(R.string.cancel, null).show();
    }

    // ── Accent colour ────────────────────────────────────────
    public void setAccent(int c) { Store.pi("acc", 0xFF000000 | c); UI.applyTheme();
        // Alpha is forced opaque before storing, so 0x00FF8800 is saved as 0xFFFF8800. The theme
        // and widgets are updated, then the activity is recreated so every view picks up the new
        // accent.
        ChatsWidget.updateAll(getApplicationContext()); recreate(); }

    // Slider-based colour picker used for buttons, bubbles and backgrounds.
    // key is a Store key; reset stores 0, meaning "no own colour".
    public void pickColor(String title, String key, int color, int def, Runnable before) {
        // Slider state lives in this array so each listener can rebuild the preview from all three
        // channels; the preview forces full alpha on the starting colour.
        int[] v = {Color.red(color), Color.green(color), Color.blue(color)};
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        int p = UI.dp(this,20); box.setPadding(p,p,p,p);
        TextView prev = UI.tv(this, "Aa  Nortix Talk", 28, color | 0xFF000000, true);
        prev.setGravity(Gravity.CENTER); box.addView(prev);
        String[] channels = {"R", "G", "B"};
        for (int i = 0; i < 3; i++) {
            box.addView(UI.tv(this, channels[i], 13, 0xFF9A9A9A, false));
            SeekBar sb = new SeekBar(this); sb.setMax(255); sb.setProgress(v[i]);
            final int k = i;
            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar b, int pr, boolean fromUser) {
                    v[k] = pr; prev.setTextColor(Color.rgb(v[0], v[1], v[2]));
                }
                @Override public void onStartTrackingTouch(SeekBar b) {}
                @Override public void onStopTrackingTouch(SeekBar b) {}
            });
            box.addView(sb);
        }
        new AlertDialog.Builder(this).setTitle(title).setView(box)
                .setPositiveButton(R.string.yes, (d, w) -> {
                    // before runs ahead of the store write, so it can set related keys first.
                    // Color.rgb always yields an opaque value and never 0, so a saved pick cannot
                    // be confused with the reset value.
                    if (before != null) before.run();
                    Store.pi(key, Color.rgb(v[0], v[1], v[2]));
                    applied(key);
                })
                .setNeutralButton(R.string.reset, (d, w) -> { Store.pi(key, 0); applied(key); })
                .setNegativeButton(R.string.cancel, null).show();
    }

    // Custom accent colour from three RGB sliders.
    public void accentDialog() {
        // Starts from the current accent; OK passes the slider colour to setAccent, which
        // recreates the activity.
        int[] v = {Color.red(UI.ACC), Color.green(UI.ACC), Color.blue(UI.ACC)};
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        int p = UI.dp(this,20); box.setPadding(p,p,p,p);
        TextView prev = UI.tv(this, "●  Nortix Talk", 30, UI.ACC, true);
        prev.setGravity(Gravity.CENTER); box.addView(prev);
        for (int i = 0; i < 3; i++) {
            SeekBar sb = new SeekBar(this); sb.setMax(255); sb.setProgress(v[i]);
            final int k = i;
            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar b, int pr, boolean fromUser) {
                    v[k] = pr; prev.setTextColor(Color.rgb(v[0], v[1], v[2]));
                }
                @Override public void onStartTrackingTouch(SeekBar b) {}
                @Override public void onStopTrackingTouch(SeekBar b) {}
            });
            box.addView(sb);
        }
        new AlertDialog.Builder(this).setTitle(R.string.app_color).setView(box)
                .setPositiveButton(R.string.yes, (d, w) -> setAccent(Color.rgb(v[0], v[1], v[2])))
                .setNegativeButton(R.string.cancel, null).show();
    }

    // Text colour stored under "tc"; 0 means the default white.
    public void colorDialog(TextView target) {
        int cur = Store.i("tc", 0);
        // 0 marks no custom colour and is shown as white. Picking pure black stores 0xFF000000,
        // which is not 0, so it stays distinct from reset.
        if (cur == 0) cur = 0xFFFFFFFF;
        int[] v = {Color.red(cur), Color.green(cur), Color.blue(cur)};
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        int p = UI.dp(this,20); box.setPadding(p,p,p,p);
        TextView prev = UI.tv(this, "Aa \uD83D\uDE0A mNm", 30, cur, true);
        prev.setGravity(Gravity.CENTER); box.addView(prev);
        for (int i = 0; i < 3; i++) {
            SeekBar sb = new SeekBar(this); sb.setMax(255); sb.setProgress(v[i]);
            final int k = i;
            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar b, int pr, boolean fromUser) {
                    v[k] = pr; prev.setTextColor(Color.rgb(v[0], v[1], v[2]));
                }
                @Override public void onStartTrackingTouch(SeekBar b) {}
                @Override public void onStopTrackingTouch(SeekBar b) {}
            });
            box.addView(sb);
        }
        new AlertDialog.Builder(this).setTitle(R.string.text_color).setView(box)
                .setPositiveButton(R.string.yes, (d, w) -> {
                    int c = Color.rgb(v[0], v[1], v[2]);
                    Store.pi("tc", c);
                    // The target view is recoloured directly; no rebuild or recreate happens here.
                    target.setTextColor(c);
                })
                .setNeutralButton(R.string.reset, (d, w) -> {
                    Store.pi("tc", 0);
                    target.setTextColor(0xFFFFFFFF);
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    // Each entry shows the app name in that title style.
    public void titleStyleDialog() {
        String[] items = { getString(R.string.ts_0), getString(R.string.ts_1), getString(R.string.ts_2),
                getString(R.string.ts_3), getString(R.string.ts_4), getString(R.string.ts_5),
                getString(R.string.ts_6), getString(R.string.ts_7) };
        String app = getString(R.string.app_name);
        int cur = Store.i("tstyle", 0);
        // The items array only sets how many rows there are and provides the checkable row views;
        // getView replaces each row's text with the app name drawn in style pos.
        ArrayAdapter<String> styles = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_single_choice, items) {
            @Override public View getView(int pos, View convert, ViewGroup parent) {
                TextView t = (TextView) super.getView(pos, convert, parent);
                t.setText(app);
                UI.titleStyle(t, pos);
                t.setTextSize(22);
                return t;
            }
        };
        new AlertDialog.Builder(this).setTitle(R.string.title_style)
                .setSingleChoiceItems(styles, cur, (d, w) -> {
                    // Stores the chosen index under tstyle, increments UI.rev and recreates the
                    // activity.
                    Store.pi("tstyle", w); UI.rev++; d.dismiss(); recreate(); })
                .setNegativeButton(R.string.cancel, null).show();
    }

    // Redraws the appearance preview; set while the appearance page is built.
    Runnable pvRefresh;

    // A round colour swatch with a grey ring, used in colour rows.
    View swatch(int color) {
        View s = new View(this); GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL); d.setColor(color);
        d.setStroke(UI.dp(this,1.5f), 0xFF777777); s.setBackground(d); return s;
    }

    public void colorRow(LinearLayout c, String label, String key, int def) {
        colorRow(c, label, key, def, null);
    }

    // Label plus swatch; tapping opens the picker. before runs just before the colour is saved.
    public void colorRow(LinearLayout c, String label, String key, int def, Runnable before) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, UI.dp(this,8), 0, UI.dp(this,8));
        row.addView(UI.tv(this, label, 16, 0xFFFFFFFF, false), new LinearLayout.LayoutParams(0, -2, 1));
        // The swatch shows the stored colour with alpha forced opaque; the tap handler reads the
        // colour again when clicked, so the picker starts from the latest value.
        row.addView(swatch(Look.col(key, def) | 0xFF000000),
                new LinearLayout.LayoutParams(UI.dp(this,30), UI.dp(this,30)));
        row.setOnClickListener(v -> pickColor(label, key, Look.col(key, def), def, before));
        c.addView(row);
    }

    // ── "Look" editor: same chat is shown as a live preview ──
    public void appearance(LinearLayout c) {
        int p = UI.dp(this,8);
        // Preview frame 190 dp tall; pvRefresh keeps a reference to it, so sliders and wallpaper
        // actions can redraw it without rebuilding the page.
        FrameLayout pv = new FrameLayout(this); pv.setClipChildren(true);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-1, UI.dp(this,190));
        plp.topMargin = p; plp.bottomMargin = p; c.addView(pv, plp);
        pvRefresh = () -> fillPreview(pv, p);
        pvRefresh.run();

        // ── App colour ───────────────────────────────────────
        TextView ct = UI.tv(this, getString(R.string.app_color), 16, 0xFFFFFFFF, true);
        ct.setPadding(0, UI.dp(this,10), 0, UI.dp(this,6));
        c.addView(ct);
        android.widget.HorizontalScrollView cs = new android.widget.HorizontalScrollView(this);
        cs.setHorizontalScrollBarEnabled(false); LinearLayout row = new LinearLayout(this);
        // Inside this loop col is the preset colour, not the page column field. The preset equal
        // to the current accent gets a 3 dp white ring, and tapping any preset calls setAccent,
        // which recreates.
        for (int col : UI.PRESETS) {
            View dot = new TextView(this); GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.OVAL); d.setColor(col);
            if (col == UI.ACC) d.setStroke(UI.dp(this,3), 0xFFFFFFFF);
            dot.setBackground(d); dot.setOnClickListener(v -> setAccent(col));
            LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
                    UI.dp(this,38), UI.dp(this,38));
            l.rightMargin = UI.dp(this,10); row.addView(dot, l);
        }
        cs.addView(row); c.addView(cs);
        Button cc = UI.btn(this, getString(R.string.custom_color), false);
        cc.setOnClickListener(v -> accentDialog());
        c.addView(cc);

        Button ts = UI.btn(this, getString(R.string.title_style), false);
        ts.setOnClickListener(v -> titleStyleDialog()); c.addView(ts);

        // ── Text ─────────────────────────────────────────────
        section(c, R.string.look_text_title);
        // Each slider writes its key live. The ranges are font size 5 to 35, bubble padding 40 to
        // 220 % and radius 0 to 30 dp.
        slider(c, getString(R.string.font_size), Look.FS_MIN, Look.FS_MAX,
                Look.fs(), "fs2");
        slider(c, getString(R.string.look_bubble_pad) + " %", Look.PAD_MIN, Look.PAD_MAX, Look.padPct(), "b_pad");
        slider(c, getString(R.string.look_radius) + " dp", Look.RAD_MIN, Look.RAD_MAX, Look.radius(), "b_rad");

        // ── Buttons ──────────────────────────────────────────
        section(c, R.string.look_buttons);
        slider(c, getString(R.string.look_btn_size) + " %", Look.BTN_MIN, Look.BTN_MAX, Look.btnPct(), "btn_sz");
        LinearLayout stepRow = new LinearLayout(this);
        Button less = UI.btn(this, "−  " + getString(R.string.look_btn_smaller), false);
        less.setLayoutParams(new LinearLayout.LayoutParams(0, UI.dp(this,52), 1));
        Button more = UI.btn(this, "+  " + getString(R.string.look_btn_bigger), true);
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(0, UI.dp(this,52), 1);
        mlp.leftMargin = UI.dp(this,10); more.setLayoutParams(mlp);
        less.setOnClickListener(v -> {
            // Steps of 10 clamped to 60..140: 135 plus 10 stores 140, and 65 minus 10 stores 60.
            // Recreating applies the new size to every button.
            Store.pi("btn_sz", Look.clamp(Look.btnPct() - 10, Look.BTN_MIN, Look.BTN_MAX));
            recreate();
        });
        more.setOnClickListener(v -> {
            Store.pi("btn_sz", Look.clamp(Look.btnPct() + 10, Look.BTN_MIN, Look.BTN_MAX));
            recreate();
        });
        stepRow.addView(less); stepRow.addView(more); c.addView(stepRow);
        colorRow(c, getString(R.string.look_btn_color), "c_btn", 0xFF333333);

        // ── Colours ──────────────────────────────────────────
        section(c, R.string.look_colors);
        // Outgoing bubbles default to the current accent, and the text colour defaults come from
        // Look.
        colorRow(c, getString(R.string.look_c_out), "c_out", UI.ACC);
        colorRow(c, getString(R.string.look_c_in), "c_in", 0xFF1E1E1E);
        colorRow(c, getString(R.string.look_t_out), "c_tout", Look.tOut());
        colorRow(c, getString(R.string.look_t_in), "c_tin", Look.tIn());
        colorRow(c, getString(R.string.look_c_bg), "c_bg", 0xFF000000);
        colorRow(c, getString(R.string.look_c_card), "c_card", 0xFF1C1C1C);
        colorRow(c, getString(R.string.look_c_bar), "c_bar", 0xE6000000);

        // ── Wallpaper ────────────────────────────────────────
        section(c, R.string.look_wall_title);
        android.widget.HorizontalScrollView ws = new android.widget.HorizontalScrollView(this);
        ws.setHorizontalScrollBarEnabled(false); LinearLayout wr = new LinearLayout(this);
        for (int i = 0; i < Look.WALLS.length; i++) {
            final int idx = i; int[] wc = Look.WALLS[i];
            View s = new View(this); GradientDrawable d = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR, new int[]{wc[0], wc[1]});
            d.setShape(GradientDrawable.OVAL); d.setStroke(UI.dp(this,1), 0xFF555555);
            s.setBackground(d); s.setOnClickListener(v -> {
                // Choosing a preset only redraws the preview; the rest of the page keeps its look
                // until it is recreated.
                Look.setWallPreset(idx);
                pvRefresh.run();
            });
            LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
                    UI.dp(this,44), UI.dp(this,44));
            l.rightMargin = UI.dp(this,10); wr.addView(s, l);
        }
        ws.addView(wr); c.addView(ws);
        // Picking either gradient colour switches to gradient mode and fills the other one if unset.
        colorRow(c, getString(R.string.look_wall_c1), "wc1", Look.col("wc1", UI.BG), PageActivity::beforeWallColor1);
        colorRow(c, getString(R.string.look_wall_c2), "wc2", Look.col("wc2", UI.BG), PageActivity::beforeWallColor2);
        Button wimg = UI.btn(this, getString(R.string.wallpaper), true);
        wimg.setOnClickListener(v -> pickWall.launch("image/*"));
        c.addView(wimg);
        // The stored dim is clamped to 0..85 for display, and the slider's own range keeps new
        // values inside it.
        slider(c, getString(R.string.look_wall_dim) + " %", 0, 85, Look.clamp(Store.i("wd",0),0,85), "wd");
        Button wreset = UI.btn(this, getString(R.string.reset) + " — " + getString(R.string.wallpaper), false);
        wreset.setOnClickListener(v -> {
            // Deletes the saved image and resets wm and wd to 0, then redraws the preview; no
            // recreate follows.
            new File(getFilesDir(), "wall.jpg").delete();
            Store.pi("wm", 0);
            Store.pi("wd", 0);
            pvRefresh.run();
            Toast.makeText(this, "✓", Toast.LENGTH_SHORT).show();
        });
        c.addView(wreset);

        Button rst = UI.btn(this, getString(R.string.look_reset_all), false);
        rst.setOnClickListener(v -> {
            // After Look.resetAll, setAccent with the first preset stores that accent and
            // recreates the activity.
            Look.resetAll(this);
            setAccent(UI.PRESETS[0]);
        }); c.addView(rst);
    }

    // Scales a picked image down to at most about 1400 px wide and stores it as the wallpaper.
    public void saveWall(Uri uri) {
        if (uri == null) return;
        try {
            // The first pass reads only the dimensions; the stream is opened a second time for
            // decoding because the first one has been consumed.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (java.io.InputStream in = getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(in, null, bounds); }
            int sample;
            // Doubles the sample size until width divided by it is at most 1400: 4000 px tries 1,
            // 2, then stops at 4 (1000 px). A width of 1400 or less, or a non-positive width from
            // a failed bounds read, keeps 1.
            for (sample = 1; bounds.outWidth / sample > 1400; sample *= 2) {}
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            Bitmap bm;
            try (java.io.InputStream in = getContentResolver().openInputStream(uri)) { bm = BitmapFactory.decodeStream(in, null, opts); }
            // An image that does not decode leaves the old wallpaper in place.
            if (bm == null) throw new java.io.IOException("not an image");
            // Re-encoded as JPEG at quality 85 into wall.jpg in the app files. Then wm is set to 1
            // and the preview is redrawn if the appearance page is built; any exception ends in
            // the ✗ toast.
            try (FileOutputStream fo = new FileOutputStream(new File(getFilesDir(), "wall.jpg"))) { bm.compress(Bitmap.CompressFormat.JPEG, 85, fo); }
            Store.pi("wm", 1);
            if (pvRefresh != null) pvRefresh.run();
            Toast.makeText(this, "✓", Toast.LENGTH_SHORT).show();
        } catch (Exception e) { Toast.makeText(this, "✗", Toast.LENGTH_SHORT).show(); }
    }

    public void section(LinearLayout c, int res) {
        TextView t = UI.tv(this, getString(res), 16, UI.ACC, true);
        t.setPadding(0, UI.dp(this, 22), 0, UI.dp(this, 4));
        c.addView(t);
    }

    // Sliders store the value and refresh the preview live.
    public void slider(LinearLayout c, String label, int min, int max, int value, String key) {
        TextView v = UI.tv(this, label + ": " + value, 15, 0xFFFFFFFF, false);
        v.setPadding(0, UI.dp(this,10), 0, 0); c.addView(v);
        // SeekBar counts from 0, so min is added back. For min 40 and max 220 the bar spans
        // 0..180; a value of 100 sets progress 60, and progress 60 reads back as 100.
        SeekBar sb = new SeekBar(this); sb.setMax(max - min); sb.setProgress(value - min);
        c.addView(sb);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar b, int p, boolean fromUser) {
                int out = p + min; v.setText(label + ": " + out);
                // Only user drags are stored; programmatic changes update the label alone.
                if (fromUser) { Store.pi(key, out); if (pvRefresh != null) pvRefresh.run(); }
            }
            @Override public void onStartTrackingTouch(SeekBar b) {}
            @Override public void onStopTrackingTouch(SeekBar b) {}
        });
    }

    /**
     * Applies the theme and refreshes widgets first, so both the recreated activity and the
     * widgets use the stored colour.
     */
    public void applied(String key) {
        UI.applyTheme(); ChatsWidget.updateAll(getApplicationContext());
        // Other keys refresh the preview first; without a preview nothing is recreated.
        if (!key.equals("c_bg") && !key.equals("c_card") && !key.equals("c_in")) {
            if (pvRefresh == null) return;
            pvRefresh.run();
        }
        recreate();
    }

    // ── Preview: two chat bubbles on the current wallpaper ────
    void fillPreview(FrameLayout pv, int p) {
        // Clears and redraws from scratch on each call: the wallpaper view fills the frame, and
        // the bubble column is laid over it, anchored to the bottom.
        pv.removeAllViews();
        pv.addView(Look.wall(this), new FrameLayout.LayoutParams(-1, -1));
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.BOTTOM); col.setPadding(p,p,p,p);
        // fsSmall is 80 % of the font size, rounded and at least 8; the time text uses one less,
        // still at least 8. Example: fs 15 gives 12 and 11, and fs 5 gives 8 and 8.
        float fs = Look.fs(); int fsSmall = Math.max(8, Math.round(fs*0.8f));
        for (int i = 0; i < 2; i++) {
            // Index 0 is the incoming bubble at the start edge; index 1 is the outgoing one at the
            // end edge, with check marks after the time.
            boolean out = i == 1;
            LinearLayout h = new LinearLayout(this); h.setGravity(out ? Gravity.END : Gravity.START);
            h.setPadding(0, UI.dp(this,2), 0, UI.dp(this,2));
            LinearLayout bubble = new LinearLayout(this); bubble.setOrientation(LinearLayout.VERTICAL);
            bubble.setBackground(UI.rr(this, out ? Look.out() : Look.in(),
                    Look.radius()));
            bubble.setPadding(Look.padH(this), Look.padV(this), Look.padH(this), Look.padV(this));
            int tc = out ? Look.tOut() : Look.tIn();
            bubble.addView(UI.tv(this, getString(
                    out ? R.string.look_preview_out : R.string.look_preview_in), fs, tc, false));
            TextView t = UI.tv(this, "12:05" + (out ? "  ✓✓" : ""), Math.max(8, fsSmall-1), tc, false);
            t.setAlpha(0.7f); t.setGravity(Gravity.END); bubble.addView(t);
            LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(-2, -2);
            bl.setMargins(0, 0, 0, 0); h.addView(bubble, bl); col.addView(h);
        }
        pv.addView(col, new FrameLayout.LayoutParams(-1, -1));
    }

    // ── Help and FAQ (accordion) ──────────────────────────────
    public void faq(LinearLayout c) {
        // Questions and answers are matched by index, so both arrays must keep the same length and
        // order.
        final int[] QQ = { R.string.faq_q1,R.string.faq_q2,R.string.faq_q3,R.string.faq_q4,
                R.string.faq_q5,R.string.faq_q6,R.string.faq_q7,R.string.faq_q8 };
        final int[] AA = { R.string.faq_a1,R.string.faq_a2,R.string.faq_a3,R.string.faq_a4,
                R.string.faq_a5,R.string.faq_a6,R.string.faq_a7,R.string.faq_a8 };
        for (int i = 0; i < QQ.length; i++) {
            if (i > 0) { View sep = new View(this); sep.setBackgroundColor(0xFF2C2C2C);
                c.addView(sep, new LinearLayout.LayoutParams(-1, UI.dp(this,1))); }
            String q = getString(QQ[i]);
            TextView tq = UI.tv(this, "▸  " + q, 19, 0xFFFFFFFF, true);
            tq.setPadding(0, UI.dp(this,18), 0, UI.dp(this,18));
            TextView ta = UI.tv(this, getString(AA[i]), 17, 0xFF9A9A9A, false);
            ta.setPadding(UI.dp(this,4), 0, 0, UI.dp(this,18));
            ta.setVisibility(View.GONE);
            // Each question toggles only its own answer and swaps the arrow between ▸ for closed
            // and ▾ for open.
            tq.setOnClickListener(v -> {
                boolean open = ta.getVisibility() == View.VISIBLE;
                ta.setVisibility(open ? View.GONE : View.VISIBLE);
                tq.setText((open ? "▸  " : "▾  ") + q);
            });
            c.addView(tq); c.addView(ta);
        }
    }

    // ── STUN/TURN servers for world calls ─────────────────────
    void editWorldServers() {
        EditText e = new EditText(this); e.setText(Store.s("wice", ""));
        e.setHint("stun:host:3478\nturn:host:3478 user pass"); e.setMinLines(4);
        e.setGravity(Gravity.TOP);
        // The text is trimmed and stored under wice as entered, with no format check.
        new AlertDialog.Builder(this).setTitle(R.string.world_servers).setView(e)
                .setPositiveButton(R.string.yes, (d,w) ->
                        Store.ps("wice", e.getText().toString().trim()))
                .setNegativeButton(R.string.cancel, null).show();
    }

    void showServerQr() {
        String onion = null;
        // The last server that Net.isOnion accepts wins; with none, a toast shows the expected
        // address form and no code is shown.
        for (String s : Net.servers()) if (Net.isOnion(s)) onion = s;
        if (onion == null) { Toast.makeText(this, "http://….onion",
                Toast.LENGTH_SHORT).show(); return; }
        // The QR payload is the prefix lockqsrv; followed directly by that server string.
        Qr.show(this, getString(R.string.srv_share), "lockqsrv;" + onion);
    }

    // ── Routing info (Network check) ─────────────────────────
    public void updRoute() {
        // Guard for pages other than route, where routeTv was never created.
        if (routeTv == null) return;
        // Reads Net.connected, the Mesh connection count and the outbox length. The no-route hint
        // is appended only when offline with zero peers; online with 0 peers shows just the three
        // lines.
        boolean inet = Net.connected; int peers = Mesh.conns.size();
        String t = getString(R.string.internet) + ": " + getString(inet ? R.string.connected : R.string.offline) + "\n"
                 + getString(R.string.peers) + ": " + peers + "\n"
                 + getString(R.string.pending) + ": " + Store.outbox().length();
        if (!inet && peers == 0) t += "\n\n" + getString(R.string.no_route);
        routeTv.setText(t);
    }


    static void beforeWallColor1() {
        // Example: with wm 1 and wc2 unset, choosing the first colour sets wm to 2 and
        // copies wc1's value from before this pick into wc2; only then is the picked
        // colour saved.
        if (Store.i("wm", 0) != 2) Store.pi("wm", 2);
        if (Store.i("wc2", 0) == 0) Store.pi("wc2", Look.col("wc1", UI.BG));
    }

    static void beforeWallColor2() {
        if (Store.i("wm", 0) != 2) Store.pi("wm", 2);
        if (Store.i("wc1", 0) == 0) Store.pi("wc1", Look.col("wc2", UI.BG));
    }
}
