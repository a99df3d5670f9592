/*
 * Builds and restores a password-encrypted backup of the app's SharedPreferences and a few image
 * files from filesDir. export stores each preference as a [type tag, value] JSON pair and each
 * kept file as Base64 under one JSON root, then encrypts it with AES-GCM using a key derived from
 * the password and a random salt. The output layout is MAGIC, a 16-byte salt, a 12-byte IV, then
 * the ciphertext with its tag. imp reverses that layout, reports a bad tag as a wrong password,
 * rewrites all preferences while keeping this device's PIN settings, replaces the kept files,
 * empties media, then resets sessions, the avatar cache and the theme.
 */
package com.prirorio.app;

import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Transfer {
    /**
     * Four-byte header at the start of every export; it is also passed as AAD, so altering it
     * makes the GCM tag check fail.
     */
    static final byte[] MAGIC = {'L', 'Q', 'X', '1'};
    static final int MIN_PW = 8;

    // -- экспорт ----------------------------------------------------
    public static byte[] export(String pass) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        JSONObject prefs = new JSONObject();
        for (Map.Entry<String, ?> e : Store.p.getAll().entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            if (v == null || k.startsWith("pin_") || k.equals("did") || k.startsWith("ds_")) continue; // pin_*, did и ds_* не переносим
            JSONArray a = new JSONArray();
            // The type tag lets imp call the matching putX; a Float is widened to double for JSON
            // and narrowed back on import, and values of any other type are skipped.
            if (v instanceof String) a.put("s").put(v);
            else if (v instanceof Boolean) a.put("b").put(v);
            else if (v instanceof Integer) a.put("i").put(v);
            else if (v instanceof Long) a.put("l").put(v);
            else if (v instanceof Float) a.put("f").put((double) (Float) v);
            else if (v instanceof Set) { JSONArray sv = new JSONArray(); for (Object x : (Set<?>) v) sv.put(String.valueOf(x)); a.put("S").put(sv); }
            else continue;
            prefs.put(k, a);
        }
        JSONObject files = new JSONObject();
        File[] fl = Store.ctx.getFilesDir().listFiles();
        if (fl != null) for (File f : fl)
            if (f.isFile() && keepFile(f.getName()) && f.length() <= 3_000_000)   // файлы крупнее 3 МБ не переносим
                files.put(f.getName(), Base64.encodeToString(read(f), Base64.NO_WRAP));

        // Root shape: {"prefs":{key:[tag,value]},"files":{name:base64}}.
        byte[] plain = new JSONObject().put("prefs", prefs).put("files", files).toString().getBytes(StandardCharsets.UTF_8);

        SecureRandom r = new SecureRandom();
        byte[] salt = new byte[16]; byte[] iv = new byte[12];
        r.nextBytes(salt); r.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit GCM tag with a fresh random salt and IV on every export, so even the same
        // password never reuses a key and IV pair.
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(pass, salt), "AES"), new GCMParameterSpec(128, iv));
        c.updateAAD(MAGIC);
        byte[] ct = c.doFinal(plain);
        // The ciphertext from doFinal already ends with the 16-byte tag, so the total is 4 + 16 +
        // 12 + plaintext length + 16.
        ByteArrayOutputStream out = new ByteArrayOutputStream(MAGIC.length + 16 + 12 + ct.length);
        out.write(MAGIC); out.write(salt); out.write(iv); out.write(ct);
        return out.toByteArray();
    }

    // -- импорт -----------------------------------------------------
    /** Расшифровать и применить. Кидает: SecurityException("pw") — неверный пароль,
     *  IllegalArgumentException("format") — битый файл. При успехе все сеансы инвалидированы. */
    public static void imp(byte[] data, String pass) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        // The minimum is 4 + 16 + 12 + 16 = 48 bytes: header, salt, IV and the tag of an empty
        // payload.
        if (data == null || data.length < MAGIC.length + 16 + 12 + 16) throw new IllegalArgumentException("format");
        for (int i = 0; i < MAGIC.length; i++) if (data[i] != MAGIC[i]) throw new IllegalArgumentException("format");
        // Offsets match export: salt at 4..20, IV at 20..32, and the ciphertext from 32 to the
        // end.
        byte[] salt = Arrays.copyOfRange(data, 4, 20);
        byte[] iv = Arrays.copyOfRange(data, 20, 32);
        byte[] plain;
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key(pass, salt), "AES"), new GCMParameterSpec(128, iv));
            c.updateAAD(MAGIC);
            plain = c.doFinal(data, 32, data.length - 32);
        } catch (AEADBadTagException e) {
            throw new SecurityException("pw");               // неверный пароль или подмена файла
        }
        JSONObject root = new JSONObject(new String(plain, StandardCharsets.UTF_8));
        JSONObject prefs = root.getJSONObject("prefs");
        JSONObject files = root.optJSONObject("files");
        if (!prefs.has("sk") || !prefs.has("sp") || !prefs.has("id"))   // минимальная структурная проверка
            throw new IllegalArgumentException("format");

        // PIN на этом устройстве не трогаем
        String pinSalt = Store.s("pin_s", ""), pinHash = Store.s("pin_h", "");
        // These and the two PIN strings above are read before clear() wipes them; 4 and 60 are the
        // defaults when the keys are absent.
        int pinLength = Store.i("pin_n", Lock.MIN), pinAuto = Store.i("pin_auto", 60);

        // clear() also drops did and ds_* keys, which export never writes, so after an import they
        // are gone from this device.
        SharedPreferences.Editor ed = Store.p.edit().clear();
        Iterator<String> it = prefs.keys();
        while (it.hasNext()) {
            String k = it.next();
            JSONArray v = prefs.getJSONArray(k);
            // An unknown tag matches no case and that key is skipped.
            switch (v.getString(0)) {
                case "s": ed.putString(k, v.getString(1)); break;
                case "b": ed.putBoolean(k, v.getBoolean(1)); break;
                case "i": ed.putInt(k, v.getInt(1)); break;
                case "l": ed.putLong(k, v.getLong(1)); break;
                case "f": ed.putFloat(k, (float) v.getDouble(1)); break;
                case "S": JSONArray sv = v.getJSONArray(1); Set<String> set = new HashSet<>();
                    for (int i = 0; i < sv.length(); i++) set.add(sv.getString(i)); ed.putStringSet(k, set); break;
            }
        }
        // PIN values are written back only when a local PIN hash existed; the backup never holds
        // pin_* keys, so otherwise the device ends up with none.
        if (!pinHash.isEmpty()) ed.putString("pin_s", pinSalt).putString("pin_h", pinHash).putInt("pin_n", pinLength).putInt("pin_auto", pinAuto);
        // commit() writes synchronously, so the preferences are stored before files are replaced
        // and sessions reset.
        ed.commit();

        File dir = Store.ctx.getFilesDir();
        File[] old = dir.listFiles();
        // Only names accepted by keepFile are deleted, so other files such as the Tor port file
        // stay in place.
        if (old != null) for (File f : old) if (f.isFile() && keepFile(f.getName())) f.delete();
        File[] media = new File(dir, "media").listFiles();
        // media is emptied but not refilled, because export only collects top-level files from
        // filesDir.
        if (media != null) for (File f : media) f.delete();
        if (files != null) {
            Iterator<String> fk = files.keys();
            while (fk.hasNext()) {
                String fn = fk.next();
                if (!keepFile(fn) || fn.contains("/")) continue;    // не даём выйти из filesDir
                try (FileOutputStream fos = new FileOutputStream(new File(dir, fn))) { fos.write(Base64.decode(files.getString(fn), Base64.NO_WRAP)); }
            }
        }
        Sessions.forgetAll();           // все сеансы сбрасываются
        UI.AVC.evictAll();              // сброс кэша аватаров
        UI.applyTheme();
    }

    /** Что переносим из filesDir: avatar.png, wall.jpg и файлы av_*.png. */
    public static boolean keepFile(String n) {
        // Example: av_12.png passes, while av_12.jpg and wall.png do not.
        return n.equals("avatar.png") || n.equals("wall.jpg")
                || (n.startsWith("av_") && n.endsWith(".png"));
    }

    public static byte[] key(String pass, byte[] salt) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        // Kdf.pbkdf2 with 200_000 iterations and a 32-byte result; export and imp share this, so
        // changing either value makes older backups fail with "pw".
        return Kdf.pbkdf2(pass, salt, 200_000, 32);
    }

    public static byte[] read(File f) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try (FileInputStream fi = new FileInputStream(f)) {
            byte[] b = new byte[8192];
            int n;
            while ((n = fi.read(b)) > 0) o.write(b, 0, n);
        }
        return o.toByteArray();
    }
}
