/*
 * Holds the fixed catalogue of selectable display languages and the one the user picked. The
 * choice is persisted in SharedPreferences and cached in static volatile fields. The catalogue is
 * built once when the class loads. It keeps only entries that AppTranslator accepts without an API
 * key, and the order of add() calls is the order returned by all(). init() must run before the
 * cached fields mean anything, so every public entry point that reads them calls it first.
 * choose() drives a change: it may wait for AppTranslator.prepare, then saves through
 * setLanguage() and recreates or finishes the activity. wrap() applies the saved locale to a base
 * context.
 */
package com.talnebex.tournament.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.talnebex.tournament.LanguageActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Maps StarX display-language choices to the codes we need for translation,
 * and persists the user's chosen translation language.
 *
 * <p>Only languages that work without an API key are listed. English ("en")
 * means "show the app's own strings, don't translate".
 */
public final class LanguageManager {

    /**
     * SharedPreferences file name and key that hold the chosen translator code.
     */
    private static final String PREFS = "starx_language";
    private static final String KEY = "code";

    /** One selectable display language. {@code code} matches {@link AppTranslator#prepare}. */
    public static final class Lang {
        public final String code;       // code for AppTranslator ("en" = original)
        public final String localeTag;  // BCP-47 tag used for the locale
        public final String nativeName; // native script name, e.g. "हिन्दी" (shown on screen)
        public final String englishName;// English name, e.g. "Hindi"
        public final boolean rtl;       // right-to-left language

        Lang(String code, String localeTag, String nativeName, String englishName, boolean rtl) {
            this.code = code;
            this.localeTag = localeTag;
            this.nativeName = nativeName;
            this.englishName = englishName;
            this.rtl = rtl;
        }
    }

    /**
     * Filled only by the static initializer. all() hands out this list itself, so its order and
     * contents are shared with every caller.
     */
    private static final List<Lang> ALL = new ArrayList<>();

    /**
     * Entries rejected by AppTranslator.worksWithoutApiKey are skipped entirely, so find() and
     * all() never see them.
     */
    private static void add(String code, String tag, String nativeName, String english, boolean rtl) {
        // Hide languages that don't work without an API key.
        if (!AppTranslator.worksWithoutApiKey(code)) return;
        ALL.add(new Lang(code, tag, nativeName, english, rtl));
    }

