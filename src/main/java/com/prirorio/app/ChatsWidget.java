package com.prirorio.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;

import java.util.List;

/**
 * Home-screen widget with all chats (a list fed by ChatsWidgetService); the nested Latest is the
 * second widget, with tiles for the four newest chats. Both share the widget_chats frame.
 */
public class ChatsWidget extends AppWidgetProvider {
    static final Handler H = new Handler(Looper.getMainLooper());
    static volatile Context app;
    static final Runnable PUSH = () -> updateAll(app);

    /** The latest-four widget: needs its own class, as one receiver has one provider info. */
    public static class Latest extends ChatsWidget {
        @Override boolean latest() { return true; }
    }

    boolean latest() { return false; }

    @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        RemoteViews rv = build(c, latest());
        for (int id : ids) m.updateAppWidget(id, rv);
        if (!latest()) m.notifyAppWidgetViewDataChanged(ids, R.id.list);
    }

    /**
     * Chats changed. Store calls this inside its locks, from any thread, on every message: it only
     * schedules one redraw per burst on the main thread, after the lock is released.
     */
    static void refresh(Context c) {
        try {
            app = c.getApplicationContext();
            H.removeCallbacks(PUSH);
            H.postDelayed(PUSH, 400);
        } catch (Exception ignored) {}
    }

    /** Redraws every instance of both widgets now (also after the look changed). */
    static void updateAll(Context c) {
        try {
            AppWidgetManager m = AppWidgetManager.getInstance(c);
            int[] all = m.getAppWidgetIds(new ComponentName(c, ChatsWidget.class));
            int[] four = m.getAppWidgetIds(new ComponentName(c, Latest.class));
            if (all.length > 0) {
                RemoteViews rv = build(c, false);
                for (int id : all) m.updateAppWidget(id, rv);
                m.notifyAppWidgetViewDataChanged(all, R.id.list);
            }
            if (four.length > 0) {
                RemoteViews rv = build(c, true);
                for (int id : four) m.updateAppWidget(id, rv);
            }
        } catch (Exception ignored) {}
    }

    static RemoteViews build(Context c, boolean latest) {
        Store.init(c);
        Context l = BaseAct.loc(c);
        RemoteViews rv = new RemoteViews(c.getPackageName(), R.layout.widget_chats);
        rv.setTextViewText(R.id.title, l.getString(R.string.app_name));
        rv.setTextColor(R.id.title, UI.ACC);
        rv.setOnClickPendingIntent(R.id.title, PendingIntent.getActivity(c, 0,
                new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        if (latest) {
            rv.setViewVisibility(R.id.list, View.GONE);
            rv.removeAllViews(R.id.row);
            List<ChatsWidgetService.Item> items = ChatsWidgetService.Factory.load(c, true);
            int n = 0;
            for (ChatsWidgetService.Item it : items) {
                RemoteViews t = new RemoteViews(c.getPackageName(), R.layout.widget_tile);
                t.setTextViewText(R.id.name, it.name);
                badge(t, R.id.count, it.unread);
                t.setImageViewBitmap(R.id.av, avatar(c, it.id, it.name, 48));
                // One request code per tile, or the tiles would share one PendingIntent.
                t.setOnClickPendingIntent(R.id.tile, PendingIntent.getActivity(c, ++n, chat(c).putExtra("id", it.id),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                rv.addView(R.id.row, t);
            }
            rv.setViewVisibility(R.id.empty, items.isEmpty() ? View.VISIBLE : View.GONE);
        } else {
            rv.setViewVisibility(R.id.row, View.GONE);
            rv.setRemoteAdapter(R.id.list, new Intent(c, ChatsWidgetService.class));
            rv.setEmptyView(R.id.list, R.id.empty);
            // Mutable, so each row's fill-in intent can add its chat id.
            rv.setPendingIntentTemplate(R.id.list, PendingIntent.getActivity(c, 0, chat(c),
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return rv;
    }

    static Intent chat(Context c) {
        return new Intent(c, ChatActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Unread badge as in MainActivity: hidden at 0, capped at "99+", on the accent colour. */
    static void badge(RemoteViews rv, int id, int n) {
        rv.setTextViewText(id, n > 99 ? "99+" : String.valueOf(n));
        rv.setViewVisibility(id, n > 0 ? View.VISIBLE : View.GONE);
        // Older systems cannot tint through RemoteViews; they keep widget_badge's default accent.
        if (Build.VERSION.SDK_INT >= 31) {
            rv.setColorStateList(id, "setBackgroundTintList", ColorStateList.valueOf(UI.ACC));
            rv.setTextColor(id, UI.DARKTXT);
        }
    }

    /**
     * UI.chatAvatar drawn into a bitmap, since RemoteViews cannot carry views. At most 96 px, as
     * every bitmap travels to the launcher in the update.
     */
    static Bitmap avatar(Context c, String id, String name, int dp) {
        int full = UI.dp(c, dp), px = Math.min(full, 96);
        View v = UI.chatAvatar(c, id, name, dp);
        int spec = View.MeasureSpec.makeMeasureSpec(full, View.MeasureSpec.EXACTLY);
        v.measure(spec, spec);
        v.layout(0, 0, full, full);
        Bitmap b = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(b);
        cv.scale(px / (float) full, px / (float) full);
        // Drawing into a bitmap ignores the view's outline clip, so the circle is clipped here.
        if (v.getClipToOutline()) {
            Path p = new Path();
            p.addCircle(full / 2f, full / 2f, full / 2f, Path.Direction.CW);
            cv.clipPath(p);
        }
        v.draw(cv);
        return b;
    }
}
