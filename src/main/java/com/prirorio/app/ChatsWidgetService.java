package com.prirorio.app;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Rows of the all-chats widget: the chats of the main list, one widget_item each. */
public class ChatsWidgetService extends RemoteViewsService {
    @Override public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new Factory(getApplicationContext());
    }

    /** One chat as the widgets show it. */
    static final class Item {
        String id, name, prev;
        int unread;
        long ts;    // last message, 0 when the chat is empty
        long key;   // sort key, larger first
    }

    static final class Factory implements RemoteViewsFactory {
        final Context c;
        List<Item> items = new ArrayList<>();

        Factory(Context c) { this.c = c; }

        public void onCreate() {}
        public void onDestroy() {}
        // Runs on a binder thread after ChatsWidget notifies a change.
        public void onDataSetChanged() { items = load(c, false); }
        public int getCount() { return items.size(); }
        public RemoteViews getLoadingView() { return null; }
        public int getViewTypeCount() { return 1; }
        public long getItemId(int i) { return i; }
        public boolean hasStableIds() { return false; }

        public RemoteViews getViewAt(int i) {
            Item it = items.get(i);
            RemoteViews rv = new RemoteViews(c.getPackageName(), R.layout.widget_item);
            rv.setTextViewText(R.id.name, it.name);
            rv.setTextViewText(R.id.prev, it.prev);
            ChatsWidget.badge(rv, R.id.badge, it.unread);
            rv.setImageViewBitmap(R.id.av, ChatsWidget.avatar(c, it.id, it.name, 40));
            // Merged into the list's template, which starts ChatActivity.
            rv.setOnClickFillInIntent(R.id.row, new Intent().putExtra("id", it.id));
            return rv;
        }

        /**
         * The chats MainActivity lists outside the archive, in its order (saved, official, pinned,
         * then by last message). latest: only chats with messages, newest first, at most four.
         */
        static List<Item> load(Context c, boolean latest) {
            Store.init(c);
            // Expired messages must not show; this refreshes the widgets again only if some went.
            Store.purgeAll();
            Context l = BaseAct.loc(c);
            boolean text = Store.b("widget_text", false);
            Set<String> arch = Store.archived();
            List<Item> out = new ArrayList<>();
            for (String id : Store.allChats()) {
                if (Store.isHidden(id) || arch.contains(id)) continue;
                Item it = new Item();
                it.id = id;
                it.name = Store.display(l, id);
                JSONArray msgs = Store.msgs(id);
                String prev = "";
                if (msgs.length() > 0) {
                    JSONObject m = msgs.optJSONObject(msgs.length() - 1);
                    // With widget_text off the home screen shows that something is there, not what.
                    if (m != null) { it.ts = m.optLong("ts"); prev = text ? Store.label(m) : l.getString(R.string.message); }
                }
                if (latest && it.ts == 0) continue;
                JSONObject g = Store.group(id);
                boolean ch = id.equals(Official.ID) || (g != null && g.optString("type").equals("c"));
                String mark = ch ? "📢 " : (g != null ? "👥 " : "");
                String sys = (Store.isPinned(id) ? "📌 " : "") + (Store.isMuted(id) ? "🔕 " : "");
                it.prev = sys + mark + prev;
                it.unread = Store.unread(id);
                it.key = it.ts;
                if (!latest) {
                    if (id.equals(Store.SAVED)) it.key = Long.MAX_VALUE;
                    else if (id.equals(Official.ID)) it.key = Long.MAX_VALUE - 1;
                    else if (Store.isPinned(id)) it.key += 1L << 60;
                }
                out.add(it);
            }
            Collections.sort(out, new NetComparator(1));
            return latest && out.size() > 4 ? new ArrayList<>(out.subList(0, 4)) : out;
        }

        /** NetComparator kind 1: larger key first. */
        static int newerFirst(Item a, Item b) { return Long.compare(b.key, a.key); }
    }
}
