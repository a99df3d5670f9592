/*
 * Wraps a SharedPreferences so that String values are stored AES-GCM encrypted under a 256-bit
 * data key, while sets, numbers and booleans pass through unchanged. The constructor gets the data
 * key from loadDek, which wraps it with an AndroidKeyStore key when it can and otherwise keeps it
 * in a private preferences file. It then calls migrate to encrypt any existing plain strings.
 * Writes through Ed go through enc, and reads go through dec. Values without the prefix are
 * returned as they are, and keys listed in PLAIN are never encrypted.
 */
package com.prirorio.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurePrefs implements SharedPreferences {
    /**
     * Shared by loadDek, to create a new data key, and by enc, for the random 12-byte nonce of
     * each value.
     */
    static final SecureRandom RNG = new SecureRandom();
    static final String PFX="e1:"; // ciphertext prefix (distinguishes plain legacy values)
    static final Set<String> PLAIN = new HashSet<>(Arrays.asList("lang")); // keys stored in plaintext
    static final String ALIAS = "lockq_kek";
    /**
     * Set by every loadDek call, so it reflects the most recent load.
     */
    volatile static boolean hardware; // true when the DEK is AndroidKeyStore-backed
    final SharedPreferences sp; final SecretKey dek;

    /**
     * The data key must be assigned before migrate runs, because migrate calls enc, which uses it.
     */
    public SecurePrefs(Context c, SharedPreferences p) { sp=p; dek = new SecretKeySpec(loadDek(c),"AES"); migrate(); }

    public static SecretKey kek() throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException {
        // The AndroidKeyStore must be loaded before it is queried; an existing alias is reused so
        // a wrapped key stays readable.
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null);
        if (ks.containsAlias(ALIAS)) return (SecretKey) ks.getKey(ALIAS, null);
        KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key is restricted to GCM with no padding, which matches the "AES/GCM/NoPadding"
        // ciphers used to wrap and unwrap the data key.
        g.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return g.generateKey();
    }
    /** Load the data-encryption-key. Hardware-wrapped (non-exportable KEK) when the keystore works;
     *  falls back to app-private software storage when the AndroidKeyStore path fails, unless a
     *  wrapped key exists: then it throws rather than start over with a key that reads nothing. */
    public static byte[] loadDek(Context c) {
        SharedPreferences vp = c.getSharedPreferences("lockq_vault", Context.MODE_PRIVATE);
        String w = vp.getString("dek",null);
        try {
            SecretKey kek = kek();
            // The stored blob is a 12-byte IV followed by the ciphertext and a 16-byte tag; the
            // GCMParameterSpec takes its IV from the first 12 bytes.
            if (w!=null) { byte[] b=Base64.decode(w,Base64.NO_WRAP); Cipher ci=Cipher.getInstance("AES/GCM/NoPadding");
                ci.init(Cipher.DECRYPT_MODE,kek,new GCMParameterSpec(128,b,0,12)); hardware=true; return ci.doFinal(b,12,b.length-12); }
            // When a software key already exists it is wrapped, not replaced, so values encrypted
            // under it stay readable; later loads find "dek" and return through the branch above.
            String sw=vp.getString("dek_sw",null); // a key kept in software before is wrapped, not replaced
            byte[] dek=sw!=null?Base64.decode(sw,Base64.NO_WRAP):new byte[32]; if(sw==null) RNG.nextBytes(dek);
            // No IV is passed here, so the cipher picks one; getIV reads it back so it can be
            // stored in front of the ciphertext.
            Cipher ci=Cipher.getInstance("AES/GCM/NoPadding"); ci.init(Cipher.ENCRYPT_MODE,kek);
            byte[] iv=ci.getIV(); byte[] ct=ci.doFinal(dek);
            byte[] blob=new byte[iv.length+ct.length]; System.arraycopy(iv,0,blob,0,iv.length); System.arraycopy(ct,0,blob,iv.length,ct.length);
            vp.edit().putString("dek",Base64.encodeToString(blob,Base64.NO_WRAP)).commit();
            hardware=true; return dek;
        } catch (Exception e) {
            // A stored wrapped key means a new software key could not decrypt existing values, so
            // failure is raised instead of falling back.
            if (w!=null) throw new IllegalStateException("keystore", e);
            hardware=false;
            String s=vp.getString("dek_sw",null);
            if (s!=null) return Base64.decode(s,Base64.NO_WRAP);
            byte[] dek=new byte[32]; RNG.nextBytes(dek);
            vp.edit().putString("dek_sw",Base64.encodeToString(dek,Base64.NO_WRAP)).commit();
            return dek;
        }
    }
    /**
     * Layout example: for the value "abc", the 12-byte nonce plus 3 bytes of ciphertext plus a
     * 16-byte tag make 31 bytes. These Base64-encode to 44 characters, giving 47 characters with
     * the prefix.
     */
    public String enc(String k,String v){ if(v==null||PLAIN.contains(k)) return v;
        try{ byte[] n=new byte[12]; RNG.nextBytes(n); Cipher c=Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE,dek,new GCMParameterSpec(128,n));
            // The key name is bound as AAD, so a ciphertext copied under another key fails the tag
            // check.
            c.updateAAD(k.getBytes(StandardCharsets.UTF_8));
            byte[] ct=c.doFinal(v.getBytes(StandardCharsets.UTF_8));
            byte[] out=new byte[n.length+ct.length]; System.arraycopy(n,0,out,0,n.length); System.arraycopy(ct,0,out,n.length,ct.length);
            return PFX+Base64.encodeToString(out,Base64.NO_WRAP);
        }catch(Exception e){ throw new RuntimeException("encrypt",e); }
    }
    /**
     * A null value gives def, and a value without the prefix is treated as plain text and returned
     * unchanged.
     */
    public String dec(String k,String v,String def){ if(v==null) return def; if(!v.startsWith(PFX)) return v;
        try{ byte[] b=Base64.decode(v.substring(PFX.length()),Base64.NO_WRAP);
            Cipher c=Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.DECRYPT_MODE,dek,new GCMParameterSpec(128,b,0,12));
            c.updateAAD(k.getBytes(StandardCharsets.UTF_8));
            return new String(c.doFinal(b,12,b.length-12),StandardCharsets.UTF_8);
        }catch(Exception e){ return def; } // tamper -> deterministic safe default (never a partial/forged value)
    }
    /**
     * Only unprefixed Strings outside PLAIN are rewritten, and all of them go out in one commit,
     * which happens only if at least one value changed.
     */
    public void migrate(){ try{ Editor e=sp.edit(); boolean ch=false;
        for(Map.Entry<String,?> en:sp.getAll().entrySet()){ Object v=en.getValue();
            if(v instanceof String && !((String)v).startsWith(PFX) && !PLAIN.contains(en.getKey())){ e.putString(en.getKey(), enc(en.getKey(),(String)v)); ch=true; } }
        if(ch) e.commit(); }catch(Exception ex){ /* best-effort */ } }

    /**
     * Strings are decrypted with a null default, so a value that fails to decrypt appears as null;
     * other types are copied as they are.
     */
    public Map<String,?> getAll(){ Map<String,Object> m=new HashMap<>(); for(Map.Entry<String,?> en:sp.getAll().entrySet()){ Object v=en.getValue(); m.put(en.getKey(), (v instanceof String)?dec(en.getKey(),(String)v,null):v); } return m; }
    /**
     * Reading with a null default lets dec return def both for an absent key and for a failed
     * decrypt.
     */
    public String getString(String k,String def){ return dec(k, sp.getString(k,null), def); }
    /**
     * Sets and primitive values are stored and read without encryption.
     */
    public Set<String> getStringSet(String k,Set<String> def){ return sp.getStringSet(k,def); }
    public int getInt(String k,int d){ return sp.getInt(k,d); }
    public long getLong(String k,long d){ return sp.getLong(k,d); }
    public float getFloat(String k,float d){ return sp.getFloat(k,d); }
    public boolean getBoolean(String k,boolean d){ return sp.getBoolean(k,d); }
    public boolean contains(String k){ return sp.contains(k); }
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l){ sp.registerOnSharedPreferenceChangeListener(l); }
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l){ sp.unregisterOnSharedPreferenceChangeListener(l); }
    /**
     * Each edit wraps a fresh underlying Editor, so puts go through the same enc as the
     * constructor's migration.
     */
    public Editor edit(){ return new Ed(sp.edit()); }

    public class Ed implements Editor{ final Editor e;
        public Ed(Editor ed){ e=ed; }
        /**
         * A null value is passed through unencrypted, because enc returns null unchanged.
         */
        public Editor putString(String k,String v){ e.putString(k, enc(k,v)); return this; }
        public Editor putStringSet(String k,Set<String> v){ e.putStringSet(k,v); return this; }
        public Editor putInt(String k,int v){ e.putInt(k,v); return this; }
        public Editor putLong(String k,long v){ e.putLong(k,v); return this; }
        public Editor putFloat(String k,float v){ e.putFloat(k,v); return this; }
        public Editor putBoolean(String k,boolean v){ e.putBoolean(k,v); return this; }
        /**
         * Removals and clears go straight to the underlying editor, since there is nothing to
         * encrypt.
         */
        public Editor remove(String k){ e.remove(k); return this; }
        public Editor clear(){ e.clear(); return this; }
        public boolean commit(){ return e.commit(); }
        public void apply(){ e.apply(); } }
}