    static {
        // English stays in the list as the "no translation" choice; isTranslating() tests against
        // "en".
        add("en", "en", "English", "English", false);

        // ── India ── native script + English name
        add("hi", "hi", "हिन्दी", "Hindi", false);
        add("bn", "bn", "বাংলা", "Bengali", false);
        add("te", "te", "తెలుగు", "Telugu", false);
        add("mr", "mr", "मराठी", "Marathi", false);
        add("ta", "ta", "தமிழ்", "Tamil", false);
        add("ur", "ur", "اردو", "Urdu", true);
        add("gu", "gu", "ગુજરાતી", "Gujarati", false);
        add("kn", "kn", "ಕನ್ನಡ", "Kannada", false);
        add("ml", "ml", "മലയാളം", "Malayalam", false);
        add("or", "or", "ଓଡ଼ିଆ", "Odia", false);
        add("pa", "pa", "ਪੰਜਾਬੀ", "Punjabi", false);
        add("as", "as", "অসমীয়া", "Assamese", false);
        add("mai", "mai", "मैथिली", "Maithili", false);
        add("sa", "sa", "संस्कृतम्", "Sanskrit", false);
        add("ne", "ne", "नेपाली", "Nepali", false);
        add("sd", "sd", "سنڌي", "Sindhi", true);
        add("doi", "doi", "डोगरी", "Dogri", false);
        // The first argument is the translator code and the second the locale tag passed to
        // Locale.forLanguageTag. They differ here and for Indonesian, Hebrew, Norwegian and
        // Filipino, so neither can stand in for the other.
        add("gom", "kok", "कोंकणी", "Konkani", false);
        add("mni-Mtei", "mni", "ꯃꯦꯇꯦꯏꯂꯣꯟ", "Meiteilon (Manipuri)", false);

        // ── Global ──
        add("es", "es", "Español", "Spanish", false);
        add("fr", "fr", "Français", "French", false);
        add("de", "de", "Deutsch", "German", false);
        add("pt", "pt", "Português", "Portuguese", false);
        add("it", "it", "Italiano", "Italian", false);
        add("ru", "ru", "Русский", "Russian", false);
        add("ar", "ar", "العربية", "Arabic", true);
        add("zh", "zh", "中文", "Chinese", false);
        add("ja", "ja", "日本語", "Japanese", false);
        add("ko", "ko", "한국어", "Korean", false);
        add("tr", "tr", "Türkçe", "Turkish", false);
        add("id", "in", "Bahasa Indonesia", "Indonesian", false);
        add("ms", "ms", "Bahasa Melayu", "Malay", false);
        add("th", "th", "ไทย", "Thai", false);
        add("vi", "vi", "Tiếng Việt", "Vietnamese", false);

        // ── More languages ──
        add("fa", "fa", "فارسی", "Persian", true);
        add("he", "iw", "עברית", "Hebrew", true);
        add("nl", "nl", "Nederlands", "Dutch", false);
        add("pl", "pl", "Polski", "Polish", false);
        add("uk", "uk", "Українська", "Ukrainian", false);
        add("ro", "ro", "Română", "Romanian", false);
        add("el", "el", "Ελληνικά", "Greek", false);
        add("cs", "cs", "Čeština", "Czech", false);
        add("sv", "sv", "Svenska", "Swedish", false);
        add("da", "da", "Dansk", "Danish", false);
        add("fi", "fi", "Suomi", "Finnish", false);
        add("no", "nb", "Norsk", "Norwegian", false);
        add("hu", "hu", "Magyar", "Hungarian", false);
        add("bg", "bg", "Български", "Bulgarian", false);
        add("hr", "hr", "Hrvatski", "Croatian", false);
        add("sk", "sk", "Slovenčina", "Slovak", false);
        add("sl", "sl", "Slovenščina", "Slovenian", false);
        add("sw", "sw", "Kiswahili", "Swahili", false);
        add("af", "af", "Afrikaans", "Afrikaans", false);
        add("tl", "fil", "Filipino", "Filipino (Tagalog)", false);
        add("si", "si", "සිංහල", "Sinhala", false);
        add("my", "my", "မြန်မာ", "Burmese", false);
        add("km", "km", "ខ្មែរ", "Khmer", false);
        add("sq", "sq", "Shqip", "Albanian", false);
        add("ca", "ca", "Català", "Catalan", false);
    }

    /**
     * current is what code() and isTranslating() report, and it falls back to "en". saved is the
     * raw stored choice, which stays null when nothing valid was stored. loaded makes init() run
     * once. version lets callers detect a change by comparing numbers.
     */
    private static volatile String current = "en";
    private static volatile String saved = null;
    private static volatile boolean loaded = false;
    private static volatile int version = 0;

    private LanguageManager() { }

    /** Loads the saved choice once. Safe to call from any context, repeatedly. */
    public static void init(Context context) {
        // After the first successful load this returns at once, so a preference changed outside
        // setLanguage() is not re-read.
        if (loaded) return;
        SharedPreferences prefs = (context.getApplicationContext() != null)
                ? context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String c = prefs.getString(KEY, null);
        // A stored code that is no longer in the catalogue, for example one now filtered out by
        // add(), is treated as no choice.
        if (c != null && find(c) == null) c = null;
        saved = c;
        current = (c == null) ? "en" : c;
        loaded = true;
    }

    public static List<Lang> all() {
        return ALL;
    }

    public static Lang find(String code) {
        if (code == null) return null;
        for (Lang l : ALL) {
            if (l.code.equals(code)) return l;
        }
        return null;
    }

    /** The saved translation code ("en" = none). */
    public static String code() {
        // Before init() has run, this returns the initial "en".
        return current;
    }

    /** True when the user has picked a language other than English. */
    public static boolean isTranslating() {
        return !"en".equals(current);
    }

