/*
 * Builds and shows a full-screen translucent dialog for a long-pressed chat message: an optional
 * reaction strip above a list of actions, aligned to the end edge when mine is true and to the
 * start edge otherwise. The strip is one touch target: finger positions are mapped to icons by
 * hit, the hovered icon is raised by lift and restored by lower, and releasing either sends a
 * reaction or, on the chevron, runs a morph that opens a tabbed emoji catalog fed from TABS, CATS
 * and recent(). Picks from the strip or the catalog pass through remember, so the recent tab lists
 * them first. Every pick dismisses the dialog before calling back through Cb.
 */
package com.prirorio.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class MsgMenu {

    /**
     * Callback for the menu's result: react receives the chosen emoji string, act receives the
     * action code paired with the tapped option row.
     */
    public interface Cb { void react(String e); void act(int code); }

    /**
     * Catalog tab labels; index k selects CATS[k], except index 0, which is filled from recent()
     * instead.
     */
    static final String[] TABS = {"🕒", "😀", "👍", "❤️", "🐶", "🎁"};
    /**
     * Emoji per catalog tab, indexed the same way as TABS; slot 0 is null because the refresh
     * runnable never reads it and builds that tab from recent() instead.
     */
    static final String[][] CATS = {
        null,
        {"😀","😃","😄","😁","😆","😅","🤣","😂","🙂","😉","😊","😇","🥰","😍","🤩","😘","😋","😛","😜","🤪","😎","🤓","🥳","🤗","🤔","🤭","🫡","😐","😶","🙄","😏","😴","😮","😲","😳","🥺","😢","😭","😱","😖","😞","😤","😡","🤬","🤯","🥵","🥶","😈","👿","💀","🤡","👻","👽","🤖","💩","🙈","🙉","🙊"},
        {"👍","👎","👏","🙌","👐","🤝","🙏","💪","👌","🤌","🤞","✌️","🤟","🤘","👋","🤚","✋","🖐️","🫶","🫰","☝️","👆","👇","👈","👉","✊","👊","🤛","🤜","🖕","✍️","💅","👀","👁️","🧠","🫀","👅","💋"},
        {"❤️","🧡","💛","💚","💙","💜","🖤","🤍","🤎","💔","❤️‍🔥","💕","💞","💓","💗","💖","💘","💝","💯","💢","💥","💫","💦","💨","🔥","✨","⭐","🌟","⚡","🎉","🎊","🏆","🥇","✅","❌","❓","❗","‼️","⚠️","🚫"},
        {"🐶","🐱","🐭","🐹","🐰","🦊","🐻","🐼","🐨","🐯","🦁","🐮","🐷","🐸","🐵","🐔","🐧","🐦","🦄","🐝","🦋","🐢","🐍","🐙","🐬","🐳","🌹","🌸","🌻","🌲","🌍","🌙","☀️","🌈","❄️","🍎","🍌","🍓","🍕","🍔","🌭","🍟","🍿","🍺","🍾","🥂","☕","🎂"},
        {"🎁","🎈","🎮","🎵","🎧","📱","💻","📷","💡","💰","💎","🔑","🔒","🔔","📌","📎","✏️","📖","⚽","🏀","🚗","✈️","🚀","🏠","⌛","🗿","🎄","🎃","🧨","🪩","🍀","🤡"}
    };

    /**
     * Returns up to 35 emoji: stored recent picks in stored order, then ChatActivity.EMO entries
     * that are not already present, until 35 are reached.
     */
    public static List<String> recent() {
        List<String> r = new ArrayList<>();
        // Empty pieces are skipped; for example, a stored value "😀|👍" gives ["😀","👍"] before the
        // fill loop.
        for (String e : Store.s("rx_recent", "").split("\\|")) if (!e.isEmpty() && r.size() < 35) r.add(e);
        // The contains check keeps an emoji that is both stored and in EMO from appearing twice.
        for (String e : ChatActivity.EMO) if (r.size() < 35 && !r.contains(e)) r.add(e);
        return r;
    }

    /**
     * Moves e to the front of the stored recent list, dropping any earlier copy and keeping at
     * most 24 entries; for example, stored "👍|😀|❤️" with e = "😀" becomes "😀|👍|❤️".
     */
    public static void remember(String e) {
        List<String> r = new ArrayList<>();
        r.add(e);
        for (String x : Store.s("rx_recent", "").split("\\|"))
            if (!x.isEmpty() && !x.equals(e) && r.size() < 24) r.add(x);
        // The list is joined with the same "|" separator that recent() and this method split on,
        // so an emoji containing "|" would not round-trip.
        Store.ps("rx_recent", TextUtils.join("|", r));
    }

    /**
     * Round-capped grey stroke drawn as a V; it serves as the catalog button and is rotated 180°
     * by the morph while the catalog is open.
     */
    public static class Chevron extends View {
        final Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG);
        public Chevron(Context c) { super(c);
            pt.setStyle(Paint.Style.STROKE); pt.setStrokeCap(Paint.Cap.ROUND);
            pt.setStrokeJoin(Paint.Join.ROUND); pt.setColor(0xFFD0D0D0);
            pt.setStrokeWidth(UI.dp(c, 2.5f)); }
        @Override public void onDraw(Canvas cv) {
            // Sizes follow the view: with a width of 50, k is 8, so the V runs from 12.8 left and
            // 6.4 up of centre, down to 6.4 below centre, then to 12.8 right and 6.4 up.
            float cx = getWidth() / 2f, cy = getHeight() / 2f, k = getWidth() * 0.16f;
            Path p = new Path();
            p.moveTo(cx - 1.6f * k, cy - 0.8f * k);
            p.lineTo(cx, cy + 0.8f * k);
            p.lineTo(cx + 1.6f * k, cy - 0.8f * k);
            cv.drawPath(p, pt);
        }
    }

    /** finger slide → hovered icon index (or -1) over the row of tops */
    public static int hit(View row, View[] tops, float x, float y) {
        // The vertical band is generous so a finger can drift off the strip and still hover; with
        // a row height of 60 it accepts y from -90 to 120, in the row's own coordinates.
        if (y < -row.getHeight() * 1.5f || y > row.getHeight() * 2f) return -1;
        for (int i = 0; i < tops.length; i++) {
            View t = tops[i];
            // Only x decides the icon, using the view's layout bounds plus 2 px of slack on each
            // side, so the scaled or translated bubble does not change which icon is hit; the
            // first match in array order wins.
            if (x >= t.getLeft() - 2 && x <= t.getRight() + 2) return i;
        }
        return -1;
    }

    /** bubble lifts above the finger — offset animates, hit-box stays under the finger */
    public static void lift(Activity a, View v) {
        // Cancelling first lets a new hover interrupt a running lower() without two animations
        // fighting over scale and translation.
        v.animate().cancel();
        // Raising Z draws the lifted icon above its neighbours while it is scaled to 1.6×.
        v.setTranslationZ(UI.dp(a, 10));
        v.animate().scaleX(1.6f).scaleY(1.6f).translationY(-UI.dp(a, 26))
         .setStartDelay(0).setDuration(220)
         .setInterpolator(new android.view.animation.OvershootInterpolator(2.5f)).start();
    }
    /**
     * Reverses lift: Z, scale and translation go back to rest with a shorter, decelerating
     * animation.
     */
    public static void lower(View v) {
        v.animate().cancel();
        v.setTranslationZ(0);
        v.animate().scaleX(1f).scaleY(1f).translationY(0)
         .setStartDelay(0).setDuration(140)
         .setInterpolator(new android.view.animation.DecelerateInterpolator()).start();
    }

    /**
     * options and actions are parallel lists read by the same index, so actions must hold at least
     * options.size() entries; emoji is read only when showRx is true.
     */
    public static void show(Activity a, boolean mine, boolean showRx, String[] emoji, List<String> options,
                     List<Integer> actions, final Cb cb) {
        // The dialog uses a translucent, title-less theme, and its window is set to full size
        // after show so the dimmed root covers the screen.
        final Dialog d = new Dialog(a, android.R.style.Theme_Translucent_NoTitleBar);
        FrameLayout root = new FrameLayout(a);
        root.setBackgroundColor(0xB3000000);
        root.setClipChildren(false); // bubble scales past the strip's edges
        // Taps that reach the dim background close the menu; the bar, row and list are clickable
        // so taps on them stop there instead.
        root.setOnClickListener(v -> { d.dismiss(); });

        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setClipChildren(false);
        col.setClipToPadding(false);
        // col is aligned to the message's side, and so is its position in root through the gravity
        // below.
        col.setGravity(mine ? Gravity.END : Gravity.START);
        int margin = UI.dp(a, 16);
        FrameLayout.LayoutParams cl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                (mine ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL);
        cl.setMargins(margin, margin, margin, margin);
        root.addView(col, cl);

        // long-press panel
        final LinearLayout listLayout = new LinearLayout(a);

        if (showRx) {
            int nIc = emoji.length;
            // fit to the screen so the chevron stays visible
            int pad = UI.dp(a, 8);
            // Width left for icons after the outer margins, row padding, the chevron button and
            // its gap.
            int avail = a.getResources().getDisplayMetrics().widthPixels
                      - 2 * margin - 2 * pad - UI.dp(a, 40) - UI.dp(a, 4); // pad + chevron + gap
            // Icons shrink to fit but never grow past UI.dp(a, 46); with avail 300 and 7 icons
            // each cell is min(UI.dp(a, 46), 42), using integer division.
            int isz = Math.min(UI.dp(a, 46), avail / nIc);
            // strip is the exact row width, so the icon row, tab row, grid and panel all share it
            // and line up.
            int strip = UI.dp(a, 4) + nIc * isz + 2 * pad + UI.dp(a, 40);

            LinearLayout bar = new LinearLayout(a);
            bar.setOrientation(LinearLayout.VERTICAL);
            bar.setBackground(UI.rr(a, UI.CARD, 30));
            bar.setClipChildren(false);     // hovered bubble may scale out
            bar.setClipToPadding(false);
            bar.setClickable(true);         // don't dismiss when tapping the bar
            bar.setElevation(UI.dp(a, 6));
            LinearLayout row = new LinearLayout(a);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, UI.dp(a, 6), pad, UI.dp(a, 6));
            row.setClipChildren(false);
            row.setClipToPadding(false);
            row.setClickable(true);
            bar.addView(row, new LinearLayout.LayoutParams(strip, ViewGroup.LayoutParams.WRAP_CONTENT));
            // One extra slot holds the chevron button, so hit() and the touch listener treat it as
            // index nIc.
            final View[] tops = new View[nIc + 1];
            for (int i = 0; i < nIc; i++) {
                final String em = emoji[i];
                final TextView t = new TextView(a);
                t.setText(em); t.setTextSize(28); t.setGravity(Gravity.CENTER);
                t.setIncludeFontPadding(false);
                row.addView(t, new LinearLayout.LayoutParams(isz, isz));
                tops[i] = t;
            }
            // fixed catalog chevron — the row never reflows
            FrameLayout open = new FrameLayout(a);
            open.setBackground(UI.rr(a, 0xFF2C2C2C, 20));
            Chevron chevron = new Chevron(a);
            open.addView(chevron, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            LinearLayout.LayoutParams osz = new LinearLayout.LayoutParams(UI.dp(a, 40), UI.dp(a, 40));
            osz.leftMargin = UI.dp(a, 4);
            row.addView(open, osz);
            // The chevron is placed last in tops, which lets the release handler tell it apart
            // from emoji by index.
            tops[nIc] = open;
            // Full catalog height; the morph animates the panel between 0 and this value.
            int panelH = UI.dp(a, 300);
            LinearLayout panel = new LinearLayout(a);
            panel.setOrientation(LinearLayout.VERTICAL);
            // The panel starts gone with a height of 0 and is shown only when the morph opens it.
            panel.setVisibility(View.GONE);
            LinearLayout trow = new LinearLayout(a);
            trow.setOrientation(LinearLayout.HORIZONTAL);
            trow.setGravity(Gravity.CENTER);
            trow.setPadding(pad, 0, pad, UI.dp(a, 4));
            GridView gv = new GridView(a);
            // Seven fixed columns fill the strip less its padding; for example, a strip of 380
            // with pad 16 gives (380 - 32) / 7 = 49.
            int cell = (strip - 2 * pad) / 7;
            final List<String> shown = new ArrayList<>();
            final BaseAdapter ga = new BaseAdapter() {
                @Override public int getCount() { return shown.size(); }
                @Override public Object getItem(int p) { return shown.get(p); }
                @Override public long getItemId(int p) { return p; }
                @Override public View getView(int p, View cv, ViewGroup par) {
                    // Recycled cells are reused as they are, and only new cells get their size and
                    // style set here.
                    TextView t = (TextView) cv;
                    if (t == null) { t = new TextView(a); t.setTextSize(26); t.setGravity(Gravity.CENTER);
                        t.setIncludeFontPadding(false); t.setLayoutParams(new AbsListView.LayoutParams(cell, cell)); }
                    t.setText(shown.get(p)); return t;
                }
            };
            gv.setNumColumns(7);
            gv.setColumnWidth(cell);
            gv.setStretchMode(GridView.NO_STRETCH); // fixed cells
            gv.setVerticalScrollBarEnabled(false);
            gv.setSelector(android.R.color.transparent); // no tap/hover grid box
            gv.setPadding(pad, 0, pad, UI.dp(a, 8));
            gv.setClipToPadding(false);
            panel.addView(trow, new LinearLayout.LayoutParams(strip, UI.dp(a, 40)));
            panel.addView(gv, new LinearLayout.LayoutParams(strip, 0, 1));
            // Height 0 in the bar keeps the catalog collapsed until the morph's animator sets its
            // height.
            bar.addView(panel, new LinearLayout.LayoutParams(strip, 0));
            gv.setAdapter(ga);
            final TextView[] tabs = new TextView[TABS.length];
            // Selected tab index, kept in a one-element array so the lambdas can change it.
            final int[] ti = {0};
            // Held in an array so the tab listeners created after it can call it, and the morph
            // can too.
            final Runnable[] refresh = new Runnable[1];
            // Rebuilds the grid's list for the selected tab, scrolls back to the first cell and
            // highlights only the selected tab label.
            refresh[0] = () -> {
                shown.clear();
                if (ti[0] == 0) shown.addAll(recent());
                else for (String e : CATS[ti[0]]) shown.add(e);
                ga.notifyDataSetChanged();
                gv.setSelection(0);
                for (int k = 0; k < tabs.length; k++) tabs[k].setBackground(
                        k == ti[0] ? UI.rr(a, 0xFF343434, 14) : null);
            };
            for (int k = 0; k < TABS.length; k++) {
                final TextView t = new TextView(a);
                t.setText(TABS[k]); t.setTextSize(20); t.setGravity(Gravity.CENTER);
                t.setIncludeFontPadding(false);
                final int kk = k;
                // Each tab captures its own index kk, since k keeps changing in the loop.
                t.setOnClickListener(v -> { ti[0] = kk; refresh[0].run(); });
                tabs[k] = t;
                trow.addView(t, new LinearLayout.LayoutParams(0, UI.dp(a, 36), 1));
            }
            // A grid pick is recorded, popped to 1.7×, and the dialog closes and reacts only once
            // the pop ends, through popDone.
            gv.setOnItemClickListener((p, v, pos, id) -> {
                String em = shown.get(pos);
                remember(em);
                v.animate().scaleX(1.7f).scaleY(1.7f).setDuration(110)
                 .setInterpolator(new android.view.animation.DecelerateInterpolator())
                 .withEndAction(() -> popDone(d, cb, em)).start();
            });
            // morph: inline emoji catalog expansion
            final boolean[] morphed = {false};
            // Toggles the catalog open or closed; opening always resets to the recent tab and
            // makes the panel visible before its height starts growing.
            final Runnable morph = () -> {
                morphed[0] = !morphed[0];
                if (morphed[0]) { ti[0] = 0; refresh[0].run(); panel.setVisibility(View.VISIBLE); }
                final boolean opening = morphed[0];
                chevron.animate().rotation(opening ? 180f : 0f).setDuration(220).start();
                // the action list fades out while the catalog opens
                listLayout.animate().alpha(opening ? 0f : 1f).setDuration(160)
                    .withEndAction(() -> listFaded(listLayout, opening)).start();
                // On close the list is made visible at once so it can fade back in; its fade-end
                // listener sets visibility again to match the final state.
                if (!opening) listLayout.setVisibility(View.VISIBLE);
                // Height runs 0 → panelH on open and panelH → 0 on close, and alpha follows the
                // same ratio, so at half height the panel is half opaque.
                ValueAnimator va = ValueAnimator.ofInt(opening ? 0 : panelH, opening ? panelH : 0);
                va.setDuration(260);
                va.setInterpolator(new android.view.animation.DecelerateInterpolator());
                va.addUpdateListener(ua -> {
                    ViewGroup.LayoutParams lp2 = panel.getLayoutParams();
                    lp2.height = (Integer) ua.getAnimatedValue();
                    panel.setLayoutParams(lp2);
                    panel.setAlpha(((Integer) ua.getAnimatedValue()) / (float) panelH);
                });
                va.addListener(new android.animation.AnimatorListenerAdapter() {
                    public void onAnimationEnd(android.animation.Animator an) {
                        // Only a closing run hides the panel, and only if it was not reopened
                        // meanwhile. The opening run leaves it visible at full height.
                        if (!opening && !morphed[0]) panel.setVisibility(View.GONE); }
                });
                va.start();
            };
            // finger-slide: the strip is ONE touch target — slide to hover, lift to
            // select. Virtual hit-testing (bubble scale doesn't move hit-boxes).
            final int[] hv = {-1};
            // Always returning true keeps the whole gesture on the row from the first touch, so
            // moves and the release arrive here even when the finger leaves it.
            row.setOnTouchListener((pv, ev) -> {
                switch (ev.getActionMasked()) {
                    case android.view.MotionEvent.ACTION_DOWN:
                    case android.view.MotionEvent.ACTION_MOVE: {
                        int h = hit(row, tops, ev.getX(), ev.getY());
                        // Only a change of hovered index triggers animations: the old icon is
                        // lowered before the new one is lifted, and -1 means nothing is hovered.
                        if (h != hv[0]) {
                            if (hv[0] >= 0) lower(tops[hv[0]]);
                            if (h >= 0) lift(a, tops[h]);
                            hv[0] = h;
                        }
                        return true;
                    }
                    case android.view.MotionEvent.ACTION_UP: {
                        // The hover is read and cleared first, so a release outside every icon (h
                        // = -1) does nothing and leaves the dialog open.
                        int h = hv[0]; hv[0] = -1;
                        if (h < 0) return true;
                        final View v = tops[h];
                        v.animate().cancel();
                        // The chevron is settled back down and toggles the catalog instead of
                        // reacting.
                        if (h == nIc) { lower(v); morph.run(); return true; }
                        final String em = emoji[h];
                        // The chosen emoji pops higher and larger than the hover state, and the
                        // dialog closes, records the pick and reacts only once that pop ends.
                        v.animate().scaleX(1.9f).scaleY(1.9f).translationY(-UI.dp(a, 34))
                         .setDuration(110).setInterpolator(new android.view.animation.DecelerateInterpolator())
                         .withEndAction(() -> { d.dismiss(); remember(em); cb.react(em); }).start();
                        return true;
                    }
                    // A cancelled gesture lowers any hovered icon without selecting it.
                    case android.view.MotionEvent.ACTION_CANCEL:
                        if (hv[0] >= 0) lower(tops[hv[0]]);
                        hv[0] = -1;
                        return true;
                }
                return true;
            });
            // bar appears with a scale anchored near the top
            bar.setAlpha(0f); bar.setScaleX(.7f); bar.setScaleY(.7f);
            // The pivot sits slightly below the icon height, so the bar grows out from its upper
            // part rather than its centre.
            bar.setPivotY(isz * 1.2f);
            // The horizontal pivot is the strip's end edge when mine is true and its start edge
            // otherwise, matching col's alignment.
            bar.setPivotX(mine ? strip : 0f); // grow toward the message edge
            bar.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(180).start();
            // icon pop — elastic stagger
            for (int k = 0; k < tops.length; k++) {
                final View v = tops[k];
                // Each icon starts invisible and shifted down; the delays below stagger them 45 ms
                // apart from 60 ms, so icon 3 starts at 195 ms.
                v.setScaleX(0f); v.setScaleY(0f); v.setTranslationY(UI.dp(a, 18));
                v.animate().scaleX(1f).scaleY(1f).translationY(0)
                 .setStartDelay(k * 45L + 60).setDuration(320)
                 .setInterpolator(new android.view.animation.OvershootInterpolator(3f)).start();
            }
            col.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // two dots linking to the bubble
            LinearLayout dots = new LinearLayout(a);
            dots.setOrientation(LinearLayout.VERTICAL);
            dots.setGravity((mine ? Gravity.END : Gravity.START));
            View dcol = new View(a); dcol.setBackground(UI.rr(a, UI.CARD, 10));
            LinearLayout.LayoutParams dp1 = new LinearLayout.LayoutParams(UI.dp(a, 12), UI.dp(a, 12));
            dp1.setMargins(UI.dp(a, 28), UI.dp(a, 2), UI.dp(a, 28), 0);
            dots.addView(dcol, dp1);
            View dcol2 = new View(a); dcol2.setBackground(UI.rr(a, UI.CARD, 10));
            LinearLayout.LayoutParams dp2 = new LinearLayout.LayoutParams(UI.dp(a, 7), UI.dp(a, 7));
            dp2.setMargins(UI.dp(a, 33), UI.dp(a, 2), UI.dp(a, 33), UI.dp(a, 6));
            dots.addView(dcol2, dp2);
            col.addView(dots, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // The action list is built whether or not the reaction strip exists, and it is the last
        // child of col, below the strip and dots.
        listLayout.setOrientation(LinearLayout.VERTICAL);
        listLayout.setBackground(UI.rr(a, UI.CARD, 24));
        listLayout.setPadding(0, UI.dp(a, 6), 0, UI.dp(a, 6));
        listLayout.setElevation(UI.dp(a, 6));
        listLayout.setClickable(true); // don't dismiss when tapping the panel itself
        final TypedValue tv = new TypedValue();
        a.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true);
        for (int i = 0; i < options.size(); i++) {
            final int act = actions.get(i);
            TextView t = new TextView(a);
            t.setText(options.get(i));
            t.setTextSize(17);
            // Action code 5 is drawn in red; every other code is drawn in white.
            t.setTextColor(act == 5 ? 0xFFFF4D4D : 0xFFFFFFFF);
            t.setGravity(Gravity.CENTER_VERTICAL);
            t.setPadding(UI.dp(a, 20), UI.dp(a, 14), UI.dp(a, 28), UI.dp(a, 14));
            t.setMinWidth(UI.dp(a, 230));
            t.setBackgroundResource(tv.resourceId);
            // Dismisses first, then hands the row's action code to the callback.
            t.setOnClickListener(v -> { d.dismiss(); cb.act(act); });
            listLayout.addView(t);
        }
        col.addView(listLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // animate
        listLayout.setAlpha(0f);
        // The list slides up and fades in, starting 120 ms in, after the bar has begun appearing.
        listLayout.setTranslationY(UI.dp(a, 24));
        listLayout.animate().alpha(1f).translationY(0).setStartDelay(120).setDuration(220)
            .setInterpolator(new android.view.animation.DecelerateInterpolator()).start();

        // Both -1 values mean MATCH_PARENT, so root fills the dialog's content area.
        d.setContentView(root, new ViewGroup.LayoutParams(-1, -1));
        d.setCanceledOnTouchOutside(true);
        d.show();
        Window w = d.getWindow();
        // The window layout is applied after show(); the null check covers a dialog without a
        // window.
        if (w != null) { w.setLayout(-1,-1); }
    }

    // The emoji pop has finished: close the menu, then send the reaction.
    static void popDone(Dialog d, Cb cb, String em) { d.dismiss(); cb.react(em); }

    // The action list's fade has finished: hidden while the catalog is open, shown otherwise.
    static void listFaded(LinearLayout listLayout, boolean opening) { listLayout.setVisibility(opening ? View.GONE : View.VISIBLE); }
}
