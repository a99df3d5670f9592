/*
 * Keeps the app's persistent state in one SharedPreferences instance wrapped by SecurePrefs,
 * mostly as JSON strings under short keys. That state covers identity and key-agreement keys,
 * contacts, groups, per-chat message lists, stories, the outbox, archive, hide, mute and pin sets,
 * and settings; media and avatar files live under the app files directory. init must run first,
 * because it sets the static context and preferences that nearly every method reads and creates
 * the identity on first run. Most mutators parse a whole value, change it and write it back inside
 * a synchronized static method, so two such edits in this class never interleave. Expiry uses
 * message "xat" and story "exp" stamps, which purgeAll sweeps, with nextExp letting it skip chat
 * scans until the earliest known deadline.
 */
package com.prirorio.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store {

    /**
     * Set once by init; every member that reads or writes preferences depends on it being
     * non-null.
     */
    static SharedPreferences p;

    /**
     * Application context, reassigned on every init call even when p is already set; used for the
     * files directory and widget refreshes.
     */
    static Context ctx;

    /**
     * ctx is assigned before the guard so repeat calls still refresh it, while the guard makes
     * wrapping, identity creation and migration happen once per process. ensure runs before
     * migratePairs because a fresh install sets "pr_mig" there, so a new account skips the
     * migration.
     */
    public static void init(Context c) {
        ctx = c.getApplicationContext();
        if (p != null) return;
        p = new SecurePrefs(ctx, ctx.getSharedPreferences("mnm", 0));
        ensure();
        migratePairs();
        UI.applyTheme();
    }

    /**
     * Chat id of the saved-messages chat; display, allChats and deleteChat handle it specially.
     */
    static final String SAVED = "saved";

    /**
     * Allowed disappearing-message timers in seconds; setTtl stores 0 (off) for anything else, and
     * ttlLabel shows 300 as "5 m" and 43200 as "12 h".
     */
    static final int[] TTL = {10, 30, 60, 300, 600, 1200, 1800, 2700, 3600, 43200, 86400};

    static final long STORY_LIFE = 24L * 60 * 60 * 1000;

    /**
     * Parses "sty" afresh on each call, so callers that change the result must write it back; a
     * corrupt stored value yields an empty array instead of an error.
     */
    public static synchronized JSONArray stories() {
        try {
            return new JSONArray(p.getString("sty", "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * A story whose id is already stored is rejected with false. Otherwise it is appended, and
     * entries are dropped from the front (the oldest inserted) until at most 60 remain, deleting
     * the media file of each dropped story that has "k". Example: 60 stored plus one new gives 61,
     * so index 0 goes and the new story stays.
     */
    public static synchronized boolean addStory(JSONObject s) {
        try {
            JSONArray list = stories();
            for (int i = 0; i < list.length(); i++)
                if (list.getJSONObject(i).optString("id").equals(s.optString("id"))) return false;
            list.put(s);
            while (list.length() > 60) {
                JSONObject old = list.getJSONObject(0);
                if (old.has("k")) mediaFile(old.optString("id")).delete();
                // JSONArray is rebuilt without index 0 instead of being edited in place, one pass
                // per excess entry.
                JSONArray rest = new JSONArray();
                for (int i = 1; i < list.length(); i++) rest.put(list.get(i));
                list = rest;
            }
            p.edit().putString("sty", list.toString()).apply();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Drops stories whose "exp" is at or before now; a story without "exp" reads as 0 and is
     * dropped on the first purge. The list is only rewritten when something was dropped, and the
     * return value tells purgeAll whether to refresh the widget.
     */
    public static synchronized boolean purgeStories() {
        try {
            JSONArray list = stories();
            if (list.length() == 0) return false;
            long now = System.currentTimeMillis();
            JSONArray keep = new JSONArray();
            boolean dropped = false;
            for (int i = 0; i < list.length(); i++) {
                JSONObject s = list.getJSONObject(i);
                if (s.optLong("exp", 0) <= now) {
                    dropped = true;
                    if (s.has("k")) mediaFile(s.optString("id")).delete();
                } else keep.put(s);
            }
            if (dropped) p.edit().putString("sty", keep.toString()).apply();
            return dropped;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Exact match on "au", keeping stored order; entries that are not objects are skipped.
     */
    public static synchronized List<JSONObject> storiesOf(String author) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray list = stories();
        for (int i = 0; i < list.length(); i++) {
            JSONObject s = list.optJSONObject(i);
            if (s != null && author.equals(s.optString("au"))) out.add(s);
        }
        return out;
    }

    /**
     * For each author other than this account, collects [latest "ts", has-unseen flag], where the
     * flag turns 1 as soon as one story lacks seen == 1. The sort then puts authors with unseen
     * stories first and newer ones first within each group. Collections.sort is stable, so ties
     * keep first-appearance order. Example: A unseen with ts 100 and B fully seen with ts 200
     * gives A, B.
     */
    public static synchronized List<String> storyAuthors() {
        Map<String, long[]> latest = new LinkedHashMap<>();
        JSONArray list = stories();
        for (int i = 0; i < list.length(); i++) {
            JSONObject s = list.optJSONObject(i);
            if (s == null) continue;
            String au = s.optString("au");
            if (au.equals(id())) continue;
            long[] cur = latest.get(au);
            if (cur == null) {
                cur = new long[]{0, 0};
                latest.put(au, cur);
            }
            cur[0] = Math.max(cur[0], s.optLong("ts"));
            if (s.optInt("seen") != 1) cur[1] = 1;
        }
        List<String> authors = new ArrayList<>(latest.keySet());
        // authors with unseen stories first, then the most recent ones
        java.util.Collections.sort(authors, (a, b) -> {
            long[] x = latest.get(a);
            long[] y = latest.get(b);
            if (x[1] != y[1]) return Long.compare(y[1], x[1]);
            return Long.compare(y[0], x[0]);
        });
        return authors;
    }

    /**
     * Counts viewer who on one of this account's own stories. The parameter id does not hide the
     * id() method, so the check still compares the author with the account id. Returns false when
     * the story is missing or not own, when who was already counted, or when 1000 viewers are
     * recorded.
     */
    public static synchronized boolean storyView(String id, String who) {
        try {
            JSONArray list = stories();
            for (int i = 0; i < list.length(); i++) {
                JSONObject s = list.getJSONObject(i);
                if (!s.optString("id").equals(id) || !s.optString("au").equals(id())) continue;
                JSONObject vw = s.optJSONObject("vw");
                if (vw == null) vw = new JSONObject();
                if (vw.has(who) || vw.length() >= 1000) return false;
                vw.put(who, 1);
                s.put("vw", vw);
                p.edit().putString("sty", list.toString()).apply();
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Marks every entry carrying this id, not just the first, and writes only if one actually
     * changed.
     */
    public static synchronized void storySeen(String id) {
        try {
            JSONArray list = stories();
            boolean changed = false;
            for (int i = 0; i < list.length(); i++) {
                JSONObject s = list.getJSONObject(i);
                if (!s.optString("id").equals(id)) continue;
                if (s.optInt("seen") != 1) {
                    s.put("seen", 1);
                    changed = true;
                }
            }
            if (changed) p.edit().putString("sty", list.toString()).apply();
        } catch (Exception ignored) {}
    }

    public static boolean hasUnseen(String author) {
        for (JSONObject s : storiesOf(author)) if (s.optInt("seen") != 1) return true;
        return false;
    }

    /**
     * With a null author only this account's own stories match; otherwise the story's "au" must
     * equal author. Every matching entry is removed, and media is deleted by the given id.
     */
    public static synchronized boolean deleteStory(String id, String author) {
        try {
            JSONArray list = stories();
            boolean found = false;
            JSONArray keep = new JSONArray();
            for (int i = 0; i < list.length(); i++) {
                JSONObject s = list.getJSONObject(i);
                boolean mine = author == null ? s.optString("au").equals(id()) : s.optString("au").equals(author);
                if (s.optString("id").equals(id) && mine) {
                    found = true;
                    if (s.has("k")) mediaFile(id).delete();
                } else keep.put(s);
            }
            if (found) p.edit().putString("sty", keep.toString()).apply();
            return found;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Empty only if ensure never stored an id.
     */
    public static String id() {
        return p.getString("id", "");
    }

    /**
     * dhPub, dhPriv and dhTs all read the last entry of "dhk", which newDh appends to, so they
     * return the newest key. They need at least one entry, which ensure creates and rotateIfNeeded
     * never removes.
     */
    public static byte[] dhPub() {
        JSONArray k = dhArr();
        return Crypto.unb64(k.optJSONObject(k.length() - 1).optString("pub"));
    }

    public static byte[] dhPriv() {
        JSONArray k = dhArr();
        return Crypto.unb64(k.optJSONObject(k.length() - 1).optString("priv"));
    }

    public static long dhTs() {
        JSONArray k = dhArr();
        return k.optJSONObject(k.length() - 1).optLong("ts");
    }

    public static synchronized JSONArray dhArr() {
        try {
            return new JSONArray(p.getString("dhk", "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Appends a fresh EC pair as base64 raw bytes with its creation time. commit is synchronous,
     * so the key is persisted before the method returns.
     */
    public static synchronized void newDh() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, JSONException {
        KeyPair kp = Crypto.genEc();
        JSONArray a = dhArr();
        a.put(new JSONObject()
                .put("pub", Crypto.b64(Crypto.rawPub(kp.getPublic())))
                .put("priv", Crypto.b64(Crypto.rawPriv(kp.getPrivate())))
                .put("ts", System.currentTimeMillis()));
        p.edit().putString("dhk", a.toString()).commit();
    }

    /**
     * Rotation interval of 3 days in milliseconds; RETAIN below keeps replaced keys for 14 days.
     */
    static final long ROT = 3L * 24 * 60 * 60 * 1000;

    static final long RETAIN = 14L * 24 * 60 * 60 * 1000;

    /**
     * Creates a new key when none exists or the newest is at least ROT old. An older key is kept
     * while the key that replaced it, the next entry, is less than RETAIN old. Example with keys
     * from days 0, 5 and 20 and now day 21: no rotation (1 day); key 0 was replaced on day 5, 16
     * days ago, so it is dropped; key 1 was replaced 1 day ago and is kept; the newest is always
     * kept. Returns whether a key was added, or false on any error.
     */
    public static synchronized boolean rotateIfNeeded() {
        try {
            JSONArray a = dhArr();
            long now = System.currentTimeMillis();
            boolean rotated = false;
            if (a.length() == 0 || now - a.getJSONObject(a.length() - 1).optLong("ts") >= ROT) {
                newDh();
                a = dhArr();
                rotated = true;
            }
            // keep the newest key and any older key replaced less than RETAIN ago
            JSONArray keep = new JSONArray();
            for (int i = 0; i < a.length(); i++) {
                // For the last entry the value is now, but that entry is kept by the index test
                // anyway.
                long superseded = i < a.length() - 1 ? a.getJSONObject(i + 1).optLong("ts") : now;
                if (i == a.length() - 1 || now - superseded < RETAIN) keep.put(a.get(i));
            }
            // Written only when something was pruned; a new key was already committed by newDh.
            if (keep.length() != a.length()) p.edit().putString("dhk", keep.toString()).commit();
            return rotated;
        } catch (Exception e) {
            return false;
        }
    }

    public static String name() {
        return p.getString("name", "Anon");
    }

    public static void setName(String n) {
        p.edit().putString("name", n).apply();
    }

    static final int BIO_MAX = 70;

    /**
     * Null gives "". Newlines become spaces and the result is trimmed before being cut to 70
     * chars, so an 80-char input keeps its first 70.
     */
    public static String cleanBio(String s) {
        if (s == null) return "";
        s = s.replace('\n', ' ').trim();
        return s.length() > BIO_MAX ? s.substring(0, BIO_MAX) : s;
    }

    public static String bio() {
        return p.getString("bio", "");
    }

    public static void setBio(String b) {
        p.edit().putString("bio", cleanBio(b)).apply();
    }

    public static String peerBio(String peerId) {
        JSONObject c = contacts().optJSONObject(peerId);
        return c != null ? c.optString("bio", "") : "";
    }

    /**
     * Only existing contacts are updated. An empty cleaned bio removes the field, and an unchanged
     * one causes no write.
     */
    public static synchronized void setPeerBio(String peerId, String b) {
        try {
            JSONObject c = contacts();
            JSONObject o = c.optJSONObject(peerId);
            if (o == null) return;
            String nb = cleanBio(b);
            if (nb.equals(o.optString("bio", ""))) return;
            if (nb.isEmpty()) o.remove("bio");
            else o.put("bio", nb);
            c.put(peerId, o);
            p.edit().putString("c", c.toString()).apply();
        } catch (Exception ignored) {}
    }

    public static String sp() {
        return p.getString("sp", "");
    }

    /**
     * Map from peer id to contact object; this class reads and writes "sp", "dh", "dt", "pn", "n",
     * "pr", "bio" and V3_KEY on it.
     */
    public static synchronized JSONObject contacts() {
        try {
            return new JSONObject(p.getString("c", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Map from group id to group object.
     */
    public static synchronized JSONObject groups() {
        try {
            return new JSONObject(p.getString("g", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static JSONObject group(String gid) {
        return groups().optJSONObject(gid);
    }

    /**
     * Replaces the whole group entry, so callers pass the complete updated object.
     */
    public static synchronized void putGroup(String gid, JSONObject g) {
        try {
            JSONObject all = groups();
            all.put(gid, g);
            p.edit().putString("g", all.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Stores per-peer last-seen time "t" and visibility "v" under "lsn". A write is skipped when
     * an entry exists with the same visibility and t is at most 20 s newer, or any amount older,
     * which limits writes for frequent updates. Example: stored t 100000 with v 1, then t 115000
     * online is skipped and t 125000 is written. Math.max keeps the stored time from going
     * backwards.
     */
    public static synchronized void seen(String peerId, long t, boolean on) {
        try {
            JSONObject all = new JSONObject(p.getString("lsn", "{}"));
            JSONObject c = all.optJSONObject(peerId);
            long at = c == null ? 0 : c.optLong("t");
            int u = c != null ? c.optInt("v", 1) : 1;
            if (c != null && t - at <= 20000 && u == (on ? 1 : 0)) return;
            all.put(peerId, new JSONObject()
                    .put("t", Math.max(t, at))
                    .put("v", on ? 1 : 0));
            p.edit().putString("lsn", all.toString()).apply();
        } catch (Exception ignored) {}
    }

    public static boolean lsShow() { return b("lsv", true); }

    /**
     * If this account's own setting "lsv" is off, every peer shows ls_recent. Otherwise an unknown
     * peer gives "", a peer with v 0 gives ls_recent, and a time under 120 s old gives ls_online.
     * Older times give ls_at with HH:mm when on the same day as now, ls_yday when on the same day
     * as now minus 24 h, and otherwise ls_date with a medium date.
     */
    public static String lastSeenText(android.content.Context c, String peerId) {
        if (!lsShow()) return c.getString(R.string.ls_recent);
        JSONObject v = null;
        try {
            v = new JSONObject(p.getString("lsn", "{}")).optJSONObject(peerId);
        } catch (Exception ignored) {}
        if (v == null) return "";
        if (v.optInt("v", 1) == 0) return c.getString(R.string.ls_recent);
        long t = v.optLong("t");
        long now = System.currentTimeMillis();
        if (now - t < 120000) return c.getString(R.string.ls_online);
        java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault());
        String hm = df.format(new java.util.Date(t));
        if (ChatActivity.sameDay(t, now)) return c.getString(R.string.ls_at, hm);
        if (ChatActivity.sameDay(t, now - 86400000L)) return c.getString(R.string.ls_yday, hm);
        return c.getString(R.string.ls_date,
                java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(new java.util.Date(t)));
    }

    /**
     * Compares the produced text, so it follows the same 2-minute rule and is false whenever the
     * own "lsv" setting is off.
     */
    public static boolean isOnline(android.content.Context c, String peerId) {
        return lastSeenText(c, peerId).equals(c.getString(R.string.ls_online));
    }

    /**
     * Creates the group's "tok" lazily from 8 random bytes and stores it, so later calls return
     * the same value; an unknown group gives "".
     */
    public static synchronized String tok(String gid) {
        JSONObject g = group(gid);
        if (g == null) return "";
        String t = g.optString("tok", "");
        if (t.isEmpty()) {
            t = Crypto.hex(Crypto.rnd(8), 8);
            setGroupField(gid, "tok", t);
        }
        return t;
    }

    /**
     * No-op for an unknown group; putGroup writes the whole updated object.
     */
    public static synchronized void setGroupField(String gid, String key, Object value) {
        try {
            JSONObject g = group(gid);
            if (g == null) return;
            g.put(key, value);
            putGroup(gid, g);
        } catch (Exception ignored) {
        }
    }

    /**
     * Set semantics: a value already present is not added again, and a missing array is created.
     */
    public static synchronized void addToArr(String gid, String key, String value) {
        try {
            JSONObject g = group(gid);
            if (g == null) return;
            JSONArray a = g.optJSONArray(key);
            if (a == null) a = new JSONArray();
            for (int i = 0; i < a.length(); i++) if (value.equals(a.optString(i))) return;
            a.put(value);
            g.put(key, a);
            putGroup(gid, g);
        } catch (Exception ignored) {
        }
    }

    /**
     * without removes every copy; a missing array is stored as an empty one.
     */
    public static synchronized void delFromArr(String gid, String key, String value) {
        try {
            JSONObject g = group(gid);
            if (g == null) return;
            g.put(key, without(g.optJSONArray(key), value));
            putGroup(gid, g);
        } catch (Exception ignored) {
        }
    }

    /**
     * Two separate read-write steps: membership and admin rights are removed first, then the id is
     * added to "ban".
     */
    public static void ban(String gid, String userId) {
        removeMember(gid, userId);
        addToArr(gid, "ban", userId);
    }

    public static void unban(String gid, String userId) {
        delFromArr(gid, "ban", userId);
    }

    public static void removeMember(String gid, String userId) {
        delFromArr(gid, "members", userId);
        delFromArr(gid, "admins", userId);
    }

    public static List<String> banned(String gid) {
        List<String> all = new ArrayList<>();
        JSONObject g = group(gid);
        JSONArray a = g == null ? null : g.optJSONArray("ban");
        if (a != null) for (int i = 0; i < a.length(); i++) all.add(a.optString(i));
        return all;
    }

    public static boolean isBanned(String gid, String userId) {
        JSONObject g = group(gid);
        return g != null && Net.has(g.optJSONArray("ban"), userId);
    }

    /**
     * Keeps one reaction per reactor per message. A null or empty emoji removes it, and an emptied
     * "rx" is dropped entirely. Only the first message with msgId is changed; false means none was
     * found.
     */
    public static synchronized boolean setReaction(String chat, String msgId, String reactor, String emoji) {
        try {
            JSONArray a = msgs(chat);
            for (int i = 0; i < a.length(); i++) {
                JSONObject m = a.getJSONObject(i);
                if (!m.optString("id").equals(msgId)) continue;
                JSONObject r = m.optJSONObject("rx");
                if (r == null) r = new JSONObject();
                if (emoji == null || emoji.isEmpty()) r.remove(reactor);
                else r.put(reactor, emoji);
                if (r.length() == 0) m.remove("rx");
                else m.put("rx", r);
                p.edit().putString("m_" + chat, a.toString()).apply();
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public static int viewCount(JSONObject m) {
        JSONObject v = m.optJSONObject("vw");
        return v == null ? 0 : v.length();
    }

    /**
     * Adds who to "vw" of every listed non-system message that lacks it, up to 100000 viewers
     * each, and writes once at the end only if any changed.
     */
    public static synchronized boolean addViews(String chat, java.util.Collection<String> ids, String who) {
        try {
            JSONArray a = msgs(chat);
            boolean any = false;
            for (int i = 0; i < a.length(); i++) {
                JSONObject m = a.getJSONObject(i);
                if (m.optBoolean("sys") || !ids.contains(m.optString("id"))) continue;
                JSONObject v = m.optJSONObject("vw");
                if (v == null) v = new JSONObject();
                if (v.has(who) || v.length() >= 100000) continue;
                v.put(who, 1);
                m.put("vw", v);
                any = true;
            }
            if (any) p.edit().putString("m_" + chat, a.toString()).apply();
            return any;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * For a group the local label "ln" is set, which display prefers over the group name and
     * applyInvite keeps. Otherwise the contact's local name "n" is set. The widget is refreshed in
     * both cases.
     */
    public static synchronized void renameChat(String id, String name) {
        JSONObject g = group(id);
        if (g != null) {
            try {
                g.put("ln", name);
                putGroup(id, g);
            } catch (Exception ignored) {
            }
        } else {
            rename(id, name);
        }
        ChatsWidget.refresh(ctx);
    }

    /**
     * Stored per chat under "ttl_"+id; ttl returns 0 when unset.
     */
    public static void setTtl(String id, int sec) {
        if (sec != 0 && !validTtl(sec)) sec = 0;
        p.edit().putInt("ttl_" + id, sec).apply();
    }

    public static int ttl(String id) {
        return p.getInt("ttl_" + id, 0);
    }

    public static boolean validTtl(int s) {
        for (int t : TTL) if (t == s) return true;
        return false;
    }

    /**
     * Rounds up to whole seconds, then shows the largest fitting unit truncated. Examples: 1 ms
     * gives "1s", 0 gives "0s", 61000 gives "1m" and 3599000 gives "59m".
     */
    public static String remFmt(long ms) {
        long s = (ms + 999) / 1000;
        if (s < 60) return s + "s";
        if (s < 3600) return (s / 60) + "m";
        if (s < 86400) return (s / 3600) + "h";
        return (s / 86400) + "d";
    }

    /**
     * Takes seconds and truncates like remFmt; 2700 gives "45 m", and 0 or less gives t_off.
     */
    public static String ttlLabel(android.content.Context c, int s) {
        if (s <= 0) return c.getString(R.string.t_off);
        if (s < 60) return s + " " + c.getString(R.string.u_s);
        if (s < 3600) return (s / 60) + " " + c.getString(R.string.u_m);
        if (s < 86400) return (s / 3600) + " " + c.getString(R.string.u_h);
        return (s / 86400) + " " + c.getString(R.string.u_d);
    }

    /**
     * postDigest republishes the people entry only when this is "all".
     */
    public static String findMode() {
        return p.getString("find", "contacts");
    }

    /**
     * Preference key holding the verified ids joined by "|".
     */
    private static final String verifyKey = "vch";

    private static final int MAX_VERIFIED = 3;

    /**
     * Keeps only ids that still exist as groups of type "c", without duplicates, so a deleted
     * channel drops out on the next read without the stored value changing.
     */
    public static List<String> verifiedList() {
        List<String> out = new ArrayList<>();
        String raw = s(verifyKey, "");
        for (String id : raw.split("\\|")) {
            if (id.isEmpty()) continue;
            JSONObject g = group(id);
            if (g != null && g.optString("type").equals("c") && !out.contains(id)) out.add(id);
        }
        return out;
    }

    public static boolean isVerified(String id) {
        return verifiedList().contains(id);
    }

    /**
     * Adding fails with false only when MAX_VERIFIED are already listed; adding an existing id
     * succeeds without a write. The filtered list is written back, which also prunes stale ids.
     */
    public static boolean setVerified(String id, boolean on) {
        List<String> list = verifiedList();
        if (on) {
            if (list.contains(id)) return true;
            if (list.size() >= MAX_VERIFIED) return false;
            list.add(id);
        } else list.remove(id);
        ps(verifyKey, TextUtils.join("|", list));
        return true;
    }

    /**
     * "all" allows every peer and "nobody" none; any other mode allows only paired contacts.
     */
    public static boolean callAllowed(String peerId) {
        String m = callMode();
        if (m.equals("all")) return true;
        if (m.equals("nobody")) return false;
        return isPaired(peerId);
    }

    /**
     * With no "callm" set, the boolean "calls" (default true) maps to "all" or "nobody".
     */
    public static String callMode() {
        String m = p.getString("callm", "");
        if (m.isEmpty()) m = p.getBoolean("calls", true) ? "all" : "nobody";
        return m;
    }

    /**
     * Resolution order: saved chat, "official", group (local "ln" over "name"), contact local name
     * "n", then peer-provided "pn", then the first 8 chars of the id. An id that is neither a
     * group nor a contact is returned whole.
     */
    public static String display(Context c, String id) {
        if (id.equals(SAVED)) return c.getString(R.string.saved);
        if (id.equals("official")) return c.getString(R.string.app_name);
        JSONObject g = group(id);
        if (g != null) {
            String label = g.optString("ln", "");
            return label.isEmpty() ? g.optString("name") : label;
        }
        JSONObject ct = contacts().optJSONObject(id);
        if (ct == null) return id;
        String n = ct.optString("n", "");
        if (!n.isEmpty()) return n;
        String pn = ct.optString("pn", "");
        return pn.isEmpty() ? id.substring(0, Math.min(8, id.length())) : pn;
    }

    public static String peerName(String peerId) {
        JSONObject c = contacts().optJSONObject(peerId);
        return c != null ? c.optString("pn", "") : "";
    }

    /**
     * One-line preview. The system and view-once checks come before the text, so a view-once
     * message never shows its text. Images show their caption when present, else the photo string;
     * audio shows the voice string; video and other kinds show "fn".
     */
    public static String label(JSONObject m) {
        if (m.optBoolean("sys")) return "📞";
        if (m.optInt("once") == 1) return "🔥";
        String k = m.optString("k", "");
        if (k.isEmpty()) return m.optString("text");
        String ic = k.equals("img") ? "🖼 " : k.equals("aud") ? "🎤 " : k.equals("vid") ? "🎬 " : "📎 ";
        String dflt = k.equals("img") ? str(R.string.photo) : k.equals("aud") ? str(R.string.voice) : m.optString("fn");
        String cap = m.optString("text", "");
        return ic + (k.equals("img") && !cap.isEmpty() ? cap : dflt);
    }

    /**
     * Resolves through BaseAct.loc(ctx); any failure, such as ctx not yet set, gives "".
     */
    public static String str(int res) {
        try {
            return BaseAct.loc(ctx).getString(res);
        } catch (Exception e) {
            return "";
        }
    }

    public static PrivateKey signPriv() throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException {
        return Crypto.privFrom(Crypto.unb64(p.getString("sk", "")));
    }

    /**
     * Colon-joined id, own signing public key, newest key-agreement public key and its timestamp.
     */
    public static String myLink(String id) {
        return id + ":" + sp() + ":" + Crypto.b64(dhPub()) + ":" + dhTs();
    }

    private static final String KEEP_ARCHIVED = "keep_arch";

    private static final String ARCH_HIDE = "arch_hide";

    public static boolean keepArchived() { return b(KEEP_ARCHIVED, false); }

    public static boolean archHidden() { return b(ARCH_HIDE, false); }

    public static synchronized Set<String> archived() {
        Set<String> out = new HashSet<>();
        try {
            JSONArray a = new JSONArray(p.getString("arch", "[]"));
            for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
        } catch (Exception ignored) {}
        return out;
    }

    public static boolean isArchived(String id) { return archived().contains(id); }

    /**
     * Counts incoming, non-system messages whose "rd" is not 1.
     */
    public static int unread(String peerId) {
        JSONArray a = msgs(peerId);
        int n = 0;
        for (int i = 0; i < a.length(); i++) {
            JSONObject m = a.optJSONObject(i);
            if (m != null && !m.optBoolean("out") && m.optInt("rd") != 1 && !m.optBoolean("sys")) n++;
        }
        return n;
    }

    /**
     * Saved first, then "official" when enabled, then group ids, then contact ids; an id present
     * in both maps appears twice.
     */
    public static List<String> allChats() {
        List<String> out = new ArrayList<>();
        out.add(SAVED);
        if (Official.enabled()) out.add("official");
        java.util.Iterator<String> gi = groups().keys();
        while (gi.hasNext()) out.add(gi.next());
        java.util.Iterator<String> ci = contacts().keys();
        while (ci.hasNext()) out.add(ci.next());
        return out;
    }

    /**
     * Only archived ids that still name a chat are counted, whereas archivedUnread sums unread
     * over every archived id.
     */
    public static int archivedCount() {
        int n = 0;
        for (String id : archived()) if (allChats().contains(id)) n++;
        return n;
    }

    public static int archivedUnread() {
        int n = 0;
        for (String id : archived()) n += unread(id);
        return n;
    }

    public static boolean isHidden(String id) { return hidden().contains(id); }

    public static boolean isMuted(String id) { return idSet("mute").contains(id); }
    public static boolean isPinned(String id) { return idSet("pin").contains(id); }

    /**
     * Adds the id if absent, otherwise removes it, and returns true when the id ends up in the
     * set. Storage order follows HashSet iteration, not insertion.
     */
    public static synchronized boolean toggleSet(String key, String id) {
        Set<String> s = idSet(key);
        boolean added = s.add(id);
        if (!added) s.remove(id);
        p.edit().putString(key, new JSONArray(s).toString()).apply();
        ChatsWidget.refresh(ctx);
        return added;
    }

    public static synchronized Set<String> idSet(String key) {
        Set<String> out = new HashSet<>();
        try {
            JSONArray a = new JSONArray(p.getString(key, "[]"));
            for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
        } catch (Exception ignored) {}
        return out;
    }

    public static synchronized Set<String> hidden() {
        Set<String> out = new HashSet<>();
        try {
            JSONArray a = new JSONArray(p.getString("hid", "[]"));
            for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
        } catch (Exception ignored) {}
        return out;
    }

    public static synchronized void setHidden(String id, boolean hide) {
        Set<String> s = hidden();
        // The ternary tries the add or the remove, and a no-op change returns before writing.
        if (hide ? !s.add(id) : !s.remove(id)) return;
        p.edit().putString("hid", new JSONArray(s).toString()).apply();
    }

    /**
     * Every retained key pair, oldest first, as [raw public, raw private].
     */
    public static List<byte[][]> dhKeys() {
        List<byte[][]> out = new ArrayList<>();
        JSONArray a = dhArr();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            out.add(new byte[][]{Crypto.unb64(o.optString("pub")), Crypto.unb64(o.optString("priv"))});
        }
        return out;
    }

    /**
     * Accepted only when the sender is the invite's owner and, for a known group, also its stored
     * owner. A member is kept only when its id equals Crypto.idOf of its given "sp"; others are
     * dropped silently, and other members' keys are passed to learn. The group object is rebuilt
     * from the invite, carrying over only local "ln" and a positive "avt", so fields such as
     * "tok", "ban" and "admins" are not kept. Returns the gid, or null on rejection or a missing
     * field.
     */
    public static String applyInvite(JSONObject m, String from) {
        try {
            String gid = m.getString("gid");
            if (!m.getString("owner").equals(from)) return null;
            JSONObject have = group(gid);
            if (have != null && !have.optString("owner").equals(from)) return null;
            JSONArray v = new JSONArray();
            JSONArray keys = m.getJSONArray("members");
            for (int i = 0; i < keys.length(); i++) {
                JSONObject k = keys.getJSONObject(i);
                String mid = k.getString("id");
                if (!Crypto.idOf(Crypto.unb64(k.getString("sp"))).equals(mid)) continue;
                v.put(mid);
                if (!mid.equals(id())) learn(mid, k.getString("sp"), k.optString("dh", ""), k.optLong("dt", 0), k.optString("n"));
            }
            JSONObject g = new JSONObject()
                    .put("name", m.getString("name"))
                    .put("type", m.getString("type"))
                    .put("owner", from)
                    .put("members", v);
            if (have != null && !have.optString("ln", "").isEmpty()) g.put("ln", have.optString("ln"));
            g.put("desc", m.optString("desc", "")).put("adm", m.optBoolean("adm")).put("pub", m.optBoolean("pub"));
            if (have != null && have.optLong("avt", 0) > 0) g.put("avt", have.optLong("avt"));
            putGroup(gid, g);
            return gid;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stored and returned whole; this class does not interpret its contents, and the same holds
     * for dir.
     */
    public static synchronized JSONObject people() {
        try {
            return new JSONObject(p.getString("ppl", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static synchronized void putPeople(JSONObject o) {
        p.edit().putString("ppl", o.toString()).apply();
    }

    public static synchronized JSONObject dir() {
        try {
            return new JSONObject(p.getString("dir", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static synchronized void putDir(JSONObject o) {
        p.edit().putString("dir", o.toString()).apply();
    }

    /**
     * 6 hours. Relays keep messages about 12 hours, so public entries are posted again well before
     * they drop out.
     */
    static final long DIGEST = 6L * 60 * 60 * 1000;

    /**
     * Posts this account's public directory entries again once they are DIGEST old: the people
     * entry in "all" find mode ("pplast", stamped by Net after a publish) and the public groups it
     * owns ("dglast").
     */
    public static void postDigest() {
        try {
            long now = System.currentTimeMillis();
            if (findMode().equals("all") && now - p.getLong("pplast", 0) > DIGEST) Net.publishMe(false);
            if (now - p.getLong("dglast", 0) <= DIGEST) return;
            // dglast is stamped before publishing, so the group pass runs at most once per DIGEST,
            // even if a publish throws.
            p.edit().putLong("dglast", now).apply();
            JSONObject gs = groups();
            java.util.Iterator<String> it = gs.keys();
            while (it.hasNext()) {
                String gid = it.next();
                JSONObject g = gs.optJSONObject(gid);
                if (g != null && g.optBoolean("pub") && g.optString("owner").equals(id())) Net.publishDir(gid, false);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Only existing contacts become paired, and an already-paired contact causes no write.
     */
    public static synchronized void pair(String id) {
        try {
            JSONObject all = contacts();
            JSONObject c = all.optJSONObject(id);
            if (c == null || c.optInt("pr") == 1) return;
            c.put("pr", 1);
            all.put(id, c);
            p.edit().putString("c", all.toString()).apply();
        } catch (Exception ignored) {}
    }

    public static boolean isPaired(String id) {
        JSONObject c = contacts().optJSONObject(id);
        return c != null && c.optInt("pr") == 1;
    }

    /**
     * One-time pass that marks every existing contact paired and sets "pr_mig" in the same edit so
     * it never runs again; ensure sets the flag for new installs.
     */
    public static synchronized void migratePairs() {
        if (p.getBoolean("pr_mig", false)) return;
        try {
            JSONObject all = contacts();
            java.util.Iterator<String> it = all.keys();
            while (it.hasNext()) {
                JSONObject c = all.optJSONObject(it.next());
                if (c != null) c.put("pr", 1);
            }
            p.edit().putString("c", all.toString()).putBoolean("pr_mig", true).apply();
        } catch (Exception ignored) {}
    }

    private static final String V3_KEY = "v3";

    /**
     * Same pattern as pair: unknown contacts are ignored and repeat calls do not write.
     */
    public static synchronized void markV3(String id) {
        try {
            JSONObject all = contacts();
            JSONObject c = all.optJSONObject(id);
            if (c == null || c.optInt(V3_KEY) == 1) return;
            c.put(V3_KEY, 1);
            all.put(id, c);
            p.edit().putString("c", all.toString()).apply();
        } catch (Exception ignored) {}
    }

    public static boolean isV3(String id) {
        JSONObject c = contacts().optJSONObject(id);
        return c != null && c.optInt(V3_KEY) == 1;
    }

    public static boolean isPub(String gid) {
        JSONObject g = group(gid);
        return g != null && g.optBoolean("pub");
    }

    /**
     * "official" defers to Official.isOwner. Unknown ids, contacts and non-channel groups allow
     * posting. A channel allows it for its owner or when the group's "adm" flag is set.
     */
    public static boolean canPost(String gid) {
        if (gid.equals("official")) return Official.isOwner();
        JSONObject g = group(gid);
        if (g == null || !g.optString("type").equals("c")) return true;
        return g.optString("owner").equals(id()) || g.optBoolean("adm");
    }

    /**
     * Messages and timer are removed and the chat is unarchived. Saved and official chats stop
     * there; a group entry and its avatar are removed, while a contact is only hidden so its keys
     * remain, and addMsg unhides it on the next message.
     */
    public static synchronized void deleteChat(String id) {
        p.edit().remove("m_" + id).remove("ttl_" + id).apply();
        setArchived(id, false);
        if (id.equals(SAVED) || id.equals("official")) return;
        try {
            JSONObject groups = groups();
            if (groups.has(id)) {
                groups.remove(id);
                p.edit().putString("g", groups.toString()).apply();
                avatarFile(id).delete();
            } else if (contacts().has(id)) setHidden(id, true);
        } catch (Exception ignored) {}
        ChatsWidget.refresh(ctx);
    }

    /**
     * Removes the contact and its keys entirely; it is unhidden and unarchived first so its id
     * does not stay in those sets.
     */
    public static synchronized void deleteContact(String id) {
        p.edit().remove("m_" + id).remove("ttl_" + id).apply();
        setArchived(id, false);
        setHidden(id, false);
        try {
            JSONObject all = contacts();
            all.remove(id);
            p.edit().putString("c", all.toString()).apply();
        } catch (Exception ignored) {}
        avatarFile(id).delete();
        ChatsWidget.refresh(ctx);
    }

    public static synchronized void setArchived(String id, boolean on) {
        Set<String> s = archived();
        if (on ? !s.add(id) : !s.remove(id)) return;
        p.edit().putString("arch", new JSONArray(s).toString()).apply();
        ChatsWidget.refresh(ctx);
    }

    public static synchronized JSONArray outbox() {
        try {
            return new JSONArray(p.getString("out", "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Appends and keeps only the newest 300 entries, dropping the oldest.
     */
    public static synchronized void addOut(String peerId, String cipher) {
        try {
            JSONArray a = new JSONArray(p.getString("out", "[]"));
            a.put(new JSONObject().put("p", peerId).put("c", cipher));
            if (a.length() > 300) {
                JSONArray t = new JSONArray();
                for (int i = a.length() - 300; i < a.length(); i++) t.put(a.get(i));
                a = t;
            }
            p.edit().putString("out", a.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes every entry whose "c" equals cipher.
     */
    public static synchronized void removeOut(String cipher) {
        try {
            JSONArray cur = outbox();
            JSONArray keep = new JSONArray();
            for (int i = 0; i < cur.length(); i++) {
                JSONObject o = cur.getJSONObject(i);
                if (!o.getString("c").equals(cipher)) keep.put(cur.get(i));
            }
            p.edit().putString("out", keep.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Earliest known message deadline. It starts at 0 so the first purgeAll scans every chat;
     * noteExp only lowers it and ignores 0, meaning no timer.
     */
    static volatile long nextExp = 0;

    public static void noteExp(long exp) {
        if (exp > 0 && exp < nextExp) nextExp = exp;
    }

    /**
     * When the deadline has passed, nextExp is set to MAX and purgeChat re-notes every remaining
     * "xat", so afterwards it holds the earliest remaining deadline. Example: remaining deadlines
     * 5000 and 9000 leave 5000, and calls before then skip chat scans. Stories are checked on
     * every call.
     */
    public static synchronized boolean purgeAll() {
        boolean any = false;
        if (System.currentTimeMillis() >= nextExp) {
            nextExp = Long.MAX_VALUE;
            for (String id : allChats()) if (purgeChat(id)) any = true;
        }
        if (purgeStories()) any = true;
        if (any) ChatsWidget.refresh(ctx);
        return any;
    }

    /**
     * Drops messages with a positive "xat" at or before now, deleting their media; kept ones are
     * passed to noteExp. An empty chat returns early without noting anything.
     */
    public static synchronized boolean purgeChat(String id) {
        try {
            JSONArray a = msgs(id);
            if (a.length() == 0) return false;
            long now = System.currentTimeMillis();
            JSONArray keep = new JSONArray();
            boolean dropped = false;
            for (int i = 0; i < a.length(); i++) {
                JSONObject m = a.getJSONObject(i);
                long xat = m.optLong("xat", 0);
                if (xat > 0 && xat <= now) {
                    dropped = true;
                    if (m.has("k")) mediaFile(m.optString("id")).delete();
                } else {
                    noteExp(xat);
                    keep.put(m);
                }
            }
            if (dropped) p.edit().putString("m_" + id, keep.toString()).apply();
            return dropped;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Each chat's messages live under "m_" plus the chat id.
     */
    public static synchronized JSONArray msgs(String peerId) {
        try {
            return new JSONArray(p.getString("m_" + peerId, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public static boolean b(String key, boolean def) { return p.getBoolean(key, def); }

    public static void pb(String key, boolean val) { p.edit().putBoolean(key, val).apply(); }

    /**
     * A null author skips the authorship check entirely, so any message with msgId matches, unlike
     * isAuthor, where null means outgoing. Every match is removed.
     */
    public static synchronized boolean deleteMsg(String peerId, String msgId, String author) {
        try {
            JSONArray a = msgs(peerId);
            JSONArray keep = new JSONArray();
            boolean found = false;
            for (int i = 0; i < a.length(); i++) {
                JSONObject m = a.getJSONObject(i);
                if (m.optString("id").equals(msgId) && (author == null || isAuthor(m, peerId, author))) {
                    found = true;
                    if (m.has("k")) mediaFile(msgId).delete();
                } else {
                    keep.put(m);
                }
            }
            if (found) p.edit().putString("m_" + peerId, keep.toString()).apply();
            return found;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A null author means this account, so only outgoing messages match. Otherwise an incoming
     * message matches when its "au" equals author, or, without "au", when author is the chat's
     * peer. Example: in chat "X", an incoming message without "au" is authored by "X".
     */
    public static boolean isAuthor(JSONObject m, String peerId, String author) {
        if (author == null) return m.optBoolean("out");
        if (m.optBoolean("out")) return false;
        String au = m.optString("au", "");
        return au.isEmpty() ? author.equals(peerId) : au.equals(author);
    }

    /**
     * Only the first message with msgId decides: media, system messages and messages failing
     * isAuthor return false; otherwise the text is replaced and "ed" is set.
     */
    public static synchronized boolean editMsg(String peerId, String msgId, String text, String author) {
        try {
            JSONArray a = msgs(peerId);
            for (int i = 0; i < a.length(); i++) {
                JSONObject m = a.getJSONObject(i);
                if (!m.optString("id").equals(msgId)) continue;
                // media and system messages cannot be edited
                if (m.has("k") || m.optBoolean("sys") || !isAuthor(m, peerId, author)) return false;
                m.put("text", text);
                m.put("ed", 1);
                p.edit().putString("m_" + peerId, a.toString()).apply();
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Only view-once messages in the requested direction match, and an already burned one returns
     * false. Text, reply and media are cleared, and "xat" is set one grace period ahead and noted
     * so purgeAll removes the message. Example: burned at T, it is removed by the first purgeAll
     * at or after T+3600000.
     */
    public static synchronized boolean burn(String peerId, String msgId, boolean out) {
        try {
            JSONArray a = msgs(peerId);
            for (int i = 0; i < a.length(); i++) {
                JSONObject m = a.getJSONObject(i);
                if (!m.optString("id").equals(msgId)) continue;
                if (m.optInt("once") != 1 || m.optBoolean("out") != out) continue;
                if (m.optInt("burned") == 1) return false;
                m.put("burned", 1).put("text", "");
                m.remove("reply");
                if (m.has("k")) mediaFile(msgId).delete();
                long exp = System.currentTimeMillis() + ONCE_GRACE_MS;
                m.put("xat", exp);
                noteExp(exp);
                p.edit().putString("m_" + peerId, a.toString()).apply();
                ChatsWidget.refresh(ctx);
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    private static final long ONCE_GRACE_MS = 60L * 60 * 1000;

    /**
     * A duplicate id returns false before any side effect. Any new message unhides the chat, and
     * an incoming non-system one unarchives it unless keepArchived is on. Over 1500 messages only
     * the newest 1300 are kept, so trimming happens in batches: 1501 keeps indexes 201 to 1500.
     */
    public static synchronized boolean addMsg(String peerId, JSONObject msg) {
        JSONArray a = msgs(peerId);
        for (int i = 0; i < a.length(); i++)
            if (a.optJSONObject(i).optString("id").equals(msg.optString("id"))) return false;
        a.put(msg);
        noteExp(msg.optLong("xat", 0));
        if (isHidden(peerId)) setHidden(peerId, false);
        if (!msg.optBoolean("out") && !msg.optBoolean("sys") && !keepArchived() && isArchived(peerId))
            setArchived(peerId, false);
        if (a.length() > 1500) {
            JSONArray t = new JSONArray();
            for (int i = a.length() - 1300; i < a.length(); i++) t.put(a.opt(i));
            a = t;
        }
        p.edit().putString("m_" + peerId, a.toString()).apply();
        ChatsWidget.refresh(ctx);
        return true;
    }

    /**
     * Marked read so unread ignores it; a random UUID gives it a unique id.
     */
    public static void addSys(String peerId, String text) {
        try {
            addMsg(peerId, new JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("out", false)
                    .put("sys", true)
                    .put("rd", 1)
                    .put("text", text)
                    .put("ts", System.currentTimeMillis()));
        } catch (Exception ignored) {}
    }

    /**
     * Sets the field on every message with msgId and writes even when none matched.
     */
    public static synchronized void mark(String peerId, String msgId, String field, int val) {
        try {
            JSONArray a = msgs(peerId);
            for (int i = 0; i < a.length(); i++) {
                JSONObject m = a.getJSONObject(i);
                if (m.optString("id").equals(msgId)) m.put(field, val);
            }
            p.edit().putString("m_" + peerId, a.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Sets "st", a different field from the "rd" that markRd sets and unread counts.
     */
    public static void markRead(String peerId, String msgId) {
        mark(peerId, msgId, "st", 1);
    }

    public static void markRd(String peerId, String msgId) {
        mark(peerId, msgId, "rd", 1);
    }

    /**
     * Marks incoming unread messages read and returns ids of the non-system ones. A message with
     * timer "tl" in seconds and no "xat" starts expiring now. Example: tl 30 read at T gives xat
     * T+30000.
     */
    public static synchronized List<String> markAllRd(String peerId) {
        List<String> out = new ArrayList<>();
        try {
            JSONArray a = msgs(peerId);
            boolean any = false;
            for (int i = 0; i < a.length(); i++) {
                JSONObject m = a.getJSONObject(i);
                if (m.optBoolean("out") || m.optInt("rd") == 1) continue;
                m.put("rd", 1);
                if (!m.optBoolean("sys")) out.add(m.optString("id"));
                int ttl = m.optInt("tl");
                if (ttl > 0 && !m.has("xat")) {
                    long exp = System.currentTimeMillis() + ttl * 1000L;
                    m.put("xat", exp);
                    noteExp(exp);
                }
                any = true;
            }
            if (any) {
                p.edit().putString("m_" + peerId, a.toString()).apply();
                ChatsWidget.refresh(ctx);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Runs only while "v2" is absent: it wipes every preference, creates the signing pair and an
     * id derived from its public key, sets defaults and "pr_mig", then adds the first
     * key-agreement key. Failures are rethrown so init fails instead of continuing without an
     * identity.
     */
    public static void ensure() {
        if (p.getBoolean("v2", false)) return;
        try {
            p.edit().clear().commit();
            KeyPair kp = Crypto.genEc();
            byte[] sp = Crypto.rawPub(kp.getPublic());
            p.edit()
                    .putBoolean("v2", true)
                    .putBoolean("pr_mig", true)
                    .putString("sk", Crypto.b64(Crypto.rawPriv(kp.getPrivate())))
                    .putString("sp", Crypto.b64(sp))
                    .putString("id", Crypto.idOf(sp))
                    .putString("name", "Anon")
                    .putBoolean("tor", true)
                    .commit();
            newDh();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Wipes preferences and sessions and creates a new identity, then deletes the own avatar,
     * wallpaper, media files and every "av_" peer avatar, and sets Lock.locked to false.
     */
    public static void reset() {
        p.edit().clear().commit();
        Sessions.forgetAll();
        ensure();
        new File(ctx.getFilesDir(), "avatar.png").delete();
        new File(ctx.getFilesDir(), "wall.jpg").delete();
        File md = new File(ctx.getFilesDir(), "media");
        File[] files = md.listFiles();
        if (files != null) for (File f : files) f.delete();
        File d = ctx.getFilesDir();
        File[] avs = d.listFiles();
        if (avs != null) for (File f : avs) if (f.getName().startsWith("av_")) f.delete();
        Lock.locked = false;
    }

    /**
     * Null when the peer is unknown or has no stored "dh".
     */
    public static byte[] dhOf(String peerId) {
        JSONObject c = contacts().optJSONObject(peerId);
        if (c == null || c.optString("dh", "").isEmpty()) return null;
        return Crypto.unb64(c.optString("dh"));
    }

    /**
     * Ignored when peerId is not Crypto.idOf of peerSp, or when a known contact's stored "sp"
     * differs. A new contact starts with dt -1 and unpaired. The key-agreement key is replaced
     * only by a strictly newer dt that Crypto.pubFrom parses; an unparsable key is skipped while
     * "pn" is still updated. Example: stored dt 500 keeps its key against 400. "pn" is cut to 40
     * chars.
     */
    public static synchronized void learn(String peerId, String peerSp, String peerDh, long peerDt, String pn) {
        try {
            if (!Crypto.idOf(Crypto.unb64(peerSp)).equals(peerId)) return;
            JSONObject all = contacts();
            JSONObject c = all.optJSONObject(peerId);
            if (c == null) {
                c = new JSONObject();
                c.put("sp", peerSp);
                c.put("dt", -1L);
            } else if (!peerSp.equals(c.optString("sp"))) {
                return;
            }
            if (peerDh != null && !peerDh.isEmpty() && peerDt > c.optLong("dt", -1)) {
                try {
                    Crypto.pubFrom(Crypto.unb64(peerDh));
                    c.put("dh", peerDh);
                    c.put("dt", peerDt);
                } catch (Exception ignored) {
                }
            }
            if (pn != null && !pn.isEmpty()) c.put("pn", pn.length() > 40 ? pn.substring(0, 40) : pn);
            all.put(peerId, c);
            p.edit().putString("c", all.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Sets the local name that display prefers; unknown peers are ignored.
     */
    public static synchronized void rename(String peerId, String name) {
        try {
            JSONObject all = contacts();
            JSONObject c = all.optJSONObject(peerId);
            if (c == null) return;
            c.put("n", name);
            all.put(peerId, c);
            p.edit().putString("c", all.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * The "av_" prefix matches the cleanup in reset.
     */
    public static File avatarFile(String peerId) {
        return new File(ctx.getFilesDir(), "av_" + peerId + ".png");
    }

    /**
     * Every char except letters, digits and hyphen is stripped, so "a/b" maps to "ab" inside the
     * media directory, which is created on demand.
     */
    public static File mediaFile(String id) {
        File d = new File(ctx.getFilesDir(), "media");
        d.mkdirs();
        return new File(d, id.replaceAll("[^A-Za-z0-9-]", ""));
    }

    public static void writeMedia(String id, byte[] data) throws IOException {
        try (FileOutputStream o = new FileOutputStream(mediaFile(id))) { o.write(data); }
    }

    /**
     * Returns a new array; null input gives an empty array, and every entry equal to value is
     * removed.
     */
    public static JSONArray without(JSONArray a, String value) {
        JSONArray out = new JSONArray();
        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                if (!value.equals(a.optString(i))) out.put(a.optString(i));
            }
        }
        return out;
    }

    /**
     * Raw preference accessors; s, i and b pass through the default, while ps, pi and pb write
     * asynchronously with apply.
     */
    public static String s(String key, String def) { return p.getString(key, def); }

    public static void ps(String key, String v) { p.edit().putString(key, v).apply(); }

    public static int i(String key, int def) { return p.getInt(key, def); }

    public static void pi(String key, int v) { p.edit().putInt(key, v).apply(); }
}