    /** Bumped whenever the language changes. */
    public static int version() {
        return version;
    }

    /** The chosen language's native name (e.g. "हिन्दी"), or "English". */
    public static String currentLabel(Context context) {
        // Ensures a stored choice is loaded before looking it up. An unknown code falls back to
        // "English".
        init(context);
        Lang l = find(current);
        return (l == null) ? "English" : l.nativeName;
    }

    /** Saves the chosen translation language and notifies the translator. */
    public static void setLanguage(Context context, String code) {
        init(context);
        // Falls back to the given context when there is no application context, the same way
        // init() chooses its preferences.
        Context app = (context.getApplicationContext() != null) ? context.getApplicationContext() : context;
        // apply() writes asynchronously; the in-memory fields set next are what readers see
        // immediately.
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, code).apply();
        saved = code;
        current = code;
        // Incremented on every call, even if the code is unchanged, so any cached result keyed on
        // version() is invalidated.
        version++;
        // The static fields are updated before this notification, so the translator sees the new
        // code if it reads code().
        AppTranslator.onLanguageChanged();
    }

    /**
     * Returns a context that uses the saved locale's resources and layout
     * direction, and makes that locale the default.
     */
    public static Context wrap(Context base) {
        init(base);
        // Uses saved, not current. If the user never made a valid choice, find(null) returns null
        // and the base context is returned untouched.
        Lang l = find(saved);
        if (l == null) return base;
        Locale locale = Locale.forLanguageTag(l.localeTag);
        // Locale.setDefault changes the JVM-wide default, which affects formatting everywhere in
        // the process, not just the returned context.
        Locale.setDefault(locale);
        // Copies the existing configuration so only locale and layout direction change. The
        // right-to-left direction follows from the locale; the Lang.rtl flag is not read here.
        Configuration cfg = new Configuration(base.getResources().getConfiguration());
        cfg.setLocale(locale);
        cfg.setLayoutDirection(locale);
        return base.createConfigurationContext(cfg);
    }

    /** Opens the full-screen language page. */
    public static void showPicker(Activity activity) {
        init(activity);
        activity.startActivity(new Intent(activity, LanguageActivity.class));
    }

    /**
     * Applies a choice from the picker. Prepares the language's translations
     * asynchronously before restarting; English applies instantly.
     */
    public static void choose(Activity activity, Lang lang) {
        // Comparing with current makes picking the active language a no-op, with no restart.
        if (lang.code.equals(current)) return; // already selected
        if (!AppTranslator.isSupported(lang.code)) {
            FancyText.toast(activity, lang.englishName + " needs a Google Translate API key (translate.api.key in local.properties).", Toast.LENGTH_LONG).show();
            return;
        }
        // English needs no preparation step, so it is saved and applied without the wait dialog.
        if ("en".equals(lang.code)) {
            applyAndRestart(activity, lang);
            return;
        }
        // The dialog is not cancelable, so the user cannot act on the screen until the prepare
        // callback dismisses it.
        final AlertDialog wait = new FancyText.AppCompatBuilder(activity)
                .setMessage("Preparing " + lang.englishName + "... (first time needs internet)")
                .setCancelable(false).create();
        wait.show();
        AppTranslator.prepare(lang.code, ok -> {
            // If the activity is finishing by the time the callback runs, nothing is saved and no
            // message is shown, so the choice is dropped.
            if (activity.isFinishing()) return;
            // Dismissing can throw when the dialog's window is already gone; that is ignored so
            // the result is still handled.
            try { wait.dismiss(); } catch (RuntimeException ignored) { }
            if (ok) {
                applyAndRestart(activity, lang);
            } else {
                FancyText.toast(activity, "Could not prepare the language. Check your internet and try again.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Saves first, then either closes the picker screen or recreates the current activity so its
     * views are built again under the new choice.
     */
    private static void applyAndRestart(Activity activity, Lang lang) {
        setLanguage(activity, lang.code);
        if (activity instanceof LanguageActivity) {
            activity.finish();
        } else {
            activity.recreate();
        }

    }
}
