/*
 * Builds the stories feature: a horizontally scrolling strip of author avatars, dialogs to pick or
 * compose a photo or text story, and a full-screen viewer that plays stories one after another.
 * The strip's taps reach either the add menu, the text composer or open(), which flattens every
 * author's stories from the tapped author onward into one list for a Viewer. The viewer keeps the
 * current index and a start time, and a 40 ms main-thread tick turns elapsed time into the fill of
 * one Seg progress bar per story of the current author. Touches pause, resume, step back or step
 * forward; closing the dialog stops the tick.
 */
package com.prirorio.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** Stories — strip of authors + auto-advancing viewer (photo or text). */
public class Stories {
    /**
     * Display time per story in milliseconds; the tick divides elapsed time by this, so 3000 ms
     * elapsed gives a bar half full.
     */
    static final long SHOW = 6000;
    /**
     * Palette for text stories: the composer offers all six as swatches, starts on the first, and
     * the viewer falls back to the first when a story has no "bg" value.
     */
    static final int[] BG = {0xFF1B6B47, 0xFF1E5AA8, 0xFF6A3FB5, 0xFFB0336E, 0xFFB54A2A, 0xFF2A2A2A};

    /** Avatar with a ring, highlighted when there are stories. For me a "+" badge is added. */
    public static View item(final Activity a, String uid, String name, boolean isMe,
                            boolean unseen, boolean hasStories, View.OnClickListener click) {
        LinearLayout it = new LinearLayout(a);
        it.setOrientation(LinearLayout.VERTICAL); it.setGravity(Gravity.CENTER_HORIZONTAL);
        it.setPadding(UI.dp(a, 4), 0, UI.dp(a, 4), 0);
        it.setOnClickListener(click);
        FrameLayout ring = new FrameLayout(a);
        GradientDrawable rr = new GradientDrawable(); rr.setShape(GradientDrawable.OVAL);
        rr.setColor(0x00000000);
        // With stories the ring is 3dp thick, accent-coloured when unseen or when it is the user's
        // own, otherwise grey; without stories a thinner, darker ring is drawn.
        if (hasStories) rr.setStroke(UI.dp(a, 3), unseen || isMe ? UI.ACC : 0xFF555555);
        else rr.setStroke(UI.dp(a, 2), 0xFF333333);
        ring.setBackground(rr);
        View av = isMe ? UI.avatar(a, name, 56, true, false)
                       : UI.chatAvatar(a, uid, name, 56);
        // The 56dp avatar plus 5dp margins on each side fills the 66dp ring frame exactly.
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(UI.dp(a, 56), UI.dp(a, 56));
        p.setMargins(UI.dp(a, 5), UI.dp(a, 5), UI.dp(a, 5), UI.dp(a, 5));
        ring.addView(av, p);
        if (isMe) {
            TextView plus = UI.tv(a, "+", 16, UI.DARKTXT, true);
            plus.setGravity(Gravity.CENTER); plus.setBackground(UI.rr(a, UI.ACC, 10));
            // The "+" badge sits over the bottom-right of the ring and is added only for the
            // user's own circle.
            ring.addView(plus, new FrameLayout.LayoutParams(UI.dp(a, 20), UI.dp(a, 20), Gravity.END | Gravity.BOTTOM));
        }
        it.addView(ring, new LinearLayout.LayoutParams(UI.dp(a, 66), UI.dp(a, 66)));
        TextView nm = UI.tv(a, isMe ? a.getString(R.string.my_story) : name, 12,
                0xFF9A9A9A, false);
        nm.setSingleLine(true); nm.setEllipsize(TextUtils.TruncateAt.END);
        nm.setGravity(Gravity.CENTER);
        // Fixed 70dp width with single-line ellipsizing keeps long names from widening the strip
        // item.
        it.addView(nm, new LinearLayout.LayoutParams(UI.dp(a, 70), -2));
        return it;
    }

