/*
 * Renders a string as a black-and-white QR code bitmap and shows it in a dialog. The dialog also
 * has buttons to copy the same string to the clipboard or share it as plain text. bmp does the
 * encoding, and show calls it at a fixed size of 700 pixels.
 */
package com.prirorio.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class Qr {
    /**
     * ZXing encodes the data at the requested s×s size. Each matrix cell becomes an opaque black
     * pixel if it is set and an opaque white pixel if not. For s = 700 that is 490,000 setPixel
     * calls.
     */
    public static Bitmap bmp(String d, int s) throws WriterException {
        BitMatrix m = new QRCodeWriter().encode(d, BarcodeFormat.QR_CODE, s, s);
        Bitmap b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < s; x++)
            for (int y = 0; y < s; y++) b.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        return b;
    }
    public static void show(Activity a, String title, String data) {
        try {
            LinearLayout l = new LinearLayout(a); l.setOrientation(LinearLayout.VERTICAL);
            int p = UI.dp(a, 16); l.setPadding(p, p, p, p);
            ImageView iv = new ImageView(a);
            iv.setImageBitmap(bmp(data, 700));
            // The white background and half padding put a light border around the code, which
            // gives it a quiet zone against a darker dialog theme.
            iv.setBackgroundColor(0xFFFFFFFF);
            iv.setPadding(p / 2, p / 2, p / 2, p / 2);
            l.addView(iv, new LinearLayout.LayoutParams(-1, UI.dp(a, 300)));
            View cp = UI.btn(a, a.getString(R.string.copy), false);
            View sh = UI.btn(a, a.getString(R.string.share), true);
            // The data is copied unchanged as plain text, so the clipboard holds exactly what was
            // encoded.
            cp.setOnClickListener(v -> ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("mNm", data)));
            sh.setOnClickListener(v -> a.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, data), null)));
            l.addView(cp); l.addView(sh);
            // Any exception thrown while building the view is caught below, including a
            // WriterException from bmp, and in that case no dialog appears.
            new AlertDialog.Builder(a).setTitle(title).setView(l).show();
        } catch (Exception ignored) {}
    }
}
