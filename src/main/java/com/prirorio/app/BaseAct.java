package com.prirorio.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.util.Locale;

/** Base activity: applies the chosen language and theme, FLAG_SECURE and the lock screen. */
public class BaseAct extends AppCompatActivity {

    static int started;                     // number of started activities (app visible if > 0)
    public static boolean fg() { return started > 0; }

    // Languages the app ships.
    static final String[] LANGS = {"en","fr","it","zh","de","pl","uk","ar","sv","ru"};

    /** Automatic language. Returns "" when the system language is supported
     *  (keep it as is); otherwise picks a language from the country
     *  (SIM, then network, then system locale). */
    public static String autoLang(Context ctx) {
        // Any failure falls back to "" (keep the system language).
        try {
            android.os.LocaleList ll = ctx.getResources().getConfiguration().getLocales();
            Locale sys = ll.get(0);
            String lang = sys.getLanguage();
            for (String L : LANGS) if (L.equals(lang)) return "";      // supported system language: keep it
            // Unsupported language: ask the SIM / network for the country.
            String cc = "";
            try {
                TelephonyManager tm = (TelephonyManager) ctx.getSystemService(TELEPHONY_SERVICE);
                if (tm != null) {
                    cc = tm.getSimCountryIso();               // 1. SIM
                    if (cc == null || cc.isEmpty()) cc = tm.getNetworkCountryIso(); // 2. network
                }
            } catch (Exception ignore) {}
            if (cc == null || cc.isEmpty()) cc = sys.getCountry();  // 3. system locale (fallback)
            if (cc == null) cc = "";
            // ROOT casing keeps the switch keys matching under any default locale, e.g. "fr" ->
            // "FR" -> "fr". An empty or unknown country gives "en".
            return langOfCountry(cc.toUpperCase(Locale.ROOT));
        }
        catch (Exception e) { return ""; }
    }
    /** Country ISO code -> app language code; anything else -> 'en'. */
    public static String langOfCountry(String c) {
        switch (c) {
            case "FR": case "BE": case "LU": case "MC": return "fr";
            case "IT": case "SM": case "VA":
                return "it";
            case "DE": case "AT": case "CH": case "LI":   return "de";
            case "PL": return "pl";
            case "UA": return "uk";
            case "SE": return "sv";
            case "CN": case "TW": case "HK": case "MO": return "zh";
            case "RU": case "KZ": case "BY": case "KG": case "TJ": case "UZ": case "AM": case "AZ": case "MD": case "TM": return "ru";
            case "EG": case "SA": case "AE": case "MA": case "DZ": case "TN": case "SY": case "IQ": case "JO": case "LB": case "KW": case "QA": case "OM": case "BH": case "YE": case "LY": case "SD": return "ar";
            default: return "en";
        }
    }

    /** Wraps the context with the stored language ("lang" pref), or the automatic one. */
    public static Context loc(Context ctx) {
        String lang = ctx.getSharedPreferences("mnm", 0).getString("lang", "");
        if (lang.isEmpty()) {
            lang = autoLang(ctx);
            // No stored choice and a supported system language: the context is used unchanged.
            if (lang.isEmpty()) return ctx;
        }
        // Setting the default as well makes locale-dependent formatting follow the app language.
        // The layout direction switches to right-to-left for "ar".
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration(ctx.getResources().getConfiguration());
        config.setLocale(locale);
        config.setLayoutDirection(locale);
        return ctx.createConfigurationContext(config);
    }

    /**
     * UI revision seen at creation; a later change triggers recreate() in onResume.
     */
    int rev;

    /** Keeps the base context's configuration (locale) while preserving the requested uiMode. */
    @Override public void applyOverrideConfiguration(Configuration config) {
        if (config != null) {
            int uiMode = config.uiMode;
            config.setTo(getBaseContext().getResources().getConfiguration());
            config.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(config);
    }

    @Override public void attachBaseContext(Context base) {
        super.attachBaseContext(loc(base));
    }

    @Override public void onCreate(Bundle b) {
        Store.init(this); rev = UI.rev;
        // The style is applied before super.onCreate so views are built with it.
        getTheme().applyStyle(UI.styleRes(), true);
        super.onCreate(b);
    }

    public boolean needsLock() { return true; }
    public boolean canRecreate() { return true; }

    @Override public void onStart() { super.onStart(); started++; Lock.onStart(); }
    /**
     * The count is clamped so an unmatched onStop cannot drive it below zero.
     */
    @Override public void onStop()  { super.onStop();  started = Math.max(0, started - 1); Lock.onStop(); }

    @Override public void onResume() {
        super.onResume();
        if (Lock.enabled()) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        else if (needsLock()) getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        if (needsLock() && Lock.needed()) {
            // Show the lock screen.
            startActivity(new Intent(this, LockActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
            // While locked, the activity is not registered as top and is not recreated.
            return;
        }
        if (needsLock()) { DevSec.top = new WeakReference<>(this); DevSec.ui(this); }
        if (rev != UI.rev && canRecreate()) recreate();
    }
    @Override public void onPause() {
        super.onPause();
        // Clears the reference only if it still points here, leaving another activity's entry
        // intact.
        if (DevSec.top.get() == this) DevSec.top = new WeakReference<>(null);
    }
}
