/*
 * Builds the settings screen in code inside a scroll view and rebuilds it on every resume. The
 * screen shows a profile card, an invite card, and cards of rows that open PageActivity by key or
 * the language dialog. Profile edits go to Store through saveProfile, and they are announced over
 * Net only when the name or bio actually changed. A picked photo is cropped and written to
 * avatar.png. Choosing a language stores its code and restarts the task from MainActivity.
 */
package com.prirorio.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;

public class SettingsActivity extends BaseAct {
    LinearLayout col;
    /**
     * Registered as a field initializer so that it exists before the activity starts, which the
     * result API requires; the picked Uri, or null on cancel, goes to saveAvatar.
     */
    ActivityResultLauncher<String> pickAv = registerForActivityResult(new ActivityResultContracts.GetContent(), this :: saveAvatar);

    @Override public void onCreate(Bundle b) { super.onCreate(b); Store.init(this);
 ScrollView s = new ScrollView(this); s.setBackgroundColor(UI.BG); col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
 int p = UI.dp(this, 16); col.setPadding(p, p, p, p); s.addView(col); setContentView(s); }
    /**
     * Rebuilding here means changes made in PageActivity, the profile dialog or elsewhere appear
     * when the user returns.
     */
    @Override public void onResume() { super.onResume(); build(); }
    public void build() {
        // build can run many times on one col, so clearing first keeps cards from being
        // duplicated.
        col.removeAllViews();
        col.addView(UI.header(this, getString(R.string.settings)));

        LinearLayout card = UI.card(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(UI.dp(this, 18), UI.dp(this, 18), UI.dp(this, 18), UI.dp(this, 18));
        View av = UI.avatar(this, Store.name(), 72, true, false);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(UI.dp(this, 72), UI.dp(this, 72)); alp.rightMargin = UI.dp(this, 18); card.addView(av, alp);
        LinearLayout prof = new LinearLayout(this); prof.setOrientation(LinearLayout.VERTICAL);
        prof.addView(UI.tv(this, Store.name(), 30, 0xFFFFFFFF, true));
        String b = Store.bio();
        // With an empty bio the card shows the profile label in the accent colour at size 18;
        // otherwise it shows the bio in grey at size 16.
        prof.addView(UI.tv(this, b.isEmpty() ? getString(R.string.profile) : b, b.isEmpty() ? 18 : 16, b.isEmpty() ? UI.ACC : 0xFF9A9A9A, false));
        card.addView(prof, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        card.setOnClickListener(v -> profile());
        col.addView(card);

        LinearLayout inv = UI.card(this);
        row(inv, getString(R.string.invite), false, () -> Qr.show(this, Store.name(), Store.myLink("mnm2")));
        col.addView(inv);

        LinearLayout s = UI.card(this);
        row(s, getString(R.string.connection), false, () -> page("connection"));
        row(s, getString(R.string.mesh), true, () -> page("mesh"));
        row(s, getString(R.string.route), true, () -> page("route"));
        row(s, getString(R.string.privacy), true, () -> page("privacy"));
        row(s, getString(R.string.notifications), true, () -> page("notifications"));
        row(s, getString(R.string.appearance), true, () -> page("appearance"));
        row(s, getString(R.string.language), true, this :: langDialog);
        row(s, getString(R.string.devices), true, () -> page("devices"));
        col.addView(s);
        LinearLayout h = UI.card(this);
        row(h, getString(R.string.help), false, () -> page("help"));
        row(h, getString(R.string.faq), true, () -> page("faq"));
        col.addView(h);
    }
    /**
     * PageActivity gets the section key under extra "p"; each key used here must be one
     * PageActivity recognizes.
     */
    public void page(String k) { startActivity(new Intent(this, PageActivity.class).putExtra("p", k)); }
    public void profile() {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
 box.setPadding(UI.dp(this, 20), UI.dp(this, 20), UI.dp(this, 20), UI.dp(this, 20));
        EditText name = new IncogEdit(this); name.setText(Store.name()); name.setSingleLine(true); name.setHint(R.string.name);
box.addView(name);
        EditText bio = new IncogEdit(this); bio.setText(Store.bio()); bio.setHint(R.string.bio_hint);
        bio.setMaxLines(3); bio.setFilters(new InputFilter[]{new InputFilter.LengthFilter(70)}); box.addView(bio);
        TextView hint = UI.tv(this, getString(R.string.bio_info, 70), 12, 0xFF9A9A9A, false);
        hint.setPadding(UI.dp(this, 4), UI.dp(this, 2), 0, UI.dp(this, 10)); box.addView(hint);
        box.addView(UI.tv(this, "ID: " + Store.id(), 13, 0xFF9A9A9A, false));
        View photo = UI.btn(this, getString(R.string.change_photo), false);
photo.setOnClickListener(v -> pickAv.launch("image/*")); box.addView(photo);
        new AlertDialog.Builder(this).setTitle(R.string.profile).setView(box)
                .setPositiveButton(R.string.save, (d, w) -> saveProfile(name, bio))
                .setNegativeButton(R.string.cancel, null).show();
    }
    /**
     * The name field is trimmed, and an empty result keeps the current name. The bio always goes
     * through cleanBio and is always saved, even when empty.
     */
    private void saveProfile(EditText name, EditText bio) {
String newName = name.getText().toString().trim();
        String oldName = Store.name(), oldBio = Store.bio();
        String newBio = Store.cleanBio(bio.getText().toString());
        if (!newName.isEmpty()) Store.setName(newName);
        Store.setBio(newBio);
        // The name is compared after setName, so a blank entry or an unchanged name triggers no
        // announcement unless the bio differs.
        if (!Store.name().equals(oldName) || !newBio.equals(oldBio)) {
            Net.announce();
            // The profile is published again only while the find mode is "all".
            if (Store.findMode().equals("all")) Net.publishMe(false);
        }
        build();
    }
    /**
     * A null uri means the picker was cancelled. Any decoding or writing failure is swallowed, and
     * the screen is not rebuilt.
     */
    public void saveAvatar(Uri uri) {
        if (uri == null) return;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options(); o.inSampleSize = 2;
            Bitmap bm;
            try (java.io.InputStream in = getContentResolver().openInputStream(uri)) { bm = BitmapFactory.decodeStream(in, null, o); }
            // center-crop to a square, then scale to 256x256
            int m = Math.min(bm.getWidth(), bm.getHeight());
            // Worked example: a 4000x3000 photo decodes at about 2000x1500 with inSampleSize 2.
            // Then m is 1500, the crop starts at x 250 and y 0, and the 1500x1500 square is scaled
            // to 256x256.
            bm = Bitmap.createScaledBitmap(Bitmap.createBitmap(bm, (bm.getWidth() - m) / 2, (bm.getHeight() - m) / 2, m, m), 256, 256, true);
            try (FileOutputStream fo = new FileOutputStream(new File(getFilesDir(), "avatar.png"))) { bm.compress(Bitmap.CompressFormat.PNG, 100, fo); }
            build();
        } catch (Exception ignored) {}
    }
    public void langDialog() {
        // v and l are parallel arrays, so the picked index indexes both and they must stay the
        // same length and order.
        final String[] v = {"", "en", "fr", "it", "zh", "de", "pl", "uk", "ar", "sv", "ru"};
        String[] l = {getString(R.string.system), "English", "Français", "Italiano", "中文", "Deutsch", "Polski", "Українська", "العربية", "Svenska", "Русский"};
        String cur = Store.s("lang", ""); int ci = 0;
        // The last match wins; a stored code not in v leaves ci at 0, the system entry.
        for (int i = 0; i < v.length; i++) if (v[i].equals(cur)) ci = i;
        new AlertDialog.Builder(this).setTitle(R.string.language).setSingleChoiceItems(l, ci, onLanguagePicked(v))
            .setNegativeButton(R.string.cancel, null).show();
    }
    private DialogInterface.OnClickListener onLanguagePicked(String[] v) {
        return (d, w) -> {
            // w is the clicked position, so it picks the code from v at that index.
            Store.ps("lang", v[w]); d.dismiss();
            // The task is restarted from MainActivity so the new language applies everywhere.
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        };
    }
    public void row(LinearLayout c, String t, boolean line, Runnable r) {
// Pass line true for every row but the first in a card, so a 1dp divider separates rows without
// one at the card's top; -1 is MATCH_PARENT width.
if (line) { View l = new View(this); l.setBackgroundColor(0xFF2C2C2C); c.addView(l, new LinearLayout.LayoutParams(-1, UI.dp(this, 1))); }
        TextView tv = UI.tv(this, t, 20, 0xFFFFFFFF, true); tv.setPadding(0, UI.dp(this, 20), 0, UI.dp(this, 20));
        tv.setOnClickListener(k -> r.run()); c.addView(tv);
    }
}
