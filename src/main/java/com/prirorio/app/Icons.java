/*
 * Draws one of 28 glyphs, chosen by the int code in kind, as strokes and fills in a unit square
 * that onDraw scales to the shorter side of the padded area and centres. The two static factories
 * wrap a glyph in square, dp-sized layout params and pass the view to UI.press; button also places
 * it in a FrameLayout with an oval background. The paint and path are reused by every draw, so
 * each branch sets its own paint style instead of relying on the previous draw. setKind and
 * setColor change this state and request a redraw.
 */
package com.prirorio.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/** Vector glyphs drawn to a unit square. */
public class Icons extends View {

    /**
     * Glyph codes run from 0 to 27 and are the values kind may hold; any other value reaches no
     * case in onDraw's switch, which has no default, so the view draws nothing.
     */
    static final int PLUS = 0, SEND = 1, FIRE = 2, IMAGE = 3, VIDEO = 4,
            CLIP = 5, MIC = 6, SMILE = 7, BACK = 8, PHONE = 9, MORE = 10,
            CLOSE = 11, MICOFF = 12, SPEAKER = 13, SPKOFF = 14, HANGUP = 15,
            FLIP = 16, REPLY = 17, CAMOFF = 18, GEAR = 19, CHECK = 20,
            PLAY = 21, PAUSE = 22, NEXT = 23, PREV = 24, HEART = 25,
            HEARTF = 26, MINI = 27;

    /**
     * kind selects the branch in onDraw and color is written into the paint at the start of every
     * draw, so a change to either appears on the next draw.
     */
    int kind, color;
    /**
     * Both objects are reused by every draw: path is reset near the start of onDraw, and the
     * stroke width is set back to the base value each time, undoing the thicker stroke one branch
     * sets.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path path = new Path();

    /**
     * Nothing is invalidated here because the view has not been drawn yet; later changes go
     * through setKind and setColor.
     */
    public Icons(Context c, int kind, int color) {
        super(c);
        this.kind = kind;
        this.color = color;
    }

    /** A bare glyph with padding. */
    public static View bare(Context c, int kind, int sizeDp, int color, int padDp) {
        // The padding is set on the glyph view itself, so the glyph square shrinks inside the
        // sizeDp box; for example, with sizeDp 24 and padDp 4 the square's side is 16 dp.
        View v = new Icons(c, kind, color);
        v.setPadding(UI.dp(c, padDp), UI.dp(c, padDp),
                UI.dp(c, padDp), UI.dp(c, padDp));
        v.setLayoutParams(new LinearLayout.LayoutParams(UI.dp(c, sizeDp), UI.dp(c, sizeDp)));
        UI.press(v);
        return v;
    }

