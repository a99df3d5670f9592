/*
 * Holds the app's shared look as static state and builds themed views and drawables from it.
 * applyTheme recomputes the accent, background, card and input colors from Store and Look and
 * increments rev when any of them changes. Factory methods such as btn, card, circle and the
 * avatar builders read those statics when they are called, so a view keeps the colors that were
 * current when it was built. Helpers also crop and downscale picked images, add entrance and press
 * animations, and draw a verified badge.
 */
package com.prirorio.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.ExifInterface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class UI {
    static int ACC = 0xFF3DF0A6;   // current accent
    static int ACCD = 0xFF1B6B47;  // accent dark
    static int BG = 0xFF000000;    // window background
    static final int PRESETS[] = {0xFF3DF0A6, 0xFF3BBDFA, 0xFFB388FF, 0xFFFF6FA5,
            0xFFFF5C5C, 0xFFFF9F43, 0xFFFFD93D, 0xFF2DD4BF};
    static final int GRAY = 0xFF9A9A9A, WHITE = 0xFFFFFFFF, DCARD = 0xFF1C1C1C,
            DBG = 0xFF000000, DIN = 0xFF1E1E1E;
    static int DARKTXT = 0xFF0A0F0C;  // text drawn on the accent color
    /**
     * CARD and IN start at the dark defaults, and applyTheme overwrites them from Look.
     */
    static int CARD = DCARD, IN = DIN;
    static int rev = 0;          // bumped when the accent or look colors change
    static final int TITLE_STYLES = 8;   // number of title styles handled by titleStyle
    /**
     * Indexed in parallel with PRESETS, so styleRes returns STYLES[i] for PRESETS[i]; both arrays
     * must keep the same length and order.
     */
    static final int STYLES[] = {R.style.Acc0, R.style.Acc1, R.style.Acc2, R.style.Acc3, R.style.Acc4,
            R.style.Acc5, R.style.Acc6, R.style.Acc7};

    /**
     * Uses squared RGB distance. The strict < means a tie keeps the lower index. With the default
     * ACC 0xFF3DF0A6, preset 0 gives distance 0, so Acc0 is returned.
     */
    public static int styleRes() {  // pick the preset style-theme closest to current ACC
        int best = 0;
        // Starting at Long.MAX_VALUE makes sure preset 0 is always taken first; the largest real
        // distance is 3·255² = 195075.
        long bd = Long.MAX_VALUE;
        for (int i = 0; i < PRESETS.length; i++) {
            int c = PRESETS[i];
            long dr = Color.red(c) - Color.red(ACC), dg = Color.green(c) - Color.green(ACC),
                    db2 = Color.blue(c) - Color.blue(ACC);
            long d = dr * dr + dg * dg + db2 * db2;
            if (d < bd) { bd = d; best = i; }
        }
        return STYLES[best];
    }

    /**
     * Values 1 to 7 pick a variant, and any other value, including 0, falls to the default bold
     * face; TITLE_STYLES counts cases 0 to 7.
     */
    public static void titleStyle(TextView tv, int style) {  // apply the chosen app-wide title appearance
        // Caps and spacing are reset first, so restyling a TextView that once had style 1 or 7
        // does not leave it in caps.
        tv.setAllCaps(false); tv.setLetterSpacing(0f);
        switch (style) {
            case 1: tv.setTypeface(Typeface.DEFAULT_BOLD); tv.setAllCaps(true); tv.setLetterSpacing(0.08f); break; // ALL CAPS
            case 2: tv.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL)); break; // Clean light
            case 3: tv.setTypeface(Typeface.create("sans-serif", Typeface.BOLD_ITALIC)); break; // Elegant bold italic
            case 4: tv.setTypeface(Typeface.create("serif", Typeface.BOLD)); break;            // Classic serif
            case 5: tv.setTypeface(Typeface.create("monospace", Typeface.BOLD)); break;         // Mono
            case 6: tv.setTypeface(Typeface.create("cursive", Typeface.BOLD)); break;           // Script
            case 7: tv.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL)); tv.setAllCaps(true); tv.setLetterSpacing(0.04f); break; // Heavy
            default: tv.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }
    /**
     * When Store.p is null, style 0 is used without reading Store.
     */
    public static void titleStyle(TextView tv) { titleStyle(tv, Store.p != null ? Store.i("tstyle", 0) : 0); }

    public static void applyTheme() {  // derive accent colors from the stored accent, background/card/input from Look
        // The old colors are kept so that rev only changes when this call actually changes
        // something; repeated calls with the same settings leave it alone.
        final int oAcc = ACC;
        int acc = Store.p == null ? PRESETS[0] : Store.i("acc", PRESETS[0]);
        // Example: pure blue 0xFF0000FF has lum 0.114, so it is mixed 45% toward white, giving
        // 0xFF7272FF with lum about 0.51.
        if (lum(acc) < 0.30) acc = mix(acc, 0xFFFFFFFF, 0.45f);  // brighten dark accents
        // Forces the color opaque when the stored value was used unmixed; mix already returns an
        // opaque color.
        ACC = acc | 0xFF000000;
        // The default accent 0xFF3DF0A6 has lum of about 0.70, so it gets the dark text; accents
        // at 0.5 or below get white text.
        DARKTXT = lum(ACC) > 0.5 ? 0xFF0A0F0C : 0xFFFFFFFF;  // text on accent
        final int oBg = BG, oCard = CARD, oIn = IN;
        BG = Look.col("c_bg", DBG);     // window background
        CARD = Look.col("c_card", DCARD);   // surface color (cards/sheets)
        IN = Look.col("c_in", DIN);
        ACCD = mix(ACC, BG, 0.55f);   // dark tone of accent, over the new background
        if (ACC != oAcc || oBg != BG || oCard != CARD || oIn != IN) rev++; // live refresh (accent + look)
    }

    /**
     * The weights sum to 1, so the result lies in 0 to 1. Alpha is ignored.
     */
    public static double lum(int c) { return (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255.0; }
    /**
     * Blends each channel linearly, where t=0 gives a and t=1 gives b. The int casts truncate, and
     * the alpha of both inputs is dropped, so the result is always opaque.
     */
    public static int mix(int a, int b, float t) {
        int r = (int) (Color.red(a) * (1 - t) + Color.red(b) * t);
        int g = (int) (Color.green(a) * (1 - t) + Color.green(b) * t);
        int bl = (int) (Color.blue(a) * (1 - t) + Color.blue(b) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    /**
     * radius is in dp and converted to px here.
     */
    public static GradientDrawable rr(Context c, int color, int radius) {
        GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(c, radius)); return g;
    }
    public static GradientDrawable ring(Context c, int stroke, int radius, int widthDp) {
        // The fill is transparent, so only the stroke shows; btn uses this as the outlined
        // background.
        GradientDrawable g = new GradientDrawable(); g.setColor(0x00000000);
        g.setStroke(dp(c, widthDp), stroke); g.setCornerRadius(dp(c, radius)); return g;
    }
    public static Drawable ripple(Context c, Drawable content, int radiusDp) {
        ColorStateList ripple = ColorStateList.valueOf(0x30FFFFFF);
        // The opaque rounded mask only gives the ripple its shape, keeping the translucent white
        // ripple inside the same rounded corners as the content.
        return new RippleDrawable(ripple, content, rr(c, 0xFFFFFFFF, radiusDp));
    }
    // bubble drawable whose tail corner is tightened when "sharp"; the others stay round
    public static GradientDrawable bubble(Context c, int color, int radius, boolean right, boolean sharp) {
        GradientDrawable g = new GradientDrawable(); g.setColor(color);
        // The tail radius is capped at 4dp. If radius is below 4dp, s equals r and sharp has no
        // visible effect.
        float r = dp(c, radius), s = sharp ? Math.min(r, dp(c, 4)) : r;
        // setCornerRadii takes x,y pairs for top-left, top-right, bottom-right and bottom-left.
        // right=true tightens the bottom-right corner, and left tightens the bottom-left one.
        float[] rad = right
            ? new float[]{r, r, r, r, s, s, r, r}      // tl,tr,br,bl
            : new float[]{r, r, r, r, r, r, s, s};
        g.setCornerRadii(rad); return g;
    }
    public static LinearLayout header(final Activity a, String title) {
        LinearLayout h = new LinearLayout(a); h.setGravity(Gravity.CENTER_VERTICAL);
        h.setPadding(0, dp(a, 8), 0, dp(a, 8));
        View back = Icons.bare(a, Icons.BACK, 44, 0xFFFFFFFF, 10);
        // The back view finishes the hosting activity.
        back.setOnClickListener(v -> a.finish()); h.addView(back);
        h.addView(tv(a, title, 26, 0xFFFFFFFF, true)); return h;
    }
    public static LinearLayout card(Context c) {
        LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL);
        // CARD is read here, so a card built before applyTheme keeps the old surface color. The
        // faint white stroke outlines it against the background.
        GradientDrawable bg = rr(c, CARD, 28); bg.setStroke(dp(c, 1), 0x14FFFFFF); l.setBackground(bg);
        l.setPadding(dp(c, 18), dp(c, 8), dp(c, 18), dp(c, 14));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(c, 14); l.setLayoutParams(lp); return l;
    }

    // prominent pill button — full width, solid gradient (or outlined when not solid)
    public static Button btn(final Context c, String text, boolean solid) {
        Button b = new Button(c); b.setText(text); b.setAllCaps(false);
        b.setTextSize(17); b.setTypeface(Typeface.DEFAULT_BOLD);
        // Runs from the accent lightened by 18% to the accent itself. It is built in both cases
        // but only used when solid.
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{mix(ACC, 0xFFFFFFFF, 0.18f), ACC});
        bg.setCornerRadius(dp(c, 30));
        b.setTextColor(solid ? DARKTXT : ACC);
        b.setBackground(ripple(c, solid ? bg : ring(c, ACC, 30, 2), 30));
        // Dropping the default state animator removes the pressed-elevation change, leaving
        // press() scaling as the touch feedback.
        b.setStateListAnimator(null);
        press(b);
        // Full width and a fixed 56dp height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(c, 56));
        lp.topMargin = dp(c, 10); b.setLayoutParams(lp);
        return b;
    }

    public static TextView tv(Context c, String t, float sp, int color, boolean bold) {
        TextView tv = new TextView(c); tv.setText(t); tv.setTextSize(sp); tv.setTextColor(color);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD); return tv;
    }

    /**
     * Start and end gradient pairs for initials avatars, picked by the seed's hash.
     */
    static final int[][] AVG = {{0xFFFF885E, 0xFFFF516A}, {0xFFFFCD6A, 0xFFFFA85C}, {0xFF82B1FF, 0xFF665FFF},
            {0xFFA0DE7E, 0xFF54CB68}, {0xFF53EDD6, 0xFF28C9B7}, {0xFF72D5FD, 0xFF2A9EF1}, {0xFFE0A2F3, 0xFFD669ED}};
    /**
     * With the default sizeOf, the limit of 30 counts bitmaps, not bytes.
     */
    static final android.util.LruCache<String, android.graphics.Bitmap> AVC = new android.util.LruCache<>(30);

    /** Circular avatar: own photo if wanted and stored, else the logo, else initials on a deterministic gradient. */
    public static View avatar(Context c, String seed, int size, boolean maskPhoto, boolean saved) {
        // The photo is always the single avatar.png in the files dir; seed is not used for it.
        java.io.File f = new java.io.File(c.getFilesDir(), "avatar.png");
        if (maskPhoto && f.exists()) {
            android.widget.ImageView iv = new android.widget.ImageView(c);
            iv.setImageBitmap(android.graphics.BitmapFactory.decodeFile(f.getPath()));
            iv.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
            iv.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View v, Outline o) { o.setOval(0, 0, v.getWidth(), v.getHeight()); }
            });
            iv.setClipToOutline(true); return iv;
        }
        // photo wanted but none stored: show the bundled logo
        if (maskPhoto && !saved) {
            android.widget.ImageView iv = new android.widget.ImageView(c);
            iv.setImageResource(R.drawable.logo); iv.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
            iv.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View v, Outline o) { o.setOval(0, 0, v.getWidth(), v.getHeight()); }
            });
            iv.setClipToOutline(true); return iv;
        }
        TextView tv = new TextView(c);
        // Text size follows size: a 48 size gives 20sp.
        tv.setGravity(Gravity.CENTER); tv.setTextColor(0xFFFFFFFF); tv.setTextSize(size / 2.4f);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        // offsetByCodePoints takes the whole first code point, so a name starting with an emoji
        // keeps both surrogate chars instead of splitting the pair.
        tv.setText(saved ? "🔖" : (seed == null || seed.isEmpty() ? "?" : seed.substring(0, seed.offsetByCodePoints(0, 1)).toUpperCase()));
        GradientDrawable bg;
        if (saved) { bg = new GradientDrawable(); bg.setShape(GradientDrawable.OVAL); bg.setColor(0xFF2AABEE); }
        else {
            // The hash modulo 7 picks a gradient, so the same name always gets the same colors.
            int[] g = AVG[Math.abs(seed == null ? 0 : seed.hashCode()) % AVG.length];
            bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{g[0], g[1]});
            bg.setShape(GradientDrawable.OVAL);
        }
        tv.setBackground(bg);
        return tv;
    }
    /** Bundled default chat tile. */
    public static View defaultChatView(Context c) {
        android.widget.ImageView iv = new android.widget.ImageView(c);
        iv.setImageResource(R.drawable.chat_default);
        iv.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
        return iv;
    }

    /** Chat-list avatar: bundled logo for the official chat, a saved custom photo, else a default or initials. */
    public static View chatAvatar(Context c, String chatId, String name, int size) {
        // chatId must not be null, since equals is called on it.
        if (chatId.equals("official")) return logoView(c);
        if (chatId.equals("saved")) return defaultChatView(c);
        java.io.File f = Store.avatarFile(chatId);
        if (f.exists()) {
            // lastModified is part of the key, so a replaced photo gets a new entry and the stale
            // one ages out of the LRU.
            String key = f.getPath() + f.lastModified();
            android.graphics.Bitmap b = AVC.get(key);
            if (b == null) {
                b = android.graphics.BitmapFactory.decodeFile(f.getPath());
                // A file that fails to decode is not cached and falls through to the defaults
                // below.
                if (b != null) AVC.put(key, b);
            }
            if (b != null) {
                android.widget.ImageView iv = new android.widget.ImageView(c);
                iv.setImageBitmap(b);
                iv.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
                iv.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View v, Outline o) { o.setOval(0, 0, v.getWidth(), v.getHeight()); }
                });
                iv.setClipToOutline(true);
                return iv;
            }
        }
        // groups without a photo show the default tile; people fall back to initials
        if (Store.group(chatId) != null) return defaultChatView(c);
        // With maskPhoto false, the own avatar.png is never used here; this always gives initials
        // on a gradient.
        return avatar(c, name, size, false, false);
    }

    /** The bundled logo, clipped to a circle. */
    public static View logoView(Context c) {
        android.widget.ImageView iv = new android.widget.ImageView(c);
        iv.setImageResource(R.drawable.logo);
        iv.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
        iv.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline o) { o.setOval(0, 0, v.getWidth(), v.getHeight()); }
        });
        iv.setClipToOutline(true); return iv;
    }

    /** Title row: single-line name plus an optional verified badge. */
    public static LinearLayout titleRow(Context c, String name, float sp, boolean verified) {
        LinearLayout row = new LinearLayout(c); row.setGravity(Gravity.CENTER_VERTICAL);
        TextView t = tv(c, name, sp, 0xFFFFFFFF, true); t.setSingleLine(true);
        t.setEllipsize(android.text.TextUtils.TruncateAt.END);
        row.addView(t);
        if (verified) {
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, -2);
            bp.leftMargin = dp(c, 6); row.addView(new Badge(c), bp);
        }
        return row;
    }

    public static TextView circle(Context c, String s, boolean filled, int sizeDp) {
        // Text is fixed at 24sp whatever sizeDp is. The filled variant uses DARKTXT so the text
        // reads on the accent.
        TextView t = tv(c, s, 24, filled ? DARKTXT : ACC, true);
        t.setGravity(Gravity.CENTER);
        GradientDrawable d = new GradientDrawable(); d.setShape(GradientDrawable.OVAL);
        if (filled) d.setColor(ACC); else { d.setColor(0x00000000); d.setStroke(dp(c, 2), ACC); }
        t.setBackground(d);
        t.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        return t;
    }

    /** Center-crop a picked image to a square bitmap of {@code out} px. */
    public static android.graphics.Bitmap squareFrom(Context c, android.net.Uri uri, int out)
            throws java.io.IOException {
        android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
        // A fixed sample of 2 halves each side before cropping; the final size comes from the
        // scale step.
        o.inSampleSize = 2;
        android.graphics.Bitmap b;
        try (java.io.InputStream in = c.getContentResolver().openInputStream(uri)) {
            b = android.graphics.BitmapFactory.decodeStream(in, null, o);
        }
        // Takes the shorter side and centers the square. Example: 1000×600 after sampling gives
        // s=600, x offset 200 and y offset 0.
        int s = Math.min(b.getWidth(), b.getHeight());
        android.graphics.Bitmap cropped = android.graphics.Bitmap.createBitmap(b,
                (b.getWidth() - s) / 2, (b.getHeight() - s) / 2, s, s);
        return android.graphics.Bitmap.createScaledBitmap(cropped, out, out, true);
    }

    /** Copy a picked photo into cache downscaled (long edge ≤ maxPx) and fixed for rotation.
     *  Returns the cache path, or null. */
    public static String prepPhoto(Context c, android.net.Uri uri, String outName, int maxPx) {
        try {
            android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
            // This bounds-only pass fills outWidth and outHeight without allocating pixels. The
            // stream is opened again for the real decode because this one is consumed.
            o.inJustDecodeBounds = true;
            try (java.io.InputStream in = c.getContentResolver().openInputStream(uri)) { android.graphics.BitmapFactory.decodeStream(in, null, o); }
            int sample = 1;
            while (Math.max(o.outWidth, o.outHeight) / sample > maxPx) sample *= 2;
            android.graphics.BitmapFactory.Options o2 = new android.graphics.BitmapFactory.Options();
            o2.inSampleSize = sample;
            android.graphics.Bitmap bmp;
            try (java.io.InputStream in = c.getContentResolver().openInputStream(uri)) { bmp = android.graphics.BitmapFactory.decodeStream(in, null, o2); }
            if (bmp == null) return null;
            int orient = 1;    // apply EXIF rotation so portraits aren't sideways after compression
            try (java.io.InputStream in = c.getContentResolver().openInputStream(uri)) {
                // A third stream is opened just for EXIF. Any failure leaves orient at 1, meaning
                // no rotation.
                orient = new ExifInterface(in)
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            } catch (Exception ignore) {}
            android.graphics.Matrix m = new android.graphics.Matrix();
            // EXIF values 6, 3 and 8 are clockwise rotations of 90, 180 and 270. Other values,
            // including the mirrored ones, leave the matrix as identity.
            if (orient == 6) m.postRotate(90); else if (orient == 3) m.postRotate(180); else if (orient == 8) m.postRotate(270);
            if (!m.isIdentity()) bmp = android.graphics.Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            java.io.File out = new java.io.File(c.getCacheDir(), outName);
            // JPEG quality 88. A file with the same outName in the cache is overwritten.
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(out)) { bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 88, fos); }
            return out.getPath();
        } catch (Exception e) { return null; }
    }

    /** little entrance animation (translate+fade) */
    public static void enter(View v, int index) {
        v.setAlpha(0f); v.setTranslationY(dp(v.getContext(), 14));
        // Each index adds 28ms of delay, capped at 260ms, so index 10 (280ms) starts at 260ms.
        v.animate().alpha(1f).translationY(0f).setStartDelay(Math.min(index * 28L, 260L))
            .setDuration(260).setInterpolator(new DecelerateInterpolator()).start();
    }

    /** press feedback — slight scale down on touch */
    public static void press(final View v) {
        // This replaces any touch listener already set on v.
        v.setOnTouchListener((view, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    view.animate().scaleX(0.9f).scaleY(0.9f).setDuration(90).setInterpolator(new DecelerateInterpolator()).start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    view.animate().scaleX(1f).scaleY(1f).setDuration(260).setInterpolator(new OvershootInterpolator(3f)).start();
                    break;
            }
            // Returning false leaves the event to the view, so clicks and ripples still work.
            return false;
        });
    }

    /**
     * Rounds to the nearest px. At density 2.75, 14dp is 38.5, which rounds to 39.
     */
    public static int dp(Context c, float dp) { return Math.round(dp * c.getResources().getDisplayMetrics().density); }

    // blue verified badge (filled seal + checkmark) — shown next to a name
    public static class Badge extends View {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Fixed at 20dp when constructed; onMeasure reports it regardless of the parent's specs.
         */
        int s;  // size in px

        public Badge(Context c) {
            super(c);
            s = UI.dp(c, 20);
        }

        @Override
        public void onDraw(Canvas canvas) {
            // The outer radius of s/2 reaches the view's edges, and the inner points sit at 80% of
            // that.
            float center = s / 2f, outer = s * 0.5f, inner = s * 0.4f;
            Path seal = new Path();
            for (int i = 0; i < 24; i++) {  // 12-pointed seal, alternating outer/inner radius
                // 24 steps of π/12 go once round the circle, and −π/2 starts the first outer point
                // at the top.
                double a = i * Math.PI / 12 - Math.PI / 2;
                float r = i % 2 == 0 ? outer : inner;
                float x = (float) (Math.cos(a) * r) + center, y = (float) (Math.sin(a) * r) + center;
                if (i == 0) seal.moveTo(x, y); else seal.lineTo(x, y);
            }
            seal.close();
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFF2AABEE);
            // Rounds the seal's points by 6% of s. It is cleared afterward so the effect does not
            // carry over to the checkmark.
            p.setPathEffect(new CornerPathEffect(s * 0.06f));
            canvas.drawPath(seal, p);
            p.setPathEffect(null);
            p.setStyle(Paint.Style.STROKE);
            p.setColor(0xFFFFFFFF);
            // The stroke is a ninth of the size, about 2.2dp at the 20dp size.
            p.setStrokeWidth(s / 9f);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
            Path check = new Path();
            // The check's points are fractions of s, so it scales with the badge.
            check.moveTo(s * 0.28f, s * 0.52f);
            check.lineTo(s * 0.44f, s * 0.67f);
            check.lineTo(s * 0.73f, s * 0.35f);
            canvas.drawPath(check, p);
        }

        @Override
        public void onMeasure(int widthSpec, int heightSpec) {
            setMeasuredDimension(s, s);
        }
    }
}