    /** strip: my story (+) then per-author. No stories -> my circle opens menu. */
    public static View strip(final MainActivity a) {
        HorizontalScrollView hs = new HorizontalScrollView(a);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(a);
        row.setPadding(0, UI.dp(a, 8), 0, UI.dp(a, 2));
        hs.addView(row);
        // The user's stories are read once when the strip is built, so the tap handler decides
        // between menu and chooser from this snapshot rather than the current store.
        final List<JSONObject> mine = Store.storiesOf(Store.id());
        row.addView(item(a, Store.id(), Store.name(), true, false, !mine.isEmpty(),
            new View.OnClickListener() { public void onClick(View v) {
                // With no own stories the tap goes straight to the photo/text menu; otherwise a
                // chooser offers view, photo and text.
                if (mine.isEmpty()) addMenu(a);
                else new AlertDialog.Builder(a).setItems(new String[]{
                    "👁  " + a.getString(R.string.story_view),
                    "📷  " + a.getString(R.string.story_photo),
                    "✍  " + a.getString(R.string.story_text)},
                    new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                        // The chooser's index follows the order of the items array: 0 views own
                        // stories, 1 launches the image picker, 2 opens the text composer.
                        if (w == 0) open(a, Store.id());
                        else if (w == 1) a.pickStory.launch("image/*");
                        else textStory(a);
                    }}).show();
            }}));
        // Each other author gets a circle with the hasStories flag set and the ring highlight
        // taken from the unseen check; tapping opens the viewer at that author.
        for (final String au : Store.storyAuthors()) {
            row.addView(item(a, au, Store.display(a, au), false, Store.hasUnseen(au), true,
                new View.OnClickListener() { public void onClick(View v) { open(a, au); } }));
        }
        return hs;
    }
    /** "+" = choose story type. */
    public static void addMenu(final MainActivity a) {
        new AlertDialog.Builder(a).setItems(new String[]{
            "📷  " + a.getString(R.string.story_photo),
            "✍  " + a.getString(R.string.story_text)},
            new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                // Index 0 is the photo entry and anything else is the text entry, matching the
                // two-item array above.
                if (w == 0) a.pickStory.launch("image/*"); else textStory(a);
            }}).show();
    }

    public static void open(MainActivity a, String openAuthor) {
        ArrayList<String> order = new ArrayList<>();
        // Playback order is the user first, then the other authors in the order the store returns
        // them.
        order.add(Store.id()); order.addAll(Store.storyAuthors());
        ArrayList<JSONObject> seq = new ArrayList<>();
        boolean start = false;
        for (String au : order) {
            // Authors before the tapped one are skipped: once the tapped author is met, that
            // author's stories and all later authors' stories are appended, so playback continues
            // into the following authors.
            if (au.equals(openAuthor)) start = true;
            if (start) seq.addAll(Store.storiesOf(au));
        }
        // Nothing opens when the author is not in the order or has no stories.
        if (seq.isEmpty()) return;
        new Viewer(a, seq).start();
    }

    /** Text-story composer — multiline, 6 background colors, 300-char limit. */
    public static void textStory(final Activity a) {
        LinearLayout box = new LinearLayout(a); box.setOrientation(LinearLayout.VERTICAL);
        int pad = UI.dp(a, 20); box.setPadding(pad, pad, pad, pad);

        // IncogEdit is configured like a text field here: hint, large centred white text, 5 to 8
        // lines.
        final IncogEdit et = new IncogEdit(a);
        et.setHint(R.string.story_hint); et.setTextSize(22); et.setTextColor(0xFFFFFFFF);
        et.setHintTextColor(0xAAFFFFFF); et.setGravity(Gravity.CENTER);
        et.setMinLines(5); et.setMaxLines(8);
        // The length filter stops input at 300 characters, so the posted text never exceeds that.
        et.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(300) });
        et.setInputType(android.text.InputType.TYPE_CLASS_TEXT
            | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
            | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        et.setPadding(UI.dp(a, 16), UI.dp(a, 16), UI.dp(a, 16), UI.dp(a, 16));
        // A one-element array holds the chosen colour so the swatch listeners and the post button
        // can share and change it.
        final int[] bg = {BG[0]};
        et.setBackground(UI.rr(a, bg[0], 20));
        box.addView(et);

        // colour swatches
        LinearLayout sw = new LinearLayout(a); sw.setPadding(0, UI.dp(a, 12), 0, 0);
        for (int c : BG) {
            final int col = c;
            View s = new View(a); s.setBackground(UI.rr(a, col, 16));
            s.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // A swatch tap updates both the stored colour and the editor's background so the
                // preview matches what will be posted.
                bg[0] = col; et.setBackground(UI.rr(a, col, 20));
            }});
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(UI.dp(a, 36), UI.dp(a, 36));
            lp.rightMargin = UI.dp(a, 8); sw.addView(s, lp);
        }
        box.addView(sw);

        new AlertDialog.Builder(a).setTitle(R.string.story_text).setView(box)
            .setPositiveButton(R.string.story_post, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int w) {
                    // Text is trimmed before posting; an empty or whitespace-only entry closes the
                    // dialog without posting.
                    String txt = et.getText().toString().trim();
                    if (!txt.isEmpty()) Net.postStory(txt, bg[0], null);
                }})
            .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Plays a list of stories in a full-screen dialog; call start() once, which builds the views
     * and shows the first story.
     */
    public static class Viewer {
        final MainActivity A;
        final List<JSONObject> seq;
        /**
         * idx begins at -1 so the first next() in start() shows index 0.
         */
        int idx = -1; Dialog dlg; FrameLayout stage; LinearLayout bars; TextView who, views;
        View delete;
        final Handler h = new Handler(Looper.getMainLooper());
        long start, pausedAt; boolean paused;
        /**
         * Holds one entry per story in seq; only the current author's stories get a Seg, the rest
         * stay null, which is why the tick checks for null.
         */
        final List<Seg> segs = new ArrayList<>();
        final SimpleDateFormat tf = new SimpleDateFormat("HH:mm", Locale.getDefault());

        public Viewer(MainActivity a, List<JSONObject> seq) { this.A = a; this.seq = seq; }

        public void start() {
            dlg = new Dialog(A, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            FrameLayout root = new FrameLayout(A); root.setBackgroundColor(0xFF000000);
            stage = new FrameLayout(A);
            root.addView(stage, new FrameLayout.LayoutParams(-1, -1));
            // tap left/right, hold pause
            final float[] dx = new float[2]; final long[] dt = new long[1];
            stage.setOnTouchListener(new View.OnTouchListener() { public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    // Pressing pauses at once and records the start position and time so the
                    // release can tell a tap from a hold.
                    case MotionEvent.ACTION_DOWN: dx[0] = e.getX(); dt[0] = SystemClock.elapsedRealtime(); pause(); return true;
                    case MotionEvent.ACTION_UP:
                        resume();
                        // A release within 300 ms and less than 20dp of movement counts as a tap:
                        // the left 30% of the width steps back, the rest steps forward; a longer
                        // hold only pauses and resumes.
                        if (SystemClock.elapsedRealtime() - dt[0] < 300 && Math.abs(e.getX() - dx[0]) < UI.dp(A, 20)) {
                            if (e.getX() < v.getWidth() * 0.3f) prev(); else next();
                        }
                        return true;
                    // A cancelled gesture still resumes so the viewer does not stay paused.
                    case MotionEvent.ACTION_CANCEL: resume(); return true;
                }
                return true;
            }});
            // chrome
            LinearLayout top = new LinearLayout(A); top.setOrientation(LinearLayout.VERTICAL);
            top.setPadding(UI.dp(A, 10), UI.dp(A, 28), UI.dp(A, 10), UI.dp(A, 10));
            top.setBackgroundColor(0x66000000);
            bars = new LinearLayout(A); top.addView(bars, new LinearLayout.LayoutParams(-1, UI.dp(A, 3)));
            LinearLayout hdr = new LinearLayout(A); hdr.setGravity(Gravity.CENTER_VERTICAL);
            hdr.setPadding(0, UI.dp(A, 10), 0, 0);
            who = UI.tv(A, "", 16, 0xFFFFFFFF, true); hdr.addView(who, new LinearLayout.LayoutParams(0, -2, 1));
            TextView x = UI.tv(A, "✕", 24, 0xFFFFFFFF, true);
            x.setPadding(UI.dp(A, 14), UI.dp(A, 2), UI.dp(A, 4), UI.dp(A, 2));
            x.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { close(); } });
            hdr.addView(x); top.addView(hdr);
            root.addView(top, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

            // views + delete, own story
            LinearLayout foot = new LinearLayout(A); foot.setGravity(Gravity.CENTER_VERTICAL);
            foot.setPadding(UI.dp(A, 16), UI.dp(A, 10), UI.dp(A, 16), UI.dp(A, 18));
            foot.setBackgroundColor(0x66000000);
            views = UI.tv(A, "", 16, 0xFFFFFFFF, false);
            foot.addView(views, new LinearLayout.LayoutParams(0, -2, 1));
            delete = UI.tv(A, "🗑", 24, 0xFFFFFFFF, false);
            delete.setPadding(UI.dp(A, 14), UI.dp(A, 4), UI.dp(A, 4), UI.dp(A, 4));
            delete.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { askDelete(); } });
            foot.addView(delete); root.addView(foot, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
            dlg.setContentView(root);
            // Dismissal, from the close button, close() or the system, removes all pending
            // callbacks, which stops the tick, and refreshes the activity.
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() { public void onDismiss(DialogInterface di) {
                h.removeCallbacksAndMessages(null);
                A.refresh();
            }});
            dlg.show();
            // The first story is shown before the tick is posted so start already holds a valid
            // time.
            next(); h.post(tick);
        }

        final Runnable tick = new Runnable() { public void run() {
            if (!paused) { long now = SystemClock.elapsedRealtime();
                // Fraction of the display time elapsed; reaching 1 moves on, otherwise the current
                // segment is redrawn with the new fill.
                float f = (now - start) / (float) SHOW;
                if (f >= 1f) next();
                else { if (idx >= 0 && idx < segs.size() && segs.get(idx) != null) {
                       segs.get(idx).frac = f; segs.get(idx).invalidate(); } } }
            // The tick reposts itself every 40 ms even while paused; only the dismiss listener
            // removes it.
            h.postDelayed(this, 40);
        }};

        public void show(int i) {
            // If the viewer is paused, pausedAt is moved to the new start so the later resume adds
            // only the time paused after this story appeared.
            idx = i; JSONObject s = seq.get(i); start = SystemClock.elapsedRealtime(); if (paused) pausedAt = start;
            boolean mine = s.optString("au").equals(Store.id());
            String au = s.optString("au"), sid = s.optString("id");
            // segments of this author
            bars.removeAllViews(); segs.clear();
            // segs is refilled with one null per story so it can be indexed by the same position
            // as seq.
            for (int k2 = 0; k2 < seq.size(); k2++) segs.add(null);
            int lo = i, hi = i;
            while (lo > 0 && seq.get(lo - 1).optString("au").equals(au)) lo--;
            while (hi < seq.size() - 1 && seq.get(hi + 1).optString("au").equals(au)) hi++;
            for (int k = lo; k <= hi; k++) {
                Seg sg = new Seg(A); sg.frac = k < i ? 1f : 0f; segs.set(k, sg);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1);
                lp.rightMargin = UI.dp(A, 3); bars.addView(sg, lp);
            }
            who.setText((mine ? A.getString(R.string.my_story) : Store.display(A, au))
                    + "  ·  " + tf.format(new Date(s.optLong("ts"))));
            stage.removeAllViews();
            // content
            if (s.has("k")) {
                Bitmap bm = null; File f = Store.mediaFile(sid);
                if (f.exists()) bm = BitmapFactory.decodeFile(f.getPath());
                ImageView iv = new ImageView(A); iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                if (bm != null) iv.setImageBitmap(bm);
                stage.addView(iv, new FrameLayout.LayoutParams(-1, -1));
            } else { stage.setBackgroundColor(s.optInt("bg", BG[0]));
                TextView t = UI.tv(A, s.optString("text"), 28, 0xFFFFFFFF, true);
                t.setGravity(Gravity.CENTER); t.setPadding(UI.dp(A, 28), UI.dp(A, 110), UI.dp(A, 28), UI.dp(A, 110));
                stage.addView(t, new FrameLayout.LayoutParams(-1, -1));
            }
            // photo caption overlay
            if (s.has("k")) {
                // The stage background is reset to black for photos so a colour left by an earlier
                // text story does not show around the image.
                stage.setBackgroundColor(0xFF000000);
                String cap = s.optString("text");
                if (!cap.isEmpty()) {
                    TextView c = UI.tv(A, cap, 20, 0xFFFFFFFF, false);
                    c.setGravity(Gravity.CENTER); c.setBackgroundColor(0x88000000);
                    // The large bottom padding keeps the caption clear of the footer bar drawn
                    // over the bottom edge.
                    c.setPadding(UI.dp(A, 20), UI.dp(A, 12), UI.dp(A, 20), UI.dp(A, 90));
                    stage.addView(c, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
                }
            }
            // footer (view count + delete) only for own stories
            ((View) views.getParent()).setVisibility(mine ? View.VISIBLE : View.GONE);
            if (mine) { JSONObject vw = s.optJSONObject("vw");
                // The view count is the number of keys in the story's "vw" object, or 0 when it is
                // absent.
                views.setText("👁 " + (vw != null ? vw.length() : 0));
            } else if (s.optInt("seen") != 1) { Store.storySeen(sid); Net.storySeen(au, sid); }
        }
        public void pause() { if (!paused) { paused = true; pausedAt = SystemClock.elapsedRealtime(); } }
        /**
         * Shifting start by the paused time makes progress continue where it stopped: start 1000,
         * paused at 4000, resumed at 6000 gives start 3000, so at 6000 the fill is still 0.5.
         */
        public void resume() { if (paused) { paused = false; start += SystemClock.elapsedRealtime() - pausedAt; } }
        /**
         * Moving past the last story closes the viewer.
         */
        public void next() { if (idx + 1 >= seq.size()) close(); else show(idx + 1); }
        /**
         * At the first story this replays it from the beginning.
         */
        public void prev() { show(Math.max(0, idx - 1)); }
        public void askDelete() {
            if (idx < 0 || idx >= seq.size()) return;
            // Only the user's own stories can be deleted; others return without a prompt.
            final JSONObject s = seq.get(idx); if (!s.optString("au").equals(Store.id())) return;
            pause();
            AlertDialog d = new AlertDialog.Builder(A).setMessage(R.string.story_delete)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int w) {
                        Net.deleteStory(s.optString("id"));
                        // After removal idx points at the story that followed the deleted one, so
                        // it is shown in place unless none remain.
                        seq.remove(idx); resume();
                        if (seq.isEmpty() || idx >= seq.size()) close(); else show(idx);
                    }})
                .setNegativeButton(R.string.cancel, null).show();
            // Any dismissal resumes; since resume checks the paused flag, the extra call after the
            // delete button has no effect.
            d.setOnDismissListener(new DialogInterface.OnDismissListener() { public void onDismiss(DialogInterface di) { resume(); }});
        }
        /**
         * Dismissing runs the dialog's dismiss listener, which stops the tick and refreshes the
         * activity.
         */
        public void close() { if (dlg != null && dlg.isShowing()) dlg.dismiss(); }
    }

    /** one progress segment */
    public static class Seg extends View {
        /**
         * frac is the fill from 0 to 1, written by the viewer; values outside that range are
         * clamped when drawn.
         */
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); float frac;
        public Seg(Context c) { super(c); }
        @Override public void onDraw(Canvas cv) {
            // A corner radius of half the height gives fully rounded ends; the translucent track
            // is drawn first, then the white fill over it.
            float r = getHeight() / 2f; p.setColor(0x55FFFFFF);
            cv.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), r, r, p);
            p.setColor(0xFFFFFFFF);
            cv.drawRoundRect(new RectF(0, 0, getWidth() * Math.max(0, Math.min(1, frac)),
                getHeight()), r, r, p);
        }
    }
}
