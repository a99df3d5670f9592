/*
 * Loads the image named by the "in" extra, shows it in an EditorView with crop-aspect buttons and
 * text overlays, and saves the rendered result as a JPEG to the "out" path. onCreate builds the
 * whole screen and ends with pick(0), so the editor and the aspect buttons start in the same
 * state. Tapping an existing text item in the editor opens textActions, which leads to textDialog
 * or to removal. The dialogs share sourceBitmap, whose width scales every text size. done()
 * returns RESULT_OK with the path, or RESULT_CANCELED if rendering or writing throws.
 */
package com.prirorio.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/** Full-screen photo editor: crop (free, 1:1, 4:3, 16:9) and text overlays. */
public class PhotoEditActivity extends BaseAct {
    /**
     * Swatch colours offered for text, where the first entry is the default colour for new text.
     */
    static final int[] COLORS = {0xFFFFFFFF, 0xFF000000, 0xFFFFD93D, 0xFFFF5C5C,
            0xFF3DF0A6, 0xFF3BBDFA, 0xFFFF6FA5, 0xFFFF9F43};
    /**
     * Parallel to RN by index; index 0 pairs ratio 0f with the crop_free label, because RN[0] is
     * null and is never shown as text.
     */
    static final float[] RATIOS = {0f, 1f, 4f / 3f, 16f / 9f};
    static final String[] RN = {null, "1:1", "4:3", "16:9"};
    EditorView editor; Bitmap sourceBitmap; TextView[] aspectViews = new TextView[RN.length]; String outPath;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        outPath = getIntent().getStringExtra("out");
        sourceBitmap = load(getIntent().getStringExtra("in"));
        // Both extras are required, and load returns null for a missing path or an undecodable
        // file; finishing before any view is built means no other method runs with a null editor.
        if (sourceBitmap == null || outPath == null) { finish(); return; }
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); col.setBackgroundColor(UI.BG);
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(UI.dp(this, 12), UI.dp(this, 8), UI.dp(this, 12), UI.dp(this, 8));
        TextView x = UI.tv(this, "✕", 26, 0xFFFFFFFF, true); x.setPadding(UI.dp(this, 10), UI.dp(this, 6), UI.dp(this, 20), UI.dp(this, 6));
        x.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { setResult(RESULT_CANCELED); finish(); } });
        top.addView(x);
        View spacer = new View(this); top.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
        View done = UI.circle(this, "✔", true, 52);
        done.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { done(); } });
        top.addView(done);
        col.addView(top);
        editor = new EditorView(this); editor.setBitmap(sourceBitmap);
        // Taps on existing text items open the edit/delete menu instead of the add dialog.
        editor.textListener = item -> textActions(item);
        col.addView(editor, new LinearLayout.LayoutParams(-1, 0, 1));
        // bottom bar: crop aspect + add text
        LinearLayout bottom = new LinearLayout(this); bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setPadding(UI.dp(this, 12), UI.dp(this, 8), UI.dp(this, 12), UI.dp(this, 14));
        LinearLayout aspects = new LinearLayout(this); aspects.setGravity(Gravity.CENTER_VERTICAL);
        TextView lbl = UI.tv(this, "✂ " + getString(R.string.crop), 16, 0xFF9A9A9A, false);
        lbl.setPadding(0, 0, UI.dp(this, 10), 0); aspects.addView(lbl);
        // One button per RN entry, stored in aspectViews by index so pick can restyle all of them.
        for (int i = 0; i < RN.length; i++) {
            final int idx = i;
            TextView t = UI.tv(this, i == 0 ? getString(R.string.crop_free) : RN[i], 15, 0xFFFFFFFF, true);
            t.setGravity(Gravity.CENTER); t.setPadding(UI.dp(this, 12), UI.dp(this, 8), UI.dp(this, 12), UI.dp(this, 8));
            t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pick(idx); } });
            aspectViews[i] = t;
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2); p.rightMargin = UI.dp(this, 6);
            aspects.addView(t, p);
        }
        bottom.addView(aspects);
        TextView add = UI.tv(this, "Aa  " + getString(R.string.add_text), 18, UI.DARKTXT, true);
        add.setGravity(Gravity.CENTER); add.setBackground(UI.rr(this, UI.ACC, 28));
        add.setPadding(0, UI.dp(this, 14), 0, UI.dp(this, 14));
        add.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { textDialog(null); } });
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-1, -2); ap.topMargin = UI.dp(this, 10);
        bottom.addView(add, ap);
        col.addView(bottom);
        setContentView(col);
        pick(0);
    }

    @Override public boolean canRecreate() { return false; }

    /**
     * Sends RATIOS[i] to the editor and gives only button i the accent style; i must lie in
     * 0..RN.length-1.
     */
    public void pick(int i) {
        editor.setAspect(RATIOS[i]);
        for (int j = 0; j < RN.length; j++) {
            aspectViews[j].setBackground(j == i ? UI.rr(this, UI.ACCD, 16) : UI.ring(this, 0xFF444444, 16, 1));
            aspectViews[j].setTextColor(j == i ? UI.ACC : 0xFFFFFFFF);
        }
    }

    public void textActions(final EditorView.TextItem t) {
        String[] items = {getString(R.string.edit), getString(R.string.delete)};
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setItems(items, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
            // Item 0 is Edit; any other index deletes the item.
            if (w == 0) textDialog(t); else editor.remove(t);
        }});
        b.show();
    }

    /**
     * A null edit creates a new item on OK; otherwise the given item is changed in place.
     */
    public void textDialog(final EditorView.TextItem edit) {
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
        int p = UI.dp(this, 20); c.setPadding(p, p, p, p);
        final EditText input = new IncogEdit(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        if (edit != null) input.setText(edit.s);
        c.addView(input);
        // Held in a one-element array so the swatch listeners and the OK handler can share and
        // change it.
        final int[] chosen = {edit != null ? edit.color : COLORS[0]};
        LinearLayout colors = new LinearLayout(this); colors.setPadding(0, UI.dp(this, 12), 0, UI.dp(this, 4));
        final TextView[] sw = new TextView[COLORS.length];
        for (int i = 0; i < COLORS.length; i++) {
            final int col = COLORS[i];
            TextView t = new TextView(this); sw[i] = t;
            t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { chosen[0] = col; mark(sw, chosen[0]); } });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(UI.dp(this, 32), UI.dp(this, 32)); lp.rightMargin = UI.dp(this, 6);
            colors.addView(t, lp);
        }
        mark(sw, chosen[0]);
        c.addView(colors);
        TextView sl = UI.tv(this, getString(R.string.font_size), 14, 0xFF9A9A9A, false);
        c.addView(sl);
        // Progress 0..22 maps to a text size of 3..25 percent of the source bitmap width.
        final SeekBar size = new SeekBar(this); size.setMax(22);
        // This inverts the OK formula: for a 1000 px wide bitmap, a size of 80 px gives
        // 80/1000*100 - 3 = 5, the same as the default for new text.
        int initProg = edit != null ? Math.round(edit.size / sourceBitmap.getWidth() * 100f) - 3 : 5;
        size.setProgress(initProg);
        c.addView(size);
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.add_text); b.setView(c);
        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
            String txt = input.getText().toString().trim();
            // Empty or whitespace-only input closes the dialog without adding an item or changing
            // the edited one.
            if (txt.isEmpty()) return;
            float sizePx = (size.getProgress() + 3) * sourceBitmap.getWidth() / 100f;
            // The item is changed in place and the editor is not told otherwise, so invalidate is
            // needed to redraw it.
            if (edit != null) { edit.s = txt; edit.color = chosen[0]; edit.size = sizePx; editor.invalidate(); }
            else editor.addText(txt, chosen[0], sizePx);
        }});
        b.setNegativeButton(R.string.cancel, null);
        b.show();
    }

    /**
     * Rebuilds every swatch so that only the chosen colour gets the 3 dp accent ring and the rest
     * get 1 dp grey; a colour not in COLORS leaves none marked.
     */
    public void mark(TextView[] sw, int chosen) {
        for (int i = 0; i < sw.length; i++) {
            GradientDrawable d = new GradientDrawable(); d.setShape(GradientDrawable.OVAL); d.setColor(COLORS[i]);
            d.setStroke(UI.dp(this, COLORS[i] == chosen ? 3 : 1), COLORS[i] == chosen ? UI.ACC : 0xFF666666);
            sw[i].setBackground(d);
        }
    }

    public void done() {
        try {
            Bitmap out = editor.render();
            java.io.FileOutputStream fos = new java.io.FileOutputStream(outPath);
            // Written as JPEG at quality 90, whatever the input format was.
            out.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.close();
            setResult(RESULT_OK, new Intent().putExtra("out", outPath));
            finish();
        } catch (Exception e) { setResult(RESULT_CANCELED); finish(); }
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, the second uses a power-of-two
     * inSampleSize.
     */
    public Bitmap load(String path) {
        if (path == null) return null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true; BitmapFactory.decodeFile(path, o);
        int max = 2000, s = 1, m = Math.max(o.outWidth, o.outHeight);
        while (m / s > max) s *= 2;
        BitmapFactory.Options o2 = new BitmapFactory.Options(); o2.inSampleSize = s;
        return BitmapFactory.decodeFile(path, o2);
    }
}
