/*
 * Shows a bitmap scaled to fit the view, draws text items over it in image coordinates, and
 * darkens everything outside a crop rectangle that has a frame, a thirds grid and four corner
 * handles. Each draw first calls fit, so the scale and origin that toX, toY and viewRect use
 * follow the current view size. A touch press picks one mode: dragging the topmost text under the
 * finger, resizing the crop from a corner against the fixed opposite corner, or moving the whole
 * crop. Move events then act on that mode. render copies the crop region, with its texts, into a
 * new bitmap at image resolution.
 */
package com.prirorio.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Photo canvas: view<->image mapping, drawing, draggable texts and an adjustable crop */
public class EditorView extends View {
    /**
     * Position is the centre of the text block in image coordinates, and s may hold several lines
     * separated by newline characters.
     */
    public static class TextItem {
        String s;
        int color;
        float size;
        float x, y;
    }
    /**
     * Called from the long-press detector with the text under the finger, after the drag mode has
     * been cleared.
     */
    public interface TextListener { void onLong(TextItem t); }

    Bitmap bmp;
    final RectF crop = new RectF();          // image coordinates
    float aspect = 0f;                              // 0 = free, otherwise width / height ratio
    final List<TextItem> texts = new ArrayList<>();
    float scale = 1f, originX, originY;             // zoom and offset of the image in the view
    /**
     * Text being dragged in mode 3; it is set on press and cleared on up or cancel.
     */
    TextItem dragT;
    /**
     * Distance from the press point to the text centre, so the text keeps its grab offset and its
     * centre does not jump under the finger.
     */
    float dragOffsetX, dragOffsetY;
    final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Paint overlayPaint = new Paint();
    final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixels per dp, used for padding, touch tolerance, handle radius and line widths.
     */
    final float dp = getResources().getDisplayMetrics().density;
    TextListener textListener;
    final GestureDetector gestureDetector;

