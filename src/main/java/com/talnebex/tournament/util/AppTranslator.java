/*
 * Translates English text shown in TextViews into the selected language at runtime. translate,
 * translateHint and cached look up an in-memory map loaded per language from a JSON file. Misses
 * go into a main-thread waiting queue, and a debounced flush sends them in batches to one
 * background worker that uses ML Kit or the cloud REST call. Results return on the main thread,
 * where they are cached, written to views that still show that English text, and saved to disk.
 * Per-view records of the last written pair stop the code from re-translating its own output,
 * while an in-flight set and a 30 second back-off keep strings from being sent twice. init must
 * run first, since every entry point returns early until then.
 */
package com.talnebex.tournament.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In-app runtime translation. English text shown in TextViews is translated into the
 * selected language.
 *
 * How it works:
 *   1. {@link #translate} / {@link #translateHint} are called for a TextView; its text is
 *      looked up in the cache or queued for translation.
 *   2. The last text written per view is remembered, so our own write is recognised and not
 *      translated again.
 *   3. Translation runs on-device with ML Kit when a language model supports it. Otherwise it
 *      falls back to the Google Cloud Translation API when an API key is configured.
 *   4. Results are persisted per language (files/i18n_<code>.json), so re-opening a
 *      translated screen paints instantly.
 */
public final class AppTranslator {

    private static final String TAG = "AppTranslator";
    /**
     * At most 40 strings go to the worker per job; larger queues are split over several debounced
     * flushes.
     */
    private static final int BATCH = 40;
    /**
     * Once the map holds this many entries, new translations still reach views but are neither
     * stored nor persisted.
     */
    private static final int MAX_CACHE = 4000;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread serialises model downloads, translation calls, translator closing and
     * file writes, so the translators map and the cache files are never touched by two jobs at
     * once.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /** Text containing a clock time (e.g. 10:30) is never translated. */
    private static final Pattern CLOCK = Pattern.compile("\\d{1,2}:\\d{2}");
    /**
     * Null until init; handle and cached do nothing while it is null.
     */
    private static Context app;

    // ---- caches & bookkeeping ----
    /** English → translated, for the language currently held in memory. Concurrent — read on
     *  the main thread while the worker may populate it. */
    private static final Map<String, String> cache = new ConcurrentHashMap<>();
    /**
     * Language whose entries currently fill the cache; null forces ensureCache to reload on the
     * next call.
     */
    private static String cacheLang;
    /** view → {english, set-text}. Recognises our own writes. */
    private static final Map<TextView, String[]> appliedText = new WeakHashMap<>();
    /**
     * Same bookkeeping as appliedText, kept separately for hints.
     */
    private static final Map<TextView, String[]> appliedHint = new WeakHashMap<>();
    /** english → views waiting for it (main-thread only). LinkedHashMap keeps FIFO order. */
    private static final Map<String, List<Slot>> waiting = new LinkedHashMap<>();
    /**
     * Ensures only one delayed flush is pending at a time.
     */
    private static boolean flushScheduled;
    /** Back-off after a failed batch, so a dead service isn't re-hit on every redraw. */
    private static long failUntil;
    /** Keys handed to the worker and not yet answered. Without this, a second flush that fires
     *  while a batch is still in flight re-sends those same keys and the cloud call doubles. */
    private static final Set<String> inflight = new HashSet<>();
    /**
     * Only used on the IO thread: by mlTranslator from prepare and translateBatch, and by the
     * closing job in onLanguageChanged.
     */
    private static final Map<String, Translator> translators = new HashMap<>();
    private static final OkHttpClient HTTP = new OkHttpClient();

    private AppTranslator() { }

    public static void init(Context c) {
        // Keeps the application context so no activity is held, falling back to the given context
        // if that is null.
        app = c.getApplicationContext() == null ? c : c.getApplicationContext();
        LanguageManager.init(app);
    }

    // ================================================================
    //  Supported languages
    // ================================================================
    /** A language is selectable if it needs no API key (English / an ML Kit model) OR if an API key exists. */
    public static boolean isSupported(String lang) {
        // English is always selectable, any language ML Kit maps is selectable, and other
        // languages depend on the cloud key.
        if ("en".equals(lang)) return true;
        if (mlTag(lang) != null) return true;        // on-device model, downloaded on demand
        return !cloudKey().isEmpty();
    }

    /** True for languages that need NO API key — English and the ML Kit set. */
    public static boolean worksWithoutApiKey(String lang) {
        return "en".equals(lang) || mlTag(lang) != null;
    }

    /** BCP-47 → ML Kit tag, or null when ML Kit can't translate that language (→ cloud fallback). */
    private static String mlTag(String lang) {
        // A runtime exception from the lookup is treated the same as an unsupported language.
        try { return TranslateLanguage.fromLanguageTag(lang); } catch (RuntimeException e) { return null; }
    }

    private static String cloudKey() {
        String key = "";
        return key.trim();
    }

    // ================================================================
    //  Prepare / warm up
    // ================================================================
    /** Result is delivered on the MAIN thread. Downloads the ML Kit model or, failing that,
     *  verifies the cloud key actually works. */
    public interface Done { void done(boolean ok); }

    /**
     * Runs on the single worker, so it queues behind any batch in progress. It waits up to 5
     * minutes for the model, or probes the cloud with one word.
     */
    public static void prepare(String lang, Done done) {
        IO.execute(() -> {
            boolean ok;
            try {
                String tag = mlTag(lang);
                if (tag != null) {
                    Translator t = mlTranslator(tag);
                    Tasks.await(t.downloadModelIfNeeded(new DownloadConditions.Builder().build()),
                            5, TimeUnit.MINUTES);
                    ok = true;
                } else if (!cloudKey().isEmpty()) {
                    List<String> probe = new ArrayList<>();
                    probe.add("Hello");
                    Map<String, String> r = cloudTranslate(lang, probe);
                    // The cloud is counted as working only if the probe came back with an entry
                    // keyed by the input.
                    ok = r.containsKey("Hello");
                } else {
                    ok = false;
                }
            } catch (Exception e) {
                Log.w(TAG, "prepare failed for " + lang, e);
                ok = false;
            }
            boolean result = ok;
            MAIN.post(() -> done.done(result));
        });
    }

    /** Call after a real language switch so the next screens re-fetch for the new language. */
    public static void onLanguageChanged() {
        // Main-thread bookkeeping is reset at once. A batch already in flight still finishes, but
        // onResult drops it because its language no longer matches. Translators are closed on the
        // worker so a running batch is never left with a closed client.
        cacheLang = null;
        waiting.clear();
        inflight.clear();
        appliedText.clear();
        appliedHint.clear();
        failUntil = 0;
        IO.execute(() -> {
            for (Translator t : translators.values()) try { t.close(); } catch (RuntimeException ignored) { }
            translators.clear();
        });
    }

    // ================================================================
    //  The core hook
    // ================================================================
    /** Swap this view's text to the selected language if it still shows English. */
    public static void translate(TextView tv) { handle(tv, false); }
    public static void translateHint(TextView tv) { handle(tv, true); }

    /**
     * Synchronous lookup for callers that build their strings themselves. Cached → translated
     * string; missing → the english input as-is (and the string gets queued, so a later
     * lookup finds it).
     */
    public static CharSequence cached(CharSequence english) {
        // The input comes back unchanged when the app is not translating or the text is not worth
        // translating. A hit returns the cached translation, and a miss queues the text with no
        // view, so it only fills the cache.
        if (english == null || app == null || !LanguageManager.isTranslating()) return english;
        ensureCache();
        String eng = FancyText.plain(english).trim();
        if (!worthTranslating(eng)) return english;
        String t = cache.get(eng);
        if (t != null) return t;
        queue(eng, null, false);   // translated for a later lookup
        return english;
    }

    private static void handle(TextView tv, boolean hint) {
        if (app == null) return;
        ensureCache();
        // Reads the hint or the text to match the map used below, so the two never mix.
        CharSequence cs = hint ? tv.getHint() : tv.getText();
        if (cs == null || cs.length() == 0) return;

        Map<TextView, String[]> map = hint ? appliedHint : appliedText;
        String shown = cs.toString();
        String[] last = map.get(tv);
        // last[1] is the translation this code last wrote. If a later call finds the view still
        // showing it, nothing is done; new English text from the app does not match, so it is
        // processed.
        if (last != null && last[1].equals(shown)) return;   // our own write — stop the loop

        // Text carrying spans is left alone.
        if (cs instanceof Spanned
                && ((Spanned) cs).getSpans(0, cs.length(), Object.class).length > 0) return;

        String eng = FancyText.plain(cs).trim();
        if (!worthTranslating(eng)) return;

        String t = cache.get(eng);
        if (t != null) { put(tv, hint, eng, t); return; }
        // During back-off, misses are not queued and views stay English until a call after
        // failUntil.
        if (System.currentTimeMillis() < failUntil) return;   // translation service is down — rest briefly
        queue(eng, tv, hint);
    }

    private static void put(TextView tv, boolean hint, String english, String translated) {
        (hint ? appliedHint : appliedText).put(tv, new String[]{english, translated});
        if (hint) tv.setHint(translated); else tv.setText(translated);
    }

    private static void queue(String english, TextView tv, boolean hint) {
        // There is one entry per English string. The same view and hint pair is added only once,
        // and a null view only creates the entry, which is enough for flush to send it.
        List<Slot> slots = waiting.get(english);
        if (slots == null) { slots = new ArrayList<>(); waiting.put(english, slots); }
        if (tv != null) {
            for (Slot s : slots) {
                if (s.ref.get() == tv && s.hint == hint) { scheduleFlush(); return; }
            }
            slots.add(new Slot(tv, hint));
        }
        scheduleFlush();
    }

    /** Skips short strings, mostly non-Latin text, codes, links and clock times. */
    private static boolean worthTranslating(String s) {
        // Examples: "Join now" passes; "A1B2" fails as a code with no space; "#tag" fails because
        // '#' counts as a code character; "Starts 10:30" fails on the clock. Letters below U+0250
        // count as Latin.
        int n = s.length();
        if (n < 2 || n > 600) return false;
        // scan once — this runs for EVERY text render, so no regex here except the clock
        boolean space = false, digit = false;
        int latin = 0, other = 0;
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) space = true;
            else if ((c >= '0' && c <= '9') || c == '@' || c == '/' || c == '_' || c == '#') digit = true;
            if (Character.isLetter(c)) { if (c < 0x250) latin++; else other++; }
        }
        if (latin < 2 || other > latin) return false;     // mostly non-Latin → not English
        if (!space && digit) return false;                // codes, handles, PINs
        if (s.contains("://")) return false;              // links
        return !CLOCK.matcher(s).find();                   // 10:30, 14:05:33
    }

    private static final class Slot {
        final WeakReference<TextView> ref;
        final boolean hint;
        Slot(TextView tv, boolean hint) { this.ref = new WeakReference<>(tv); this.hint = hint; }
    }

    private static void scheduleFlush() {
        if (flushScheduled) return;
        flushScheduled = true;
        // A 120 ms delay lets a screen's worth of strings collect into one batch.
        MAIN.postDelayed(AppTranslator::flush, 120);
    }

    // ================================================================
    //  Batch + translate
    // ================================================================
    private static void flush() {
        flushScheduled = false;
        // The language is captured now, so onResult can tell whether the user switched languages
        // while the batch was out.
        String lang = LanguageManager.code();
        List<String> batch = new ArrayList<>();
        // Iterates in insertion order, skips keys already sent, and stops at BATCH.
        for (String e : waiting.keySet()) {
            if (inflight.contains(e)) continue;   // already on its way — don't send it twice
            batch.add(e);
            if (batch.size() >= BATCH) break;
        }
        if (batch.isEmpty()) return;
        inflight.addAll(batch);
        IO.execute(() -> {
            Map<String, String> out = translateBatch(lang, batch);
            MAIN.post(() -> onResult(lang, batch, out));
        });
        // With 100 waiting and none in flight, this flush sends 40 and reschedules, the next sends
        // 40 and the third sends 20; after that waiting equals inflight and the chain stops.
        if (waiting.size() > inflight.size()) scheduleFlush();   // remainder → next batch, still debounced
    }

    private static void onResult(String lang, List<String> batch, Map<String, String> out) {
        // Keys leave the in-flight set even when the result is discarded, so they can be sent
        // again.
        inflight.removeAll(batch);
        // Discard results that arrived after the user switched languages again.
        if (!lang.equals(LanguageManager.code())) return;
        // An empty batch means the call failed — back off for a while.
        if (out.isEmpty()) failUntil = System.currentTimeMillis() + 30_000;

        for (String eng : batch) {
            // Every key in the batch leaves the waiting queue, even without a result. Its views
            // stay English until a later translate call queues them again.
            List<Slot> slots = waiting.remove(eng);
            String translated = out.get(eng);
            // Missing or empty results are not cached, so a transient miss stays retryable.
            if (translated == null || translated.isEmpty()) continue;
            if (cache.size() < MAX_CACHE) cache.put(eng, translated);
            if (slots == null) continue;
            for (Slot s : slots) {
                TextView tv = s.ref.get();
                if (tv == null) continue;
                // Skip if the view no longer shows this english (recycled to other content).
                CharSequence cur = s.hint ? tv.getHint() : tv.getText();
                // Compares the current plain, trimmed text with the key, so a recycled row showing
                // other content is left alone.
                if (cur == null || !FancyText.plain(cur).trim().equals(eng)) continue;
                put(tv, s.hint, eng, translated);
            }
        }
        // The whole map is rewritten after every result, even if nothing new was stored.
        persistCache(lang);
    }

    /**
     * The ML Kit path translates strings one at a time, allowing 30 s each. An exception stops the
     * loop but keeps the strings already done; with neither path available the map comes back
     * empty.
     */
    private static Map<String, String> translateBatch(String lang, List<String> batch) {
        Map<String, String> out = new HashMap<>();
        try {
            String tag = mlTag(lang);
            if (tag != null) {
                Translator t = mlTranslator(tag);
                Tasks.await(t.downloadModelIfNeeded(new DownloadConditions.Builder().build()),
                        5, TimeUnit.MINUTES);
                for (String s : batch) out.put(s, Tasks.await(t.translate(s), 30, TimeUnit.SECONDS));
            } else if (!cloudKey().isEmpty()) {
                out.putAll(cloudTranslate(lang, batch));
            }
        } catch (Exception e) {
            Log.w(TAG, "translate failed for " + lang, e);   // partial `out` is still useful
        }
        return out;
    }

    /**
     * One client per target tag, created lazily and reused until onLanguageChanged closes them
     * all.
     */
    private static Translator mlTranslator(String tag) {
        Translator t = translators.get(tag);
        if (t == null) {
            t = Translation.getClient(new TranslatorOptions.Builder()
                    .setSourceLanguage(TranslateLanguage.ENGLISH)
                    .setTargetLanguage(tag)
                    .build());
            translators.put(tag, t);
        }
        return t;
    }

    /** Fallback for languages ML Kit can't translate. REST call with the API key plus the
     *  Android package/cert headers, so Android-restricted keys are accepted. zh → zh-CN. */
    private static Map<String, String> cloudTranslate(String lang, List<String> batch) throws Exception {
        Map<String, String> out = new HashMap<>();
        FormBody.Builder form = new FormBody.Builder(StandardCharsets.UTF_8);
        // Each string is sent as a repeated q field. Translations are read back by position, so
        // the i-th result maps to batch item i; extra results are ignored and missing ones leave
        // keys unanswered.
        for (String s : batch) form.add("q", s);
        form.add("source", "en");
        form.add("target", "zh".equals(lang) ? "zh-CN" : lang);
        form.add("format", "text");
        Request.Builder rb = new Request.Builder()
                .url("https://translation.googleapis.com/language/translate/v2?key=" + cloudKey())
                .post(form.build());
        rb.header("X-Android-Package", app.getPackageName());
        String sha1 = certSha1();
        // The header is omitted when the signature cannot be read.
        if (!sha1.isEmpty()) rb.header("X-Android-Cert", sha1);
        try (Response resp = HTTP.newCall(rb.build()).execute()) {
            if (resp.isSuccessful() && resp.body() != null) {
                JSONObject json = new JSONObject(resp.body().string());
                JSONArray arr = json.getJSONObject("data").getJSONArray("translations");
                for (int i = 0; i < arr.length() && i < batch.size(); i++)
                    out.put(batch.get(i), arr.getJSONObject(i).getString("translatedText"));
            } else {
                Log.w(TAG, "cloud translate http " + resp.code());
            }
        }
        return out;
    }

    /**
     * Digest of the first signing certificate as uppercase hex with no separators, such as "0AFF"
     * for the bytes 0x0A and 0xFF. Returns an empty string on any failure.
     */
    private static String certSha1() {
        try {
            PackageInfo pi = app.getPackageManager().getPackageInfo(
                    app.getPackageName(), PackageManager.GET_SIGNATURES);
            byte[] cert = pi.signatures[0].toByteArray();
            byte[] sha1 = MessageDigest.getInstance("SHA1").digest(cert);
            StringBuilder sb = new StringBuilder();
            for (byte b : sha1) sb.append(String.format(java.util.Locale.US, "%02X", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // ================================================================
    //  Persistent per-language cache  (files/i18n_<code>.json)
    //  Cleared app data is harmless — it just re-fills.
    // ================================================================
    private static File cacheFile(String lang) {
        // Characters other than letters, digits and '-' become '_', so "sr@latin" maps to
        // i18n_sr_latin.json.
        return new File(app.getFilesDir(), "i18n_" + lang.replaceAll("[^A-Za-z0-9-]", "_") + ".json");
    }

    /**
     * Called on the main thread by handle and cached, and reloads only when the language code
     * changes. The map is cleared first, so a corrupt file leaves only the entries read before the
     * error, and a missing file leaves it empty.
     */
    private static void ensureCache() {
        String lang = LanguageManager.code();
        if (lang.equals(cacheLang)) return;
        cache.clear();
        cacheLang = lang;
        File f = cacheFile(lang);
        if (!f.exists()) return;
        try (FileInputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            JSONObject json = new JSONObject(new String(bos.toByteArray(), StandardCharsets.UTF_8));
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String k = it.next();
                cache.put(k, json.getString(k));
            }
        } catch (Exception e) {
            Log.w(TAG, "cache load failed", e);
        }
    }

    private static void persistCache(String lang) {
        // The copy is taken on the main thread, so the worker writes a consistent snapshot after
        // any earlier queued jobs.
        Map<String, String> snap = new HashMap<>(cache);
        IO.execute(() -> {
            try (FileOutputStream out = new FileOutputStream(cacheFile(lang))) {
                out.write(new JSONObject(snap).toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                Log.w(TAG, "cache save failed", e);
            }
        });
    }
}