    /** A circular button, filled or outlined, holding a glyph. */
    public static View button(Context c, int kind, int sizeDp, boolean filled, int fill, int ink) {
        FrameLayout btn = new FrameLayout(c);
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        // A filled button takes fill as its colour and gets no border. An outlined one stays
        // transparent with a 1.5 dp ring in ink, and fill is then unused.
        if (filled) gd.setColor(fill);
        else {
            gd.setColor(Color.TRANSPARENT);
            gd.setStroke(UI.dp(c, 1.5f), ink);
        }
        btn.setBackground(gd);
        // Each edge is padded by 26% of the side, leaving the glyph about 48% of it; for a 100 px
        // button, pad = round(26.0) = 26 and the glyph square is 100 - 52 = 48 px.
        int pad = Math.round(UI.dp(c, sizeDp) * 0.26f);
        // The glyph is always drawn in ink, whether the button is filled or outlined.
        btn.addView(new Icons(c, kind, ink), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        btn.setPadding(pad, pad, pad, pad);
        btn.setLayoutParams(new LinearLayout.LayoutParams(UI.dp(c, sizeDp), UI.dp(c, sizeDp)));
        UI.press(btn);
        return btn;
    }

    /**
     * invalidate makes the next onDraw pick up the new code.
     */
    public void setKind(int kind) { this.kind = kind; invalidate(); }
    public void setColor(int color) { this.color = color; invalidate(); }

    @Override
    public void onDraw(Canvas c) {
        // The glyph square's side is the shorter edge of the area inside the padding.
        float w = getWidth() - getPaddingLeft() - getPaddingRight(), h = getHeight() - getPaddingTop() - getPaddingBottom();
        float s = Math.min(w, h);
        // A view with no room left inside its padding yields zero or a negative side; returning
        // here avoids scaling the canvas by that value.
        if (s <= 0) return;
        // The save and the matching restore at the end undo the translate, scale and any rotation,
        // so they do not leak into later drawing on the same canvas.
        c.save();
        // Centres the square on the longer axis. For a 100x60 view without padding, s = 60 and the
        // shift is (20, 0).
        c.translate(getPaddingLeft() + (w - s) / 2f, getPaddingTop() + (h - s) / 2f);
        // After scaling, one unit equals the square's side, so the 0.075 stroke width below is
        // 7.5% of it; a 48 px square gets a 3.6 px stroke.
        c.scale(s, s);
        paint.setColor(color);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(0.075f);
        path.reset();
        int k = kind;
        // HANGUP reuses the PHONE geometry turned 135 degrees about the centre. Only the local
        // copy k is rewritten, so kind still reads HANGUP on the next draw.
        if (k == HANGUP) { c.rotate(135, 0.5f, 0.5f); k = PHONE; }
        switch (k) {
            case PLUS:
                paint.setStyle(Paint.Style.STROKE);
                c.drawLine(0.5f, 0.22f, 0.5f, 0.78f, paint);
                c.drawLine(0.22f, 0.5f, 0.78f, 0.5f, paint);
                break;
            case SEND:
                paint.setStyle(Paint.Style.FILL);
                path.moveTo(0.2f, 0.22f);
                path.lineTo(0.82f, 0.5f);
                path.lineTo(0.2f, 0.78f);
                path.lineTo(0.34f, 0.5f);
                path.close();
                c.drawPath(path, paint);
                break;
            case FIRE:
                paint.setStyle(Paint.Style.FILL);
                path.moveTo(0.52f, 0.06f);
                path.cubicTo(0.74f, 0.28f, 0.82f, 0.44f, 0.82f, 0.62f);
                path.cubicTo(0.82f, 0.8f, 0.68f, 0.94f, 0.5f, 0.94f);
                path.cubicTo(0.32f, 0.94f, 0.18f, 0.8f, 0.18f, 0.62f);
                path.cubicTo(0.18f, 0.48f, 0.28f, 0.38f, 0.36f, 0.28f);
                path.cubicTo(0.4f, 0.38f, 0.44f, 0.42f, 0.5f, 0.44f);
                path.cubicTo(0.52f, 0.3f, 0.46f, 0.18f, 0.52f, 0.06f);
                path.close();
                c.drawPath(path, paint);
                break;
            case IMAGE:
                paint.setStyle(Paint.Style.STROKE);
                c.drawRoundRect(0.14f, 0.2f, 0.86f, 0.8f, 0.1f, 0.1f, paint);
                c.drawCircle(0.36f, 0.4f, 0.06f, paint);
                path.moveTo(0.16f, 0.74f); path.lineTo(0.4f, 0.54f); path.lineTo(0.56f, 0.68f);
                path.lineTo(0.68f, 0.56f); path.lineTo(0.84f, 0.72f);
                c.drawPath(path, paint);
                break;
            case VIDEO:
                paint.setStyle(Paint.Style.STROKE);
                c.drawRoundRect(0.12f, 0.26f, 0.64f, 0.74f, 0.09f, 0.09f, paint);
                paint.setStyle(Paint.Style.FILL);
                path.moveTo(0.7f, 0.45f); path.lineTo(0.88f, 0.32f); path.lineTo(0.88f, 0.68f);
                path.lineTo(0.7f, 0.55f); path.close();
                c.drawPath(path, paint);
                break;
            case CLIP:
                paint.setStyle(Paint.Style.STROKE);
                path.moveTo(0.68f, 0.32f); path.lineTo(0.68f, 0.66f);
                // With forceMoveTo false, each arc joins the current point with a straight
                // segment, so the whole shape stays one connected stroke.
                path.arcTo(new RectF(0.38f, 0.51f, 0.68f, 0.81f), 0, 180, false);
                path.lineTo(0.38f, 0.26f);
                path.arcTo(new RectF(0.38f, 0.17f, 0.56f, 0.35f), 180, 180, false);
                path.lineTo(0.56f, 0.6f);
                c.drawPath(path, paint);
                break;
            case MIC:
                paint.setStyle(Paint.Style.FILL);
                c.drawRoundRect(0.4f, 0.12f, 0.6f, 0.56f, 0.1f, 0.1f, paint);
                paint.setStyle(Paint.Style.STROKE);
                // Android measures angles clockwise from three o'clock with y pointing down, so a
                // 0 to 180 sweep draws the lower half of the oval.
                c.drawArc(new RectF(0.28f, 0.3f, 0.72f, 0.72f), 0, 180, false, paint);
                c.drawLine(0.5f, 0.72f, 0.5f, 0.88f, paint);
                c.drawLine(0.38f, 0.88f, 0.62f, 0.88f, paint);
                break;
            case SMILE:
                paint.setStyle(Paint.Style.STROKE);
                c.drawCircle(0.5f, 0.5f, 0.37f, paint);
                paint.setStyle(Paint.Style.FILL);
                c.drawCircle(0.38f, 0.42f, 0.045f, paint);
                c.drawCircle(0.62f, 0.42f, 0.045f, paint);
                paint.setStyle(Paint.Style.STROKE);
                c.drawArc(new RectF(0.32f, 0.34f, 0.68f, 0.7f), 25, 130, false, paint);
                break;
            case BACK:
                paint.setStyle(Paint.Style.STROKE);
                c.drawLine(0.22f, 0.5f, 0.78f, 0.5f, paint);
                path.moveTo(0.46f, 0.24f); path.lineTo(0.2f, 0.5f); path.lineTo(0.46f, 0.76f);
                c.drawPath(path, paint);
                break;
            case PHONE:
                paint.setStyle(Paint.Style.STROKE);
                // This thicker stroke lasts only until the next draw resets the width, and HANGUP
                // gets it too because it falls through to this case.
                paint.setStrokeWidth(0.13f);
                c.drawArc(new RectF(0.14f, 0.14f, 0.9f, 0.9f), 95, 75, false, paint);
                paint.setStyle(Paint.Style.FILL);
                c.drawCircle(0.28f, 0.8f, 0.085f, paint);
                c.drawCircle(0.2f, 0.62f, 0.085f, paint);
                break;
            case MORE:
                paint.setStyle(Paint.Style.FILL);
                // The three dots sit on the centre line at y = 0.24, 0.50 and 0.76.
                for (int i = 0; i < 3; i++) c.drawCircle(0.5f, 0.24f + i * 0.26f, 0.07f, paint);
                break;
            case CLOSE:
                paint.setStyle(Paint.Style.STROKE);
                c.drawLine(0.28f, 0.28f, 0.72f, 0.72f, paint);
                c.drawLine(0.72f, 0.28f, 0.28f, 0.72f, paint);
                break;
            case MICOFF:
                paint.setStyle(Paint.Style.FILL);
                c.drawRoundRect(0.4f, 0.12f, 0.6f, 0.56f, 0.1f, 0.1f, paint);
                paint.setStyle(Paint.Style.STROKE);
                c.drawArc(new RectF(0.28f, 0.3f, 0.72f, 0.72f), 0, 180, false, paint);
                c.drawLine(0.5f, 0.72f, 0.5f, 0.88f, paint);
                c.drawLine(0.38f, 0.88f, 0.62f, 0.88f, paint);
                // MICOFF repeats the MIC drawing and adds one diagonal stroke across it.
                c.drawLine(0.2f, 0.18f, 0.8f, 0.82f, paint);
                break;
            case SPEAKER:
            case SPKOFF:
                paint.setStyle(Paint.Style.FILL);
                path.moveTo(0.16f, 0.4f); path.lineTo(0.32f, 0.4f); path.lineTo(0.5f, 0.24f);
                path.lineTo(0.5f, 0.76f); path.lineTo(0.32f, 0.6f); path.lineTo(0.16f, 0.6f);
                path.close();
                c.drawPath(path, paint);
                paint.setStyle(Paint.Style.STROKE);
                // SPEAKER and SPKOFF share the filled body drawn above and differ only in what is
                // drawn to its right.
                if (k == SPEAKER) {
                    c.drawArc(new RectF(0.38f, 0.34f, 0.7f, 0.66f), -55, 110, false, paint);
                    c.drawArc(new RectF(0.3f, 0.2f, 0.86f, 0.8f), -50, 100, false, paint);
                } else {
                    c.drawLine(0.64f, 0.38f, 0.86f, 0.62f, paint);
                    c.drawLine(0.86f, 0.38f, 0.64f, 0.62f, paint);
                }
                break;
            case FLIP:
                paint.setStyle(Paint.Style.STROKE);
                c.drawArc(new RectF(0.2f, 0.2f, 0.8f, 0.8f), 200, 140, false, paint);
                path.moveTo(0.8f, 0.22f); path.lineTo(0.8f, 0.4f); path.lineTo(0.62f, 0.4f);
                c.drawPath(path, paint);
                // Without this reset, the second drawPath would draw the first hook again along
                // with the new one.
                path.reset();
                c.drawArc(new RectF(0.2f, 0.2f, 0.8f, 0.8f), 20, 140, false, paint);
                path.moveTo(0.2f, 0.78f); path.lineTo(0.2f, 0.6f); path.lineTo(0.38f, 0.6f);
                c.drawPath(path, paint);
                break;
            case REPLY:
                paint.setStyle(Paint.Style.STROKE);
                path.moveTo(0.42f, 0.26f); path.lineTo(0.18f, 0.5f); path.lineTo(0.42f, 0.74f);
                c.drawPath(path, paint);
                // The path is cleared so that the arrowhead already drawn is not drawn a second
                // time with the shaft.
                path.reset();
                path.moveTo(0.18f, 0.5f); path.lineTo(0.56f, 0.5f);
                path.quadTo(0.82f, 0.5f, 0.82f, 0.78f);
                c.drawPath(path, paint);
                break;
            case CAMOFF:
                paint.setStyle(Paint.Style.STROKE);
                c.drawRoundRect(0.12f, 0.26f, 0.64f, 0.74f, 0.09f, 0.09f, paint);
                paint.setStyle(Paint.Style.FILL);
                path.moveTo(0.7f, 0.45f); path.lineTo(0.88f, 0.32f); path.lineTo(0.88f, 0.68f);
                path.lineTo(0.7f, 0.55f); path.close();
                c.drawPath(path, paint);
                paint.setStyle(Paint.Style.STROKE);
                // CAMOFF repeats the VIDEO drawing and adds a diagonal stroke across it.
                c.drawLine(0.18f, 0.16f, 0.82f, 0.84f, paint);
                break;
            case GEAR:
                paint.setStyle(Paint.Style.STROKE);
                c.drawCircle(0.5f, 0.5f, 0.15f, paint);
                // Eight spokes run outward from radius 0.27 to 0.38 at 45-degree steps. For
                // example, i = 2 gives 90 degrees, so cos = 0 and sin = 1, and the spoke runs from
                // (0.5, 0.77) to (0.5, 0.88), straight down because y grows downward.
                for (int i = 0; i < 8; i++) {
                    double ang = i * Math.PI / 4;
                    float cx = (float) Math.cos(ang), cy = (float) Math.sin(ang);
                    c.drawLine(0.5f + cx * 0.27f, 0.5f + cy * 0.27f,
                            0.5f + cx * 0.38f, 0.5f + cy * 0.38f, paint);
                }
                c.drawCircle(0.5f, 0.5f, 0.27f, paint);
                break;
            case CHECK:
                paint.setStyle(Paint.Style.STROKE);
                path.moveTo(0.24f, 0.52f); path.lineTo(0.43f, 0.7f); path.lineTo(0.76f, 0.32f);
                c.drawPath(path, paint);
                break;
            case PLAY:
                paint.setStyle(Paint.Style.FILL);
                path.moveTo(0.32f, 0.2f); path.lineTo(0.8f, 0.5f); path.lineTo(0.32f, 0.8f);
                path.close();
                c.drawPath(path, paint);
                break;
            case PAUSE:
                paint.setStyle(Paint.Style.FILL);
                c.drawRoundRect(0.26f, 0.2f, 0.43f, 0.8f, 0.04f, 0.04f, paint);
                c.drawRoundRect(0.57f, 0.2f, 0.74f, 0.8f, 0.04f, 0.04f, paint);
                break;
            case NEXT:
                paint.setStyle(Paint.Style.FILL);
                path.moveTo(0.22f, 0.24f); path.lineTo(0.62f, 0.5f); path.lineTo(0.22f, 0.76f); path.close();
                c.drawPath(path, paint);
                c.drawRoundRect(0.66f, 0.24f, 0.78f, 0.76f, 0.03f, 0.03f, paint);
                break;
            case PREV:
                paint.setStyle(Paint.Style.FILL);
                path.moveTo(0.78f, 0.24f); path.lineTo(0.38f, 0.5f); path.lineTo(0.78f, 0.76f); path.close();
                c.drawPath(path, paint);
                // PREV is NEXT mirrored about x = 0.5: the triangle points left and the bar sits
                // on the left.
                c.drawRoundRect(0.22f, 0.24f, 0.34f, 0.76f, 0.03f, 0.03f, paint);
                break;
            case HEART:
            case HEARTF:
                // The filled variant uses FILL_AND_STROKE, so the filled heart keeps the same
                // outer edge, stroke width included, as the outlined one.
                paint.setStyle(k == HEARTF ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
                path.moveTo(0.5f, 0.8f);
                path.cubicTo(0.12f, 0.54f, 0.18f, 0.22f, 0.36f, 0.22f);
                path.cubicTo(0.44f, 0.22f, 0.5f, 0.28f, 0.5f, 0.34f);
                path.cubicTo(0.5f, 0.28f, 0.56f, 0.22f, 0.64f, 0.22f);
                path.cubicTo(0.82f, 0.22f, 0.88f, 0.54f, 0.5f, 0.8f);
                path.close();
                c.drawPath(path, paint);
                break;
            case MINI:
                paint.setStyle(Paint.Style.STROKE);
                path.moveTo(0.22f, 0.36f); path.lineTo(0.5f, 0.64f); path.lineTo(0.78f, 0.36f);
                c.drawPath(path, paint);
                break;
        }
        c.restore();
    }
}