    public EditorView(Context ctx) {
        super(ctx);
        // A long press on a text resets mode to 0, so later moves stop dragging it, and then hands
        // the text to the listener.
        gestureDetector = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener(){
            @Override public void onLongPress(MotionEvent e) {
                TextItem hit = hitText(toX(e.getX()), toY(e.getY()));
                if (hit != null && textListener != null) {
                    mode = 0;
                    textListener.onLong(hit);
                }
            }
        });
    }

    float lastX, lastY;   // last touch point in image coordinates
    int mode;         // 0 = none, 1 = crop move, 2 = crop corner, 3 = text move
    int handle;       // index of the touched crop corner, -1 if none
    float anchorX, anchorY;  // opposite corner during resizing

    /**
     * If lo exceeds hi the result is lo, e.g. clamp(5, 10, 3) gives 10.
     */
    public static float clamp(float v, float lo, float hi) {
		return Math.max(lo, Math.min(hi, v));
	}

    /**
     * Resets the crop to the whole image; the bitmap must be non-null because its size is read.
     */
    public void setBitmap(Bitmap b) { bmp = b; crop.set(0, 0, b.getWidth(), b.getHeight()); invalidate(); }
    /**
     * Centres the largest crop of ratio a that fits the image. For a 1000x600 image with a = 1, ch
     * starts at 1000, exceeds 600, and the crop becomes 600x600 with left 200. A ratio of 0 or
     * less keeps the current crop and only frees later corner drags.
     */
    public void setAspect(float a) { 
        aspect = a;
        if (a <= 0 || bmp == null) { invalidate(); return; }
        float w = bmp.getWidth(), h = bmp.getHeight(), cw = w, ch = w / a;  // crop has max size within aspect ratio
        if (ch > h) { ch = h; cw = ch * a; }
        crop.set((w - cw) / 2, (h - ch) / 2, (w + cw) / 2, (h + ch) / 2);
        invalidate();
    }

    // View -> image coordinates
    public float toX(float vx) { return (vx - originX) / scale; }
    public float toY(float vy) { return (vy - originY) / scale; }

    /**
     * A new text starts at the crop centre and is drawn above earlier items because it goes last
     * in the list.
     */
    public TextItem addText(String text, int color, float size) {
        TextItem t = new TextItem();
        t.s = text; t.color = color; t.size = size;
        t.x = crop.centerX(); t.y = crop.centerY();
        texts.add(t);
        invalidate();
        return t;
    }

    public void remove(TextItem t) { texts.remove(t); invalidate(); }

    // Image coordinates to View coordinates
    public RectF viewRect(RectF r) {
        // Uses the same scale and origin as the canvas transform in onDraw, so the rects line up
        // with the drawn bitmap.
        return new RectF(originX + r.left * scale, originY + r.top * scale,
                originX + r.right * scale, originY + r.bottom * scale);
    }

    // Line height of a text item
    public static float lineH(TextItem t) { return t.size * 1.15f; }

    /**
     * Measures the widest line with the bold typeface that drawText uses and stacks line heights,
     * giving a box centred on the text position; an empty string still counts as one line.
     */
    public static RectF bounds(TextItem t) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(t.size);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        String[] lines = t.s.split("\n");
        float w = 0;
        for (String l : lines) w = Math.max(w, p.measureText(l));
        float h = lineH(t) * Math.max(1, lines.length);
        return new RectF(t.x - w / 2, t.y - h / 2, t.x + w / 2, t.y + h / 2);
    }

    /**
     * Works in view pixels and checks corners in the order top-left, top-right, bottom-right,
     * bottom-left, returning the first within 30 dp; onTouchEvent depends on this order when it
     * takes index plus two as the opposite corner.
     */
    public int hitHandle(float x, float y) {
        RectF r = viewRect(crop);
        float[] cx = {r.left, r.right, r.right, r.left};
        float[] cy = {r.top, r.top, r.bottom, r.bottom};
        float tol = 30 * dp;
        for (int i = 0; i < 4; i++)
            if (Math.hypot(x - cx[i], y - cy[i]) <= tol) return i;
        return -1;
    }

    /**
     * Walks from the last item down so the text drawn on top wins; the 12-unit margin is divided
     * by scale, so it stays about 12 view pixels at any zoom.
     */
    public TextItem hitText(float ix, float iy) {
        for (int i = texts.size() - 1; i >= 0; i--) {
            RectF b = bounds(texts.get(i));
            b.inset(-12 / scale, -12 / scale);
            if (b.contains(ix, iy)) return texts.get(i);
        }
        return null;
    }

    /**
     * Keeps the crop size and stops it leaving the image; e.g. a 300-wide crop in a 1000-wide
     * image can start no further right than 700.
     */
    public void moveCrop(float dx, float dy) {
        float w = crop.width(), h = crop.height();
        float nl = clamp(crop.left + dx, 0, bmp.getWidth() - w);
        float nt = clamp(crop.top + dy, 0, bmp.getHeight() - h);
        crop.set(nl, nt, nl + w, nt + h);
    }

    /**
     * The signs pick the side of the anchor the finger is on, and the size is limited to the space
     * between the anchor and that image edge. With a ratio set, the height follows the width and
     * both shrink together if either overflows. A result under 40 pixels on either side is
     * ignored, so the previous crop stays.
     */
    public void dragCorner(float ix, float iy) {
        float iw = bmp.getWidth(), ih = bmp.getHeight();
        float px = clamp(ix, 0, iw), py = clamp(iy, 0, ih);
        float sx = px >= anchorX ? 1 : -1, sy = py >= anchorY ? 1 : -1;
        float nw = Math.abs(px - anchorX), nh = Math.abs(py - anchorY);
        if (aspect > 0) nh = nw / aspect;
        float maxW = sx > 0 ? iw - anchorX : anchorX;
        float maxH = sy > 0 ? ih - anchorY : anchorY;
        if (nw > maxW) { nw = maxW; if (aspect > 0) nh = nw / aspect; }
        if (nh > maxH) { nh = maxH; if (aspect > 0) nw = nh * aspect; }
        if (nw < 40 || nh < 40) return;
        float nx = anchorX + sx * nw, ny = anchorY + sy * nh;
        crop.set(Math.min(anchorX, nx), Math.min(anchorY, ny), Math.max(anchorX, nx), Math.max(anchorY, ny));
    }

    public void drawTexts(Canvas c) {
        for (TextItem t : texts) drawText(c, t);
    }

    /**
     * Each line is drawn twice, first as a black round-joined stroke 14% of the size wide and then
     * filled in the item colour on top, which gives an outline.
     */
    public static void drawText(Canvas c, TextItem t) {
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setTextAlign(Paint.Align.CENTER);
        fill.setTextSize(t.size);
        fill.setTypeface(Typeface.DEFAULT_BOLD);
        String[] lines = t.s.split("\n");
        float lh = lineH(t);
        // Raises the first baseline by half the extra lines, e.g. three lines of size 20 (height
        // 23) start 23 above t.y. The font-metrics shift then centres the glyphs rather than the
        // baselines.
        float startY = t.y - lh * (lines.length - 1) / 2;
        Paint.FontMetrics fm = fill.getFontMetrics();
        startY -= (fm.ascent + fm.descent) / 2;  // center lines vertically
        for (int i = 0; i < lines.length; i++) {
            float ly = startY + i * lh;
            Paint stroke = new Paint(fill);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(t.size * 0.14f);
            stroke.setStrokeJoin(Paint.Join.ROUND);
            stroke.setColor(Color.BLACK);
            c.drawText(lines[i], t.x, ly, stroke);
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(t.color);
            c.drawText(lines[i], t.x, ly, fill);
        }
    }

    /**
     * Texts share the save/restore with the bitmap so they scale with it; the overlay and frame
     * come afterwards in view coordinates, so their widths stay in dp.
     */
    @Override public void onDraw(Canvas c) {
        if (bmp == null) return;
        fit();
        c.drawColor(Color.BLACK);
        // Draw photo and texts
        c.save();
        c.translate(originX, originY);
        c.scale(scale, scale);
        c.drawBitmap(bmp, 0, 0, bitmapPaint);
        drawTexts(c);
        c.restore();
        // Darkened area outside of crop
        RectF cr = viewRect(crop);
        RectF img = new RectF(originX, originY, originX + bmp.getWidth() * scale, originY + bmp.getHeight() * scale);
        overlayPaint.setColor(0xAA000000);
        // The four bands above, below, left and right of the crop cover the image outside it
        // without overlapping, so the shade stays even.
        c.drawRect(img.left, img.top, img.right, cr.top, overlayPaint);
        c.drawRect(img.left, cr.bottom, img.right, img.bottom, overlayPaint);
        c.drawRect(img.left, cr.top, cr.left, cr.bottom, overlayPaint);
        c.drawRect(cr.right, cr.top, img.right, cr.bottom, overlayPaint);
        // Frame, grid and corner handles
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(2 * dp);
        c.drawRect(cr, linePaint);
        linePaint.setStrokeWidth(0.7f * dp);
        linePaint.setColor(0x88FFFFFF);
        // i = 1 and 2 give the two inner lines each way, which split the crop into thirds.
        for (int i = 1; i < 3; i++) {
            c.drawLine(cr.left + cr.width() * i / 3, cr.top, cr.left + cr.width() * i / 3, cr.bottom, linePaint);
            c.drawLine(cr.left, cr.top + cr.height() * i / 3, cr.right, cr.top + cr.height() * i / 3, linePaint);
        }
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(Color.WHITE);
        float[] hx = {cr.left, cr.right, cr.right, cr.left};
        float[] hy = {cr.top, cr.top, cr.bottom, cr.bottom};
        for (int i = 0; i < 4; i++) c.drawCircle(hx[i], hy[i], 7 * dp, linePaint);
    }

    /**
     * Takes the smaller axis ratio so the whole image fits within 16 dp of padding, then centres
     * it; a 1000x500 image in a 1032x1000 view at dp 1 gets scale min(1, 1.936) = 1 and origin
     * (16, 250). The 0.01 floor keeps scale positive for toX and toY, which divide by it.
     */
    public void fit() {
        float pad = 16 * dp;
        scale = Math.max(0.01f, Math.min((getWidth() - 2 * pad) / bmp.getWidth(), (getHeight() - 2 * pad) / bmp.getHeight()));
        originX = (getWidth() - bmp.getWidth() * scale) / 2;
        originY = (getHeight() - bmp.getHeight() * scale) / 2;
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (bmp == null) return false;
        // The detector sees every event first so it can time a long press; the switch below still
        // handles the same event.
        gestureDetector.onTouchEvent(e);
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float ix = toX(x), iy = toY(y);
                TextItem t = hitText(ix, iy);
                dragT = t;
                // Texts are tested before handles, so a text lying over a corner takes the press.
                if (t != null) { mode = 3; dragOffsetX = t.x - ix; dragOffsetY = t.y - iy; break; } // If user press on text -> drag text
                int h = hitHandle(x, y);
                handle = h;
                if (h >= 0) {
                    float[] cx = {crop.left, crop.right, crop.right, crop.left};
                    float[] cy = {crop.top, crop.top, crop.bottom, crop.bottom};
                    // Index 0 (top-left) pairs with 2 (bottom-right) and 1 with 3.
                    int oppo = (h + 2) % 4;
                    anchorX = cx[oppo]; anchorY = cy[oppo];
                    mode = 2; 
                } else if (viewRect(crop).contains(x, y)) {	// If user press on crop -> drag crop
                    mode = 1;
                    lastX = toX(x); lastY = toY(y);
                } else mode = 0;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // A text follows the finger plus its grab offset. A crop move applies the change
                // since the last event and stores the new point even when clamping absorbed part
                // of the change. A corner drag passes the absolute point.
                if (mode == 3 && dragT != null) { dragT.x = toX(x) + dragOffsetX; dragT.y = toY(y) + dragOffsetY; invalidate();}
                else if (mode == 1) { float nx = toX(x), ny = toY(y); moveCrop(nx - lastX, ny - lastY); lastX = nx; lastY = ny; invalidate();}
                else if (mode == 2) { dragCorner(toX(x), toY(y)); invalidate();}
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = 0; dragT = null;
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view whatever mode was
        // chosen.
        return true;
    }

    // Renders the cropped image with its texts
    public Bitmap render() {
        // Rounds and clamps the crop to whole pixels inside the bitmap, at least 1x1, then shifts
        // the drawing by the crop origin; e.g. crop left 200.4 and width 599.6 in a 1000-wide
        // image give l = 200 and w = 600.
        int l = Math.round(clamp(crop.left, 0, bmp.getWidth() - 1));
        int t = Math.round(clamp(crop.top, 0, bmp.getHeight() - 1));
        int w = Math.max(1, Math.min(Math.round(crop.width()), bmp.getWidth() - l));
        int h = Math.max(1, Math.min(Math.round(crop.height()), bmp.getHeight() - t));
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        c.translate(-l, -t);
        c.drawBitmap(bmp, 0, 0, bitmapPaint);
        drawTexts(c);
        return out;
    }
}
