/*
 * Restyles the ASCII letters of on-screen text as Unicode mathematical letter codepoints, leaving
 * tokens that look like data in plain letters, and can map such letters back to ASCII. convert and
 * heading build a per-character mask with buildMask and isDataToken, then replace each masked
 * letter with a codepoint offset from a style base. plain reverses any of the known bases. apply
 * rewrites TextView text across a view tree, attach reruns it on every global layout of a window,
 * and install attaches every started or resumed activity. While LanguageManager reports
 * translation mode, conversion is skipped and labels go to AppTranslator instead.
 */
package com.talnebex.tournament.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * FancyText - app-wide "stylish font" converter.
 *
 * User-visible text is rendered in a Mathematical Sans-Serif character set so
 * menus and headers look different from the device's regular font. Converting
 * A-Z / a-z to the Unicode Sans-Serif block (U+1D5A0 / U+1D5BA) produces glyphs
 * that are still normal text codepoints.
 *
 * The Mathematical Italic lowercase block has no small h at U+1D455 (reserved),
 * so the ITALIC style substitutes the Planck constant U+210E for that letter.
 *
 * [nofancy] as the tag of any view disables conversion for that element.
 */
public final class FancyText {

    /**
     * Each constant holds the codepoints for its capital A and small a; the other letters follow
     * in order, so a letter's codepoint is its base plus its distance from A or a.
     */
    public enum Style {
        // Mathematical Sans-Serif (default)
        SANS(0x1D5A0, 0x1D5BA),
        // Mathematical Italic
        ITALIC(0x1D434, 0x1D44E),
        // Mathematical Monospace
        MONO(0x1D670, 0x1D68A),
        // Mathematical Bold
        BOLD(0x1D400, 0x1D41A);

        final int upperBase;
        final int lowerBase;

        Style(int upperBase, int lowerBase) {
            this.upperBase = upperBase;
            this.lowerBase = lowerBase;
        }
    }

    /** Active global style. One line to change every surface. */
    public static final Style STYLE = Style.SANS;

    /** Tag value that disables conversion for a single view. */
    public static final String NO_FANCY = "nofancy";

    private FancyText() {}

    // ------------------------------------------------------------------
    // Conversion
    // ------------------------------------------------------------------

    public static CharSequence convert(CharSequence in) {
        // Null and empty input come back as the same object, which lets apply skip setText when
        // nothing changed.
        if (in == null || in.length() == 0) return in;

        // No fancy font while app-wide translation mode is active.
        if (LanguageManager.isTranslating()) return in;

        String s = in.toString();
        boolean[] mask = buildMask(s);
        // A null mask means no letter qualifies, so the input instance is returned. Text that is
        // already converted also lands here, because its letters are no longer ASCII, and this
        // stops apply from rewriting the same TextView on every layout pass.
        if (mask == null) return in;

        // Styled text keeps its spans, but each converted letter grows from one char to two, so
        // span offsets must be remapped.
        if (in instanceof Spanned) {
            Spanned sp = (Spanned) in;
            Object[] spans = sp.getSpans(0, s.length(), Object.class);
            if (spans != null && spans.length > 0) {
                // map[i] is the output index of input char i, plus one end slot. For the text Hi
                // 5, H maps 0 to 0, i maps 1 to 2, the space maps 2 to 4, the unconverted digit
                // maps 3 to 5 and the end slot 4 maps to 6.
                int[] map = new int[s.length() + 1];
                StringBuilder sb = new StringBuilder(s.length() * 2);
                for (int i = 0; i < s.length(); i++) {
                    map[i] = sb.length();
                    char c = s.charAt(i);
                    if (mask[i]) sb.appendCodePoint(fancyCodePoint(c));
                    else sb.append(c);
                }
                map[s.length()] = sb.length();
                SpannableStringBuilder out = new SpannableStringBuilder(sb.toString());
                for (Object span : spans) {
                    int st = sp.getSpanStart(span), en = sp.getSpanEnd(span);
                    // A span that is no longer attached reports -1 and is skipped instead of being
                    // passed to setSpan.
                    if (st < 0 || en < 0) continue;
                    out.setSpan(span, map[st], map[en], sp.getSpanFlags(span));
                }
                return out;
            }
        }

        // A capacity of twice the length fits the worst case, where every char becomes a two-char
        // codepoint.
        StringBuilder sb = new StringBuilder(s.length() * 2);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (mask[i]) sb.appendCodePoint(fancyCodePoint(c));
            else sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Sans-Serif Bold variant for section headers. Uses the same mask as
     * {@link #convert(CharSequence)}, so data tokens such as IDs and numbers
     * keep their plain letters.
     */
    public static CharSequence heading(CharSequence in) {
        if (in == null || in.length() == 0) return in;
        if (LanguageManager.isTranslating()) return in;

        String s = in.toString();
        boolean[] mask = buildMask(s);
        if (mask == null) return in;

        // Unlike convert, spans are not carried over; the result is always a plain String.
        StringBuilder sb = new StringBuilder(s.length() * 2);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!mask[i]) {
                sb.append(c);
                continue;
            }
            // The mask only marks ASCII letters, so anything not uppercase here is lowercase.
            // heading ignores STYLE and always uses the Sans-Serif Bold bases.
            if (c >= 'A' && c <= 'Z') {
                sb.appendCodePoint(0x1D5D4 + (c - 'A'));  // Sans-Serif Bold Capital A
            } else {
                sb.appendCodePoint(0x1D5EE + (c - 'a'));  // Sans-Serif Bold Small a
            }
        }
        return sb.toString();
    }

    public static String convert(String in) {
        CharSequence out = convert((CharSequence) in);
        return out == null ? null : out.toString();
    }

    // ------------------------------------------------------------------
    // Reverse: fancy codepoints -> plain ASCII
    // ------------------------------------------------------------------

    /**
     * Convert any fancy-styled Latin letters embedded in a value to plain ASCII.
     *
     * Digits and symbols pass through unchanged. Returns the unmodified string
     * when it contains nothing fancy.
     */
    public static String plain(CharSequence in) {
        // Null gives an empty string, unlike convert, which returns null.
        if (in == null) return "";
        String s = in.toString();
        // The builder is created only at the first changed codepoint, copying the untouched
        // prefix, so text with no fancy letters is returned without any copy.
        StringBuilder sb = null;
        for (int i = 0; i < s.length(); ) {
            // Walks by codepoint rather than char, since each fancy letter takes two chars.
            int cp = s.codePointAt(i);
            int n = Character.charCount(cp);
            int rep = plainOf(cp);
            if (rep != cp && sb == null) {
                sb = new StringBuilder(s.length());
                sb.append(s, 0, i);
            }
            if (sb != null) sb.appendCodePoint(rep);
            i += n;
        }
        return sb == null ? s : sb.toString();
    }

    /** Reverse mapping for a single codepoint. Returns the ASCII letter if it is a fancy variant, else the input. */
    private static int plainOf(int cp) {
        // The Planck constant is checked first because it lies outside the range tested next.
        if (cp == 0x210E) return 'h'; // Planck constant fancy italic h
        // Codepoints outside the mathematical alphanumeric range return at once, without scanning
        // the table.
        if (cp < 0x1D400 || cp > 0x1D7FF) return cp;
        for (int[] b : ALL_BASES) {
            // Each base covers 26 letters: 0x1D5A7 is 7 past the Sans-Serif capital base 0x1D5A0,
            // so it maps to H.
            if (cp >= b[0] && cp < b[0] + 26) return 'A' + (cp - b[0]);
            if (cp >= b[1] && cp < b[1] + 26) return 'a' + (cp - b[1]);
        }
        return cp;
    }

    /**
     * Lists more blocks than Style defines, so plain also undoes Bold Italic, Sans-Serif Bold from
     * heading and Sans-Serif Italic.
     */
    private static final int[][] ALL_BASES = {
            {0x1D400, 0x1D41A}, // Bold
            {0x1D434, 0x1D44E}, // Italic
            {0x1D468, 0x1D482}, // Bold Italic
            {0x1D5A0, 0x1D5BA}, // Sans-Serif
            {0x1D5D4, 0x1D5EE}, // Sans-Serif Bold
            {0x1D608, 0x1D622}, // Sans-Serif Italic
            {0x1D670, 0x1D68A}, // Monospace
    };

    /**
     * Precondition: c is an ASCII letter, which the mask guarantees. Any other char would be
     * offset as if it were lowercase.
     */
    private static int fancyCodePoint(char c) {
        // Only takes effect if STYLE is switched to ITALIC.
        if (STYLE == Style.ITALIC && c == 'h') return 0x210E;
        if (c >= 'A' && c <= 'Z') return STYLE.upperBase + (c - 'A');
        return STYLE.lowerBase + (c - 'a');
    }

    /**
     * Mask of ASCII letters to convert. Builds a boolean[] containing true at
     * every index that should be converted; returns null if there is nothing to
     * do.
     */
    private static boolean[] buildMask(String s) {
        // Allocated lazily at the first convertible letter, so text without any returns null and
        // allocates no array.
        boolean[] mask = null;
        int n = s.length();
        int i = 0;
        while (i < n) {
            while (i < n && Character.isWhitespace(s.charAt(i))) i++;
            // Tokens are maximal runs of non-whitespace. Punctuation inside a word token stays as
            // it is, since only letters are marked.
            int start = i;
            while (i < n && !Character.isWhitespace(s.charAt(i))) i++;
            // An empty token only happens once trailing whitespace has been consumed, so the scan
            // ends.
            if (start == i) break;
            // A data token keeps all of its letters: in v2 beta only beta is converted.
            if (isDataToken(s, start, i)) continue;
            // Safe-word token: convert its letters.
            for (int k = start; k < i; k++) {
                char c = s.charAt(k);
                if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
                    if (mask == null) mask = new boolean[n];
                    mask[k] = true;
                }
            }
        }
        return mask;
    }

    /**
     * Word-token is treated as data if anything in it signals an identifier /
     * technical value rather than a human word:
     *   - any digit anywhere
     *   - @  (emails, usernames with @)
     *   - /  \  _  (paths, URLs, file names, keys)
     *   - #  (tags)
     *   - "://" (URLs)
     *   - '.' between two letters (e.g. domain names)
     */
    private static boolean isDataToken(String s, int start, int end) {
        // Any single signal is enough, and the scan returns at the first one.
        for (int k = start; k < end; k++) {
            char c = s.charAt(k);
            if (c >= '0' && c <= '9') return true;
            if (c == '@' || c == '/' || c == '\\' || c == '_' || c == '#') return true;
            // The bounds check keeps both lookahead chars inside the token.
            if (c == ':' && k + 2 < end && s.charAt(k + 1) == '/' && s.charAt(k + 2) == '/') return true;
            // The dot needs a letter on each side: e.g counts as data, but end. stays a word.
            if (c == '.' && k > start && k + 1 < end
                    && Character.isLetter(s.charAt(k - 1))
                    && Character.isLetter(s.charAt(k + 1))) return true;
        }
        return false;
    }

    // ------------------------------------------------------------------
    // View-tree application
    // ------------------------------------------------------------------

    /**
     * Convert every TextView string under {@code root} in place. Skips EditText
     * (user input) and any view tagged with {@link #NO_FANCY}.
     */
    public static void apply(View root) {
        // The tag check returns before the child loop, so a tagged view excludes its whole
        // subtree, not only itself.
        if (root == null) return;
        if (NO_FANCY.equals(root.getTag())) return;

        // EditText is a TextView, so it has to be caught before the TextView branches below.
        if (root instanceof EditText) {
            // Input fields keep their raw text; in translation mode only the
            // hint is translated.
            if (LanguageManager.isTranslating()) {
                AppTranslator.translateHint((TextView) root);
            }
            return;
        }

        if (root instanceof TextView && LanguageManager.isTranslating()) {
            // Translation mode: translate the label and make it bold instead of
            // applying the fancy font.
            TextView t = (TextView) root;
            AppTranslator.translate(t);
            Typeface tf = t.getTypeface();
            // Bold is added only when missing, keeping the current typeface family, so later
            // layout passes skip this call.
            if (tf == null || !tf.isBold()) t.setTypeface(tf, Typeface.BOLD);
        } else if (root instanceof TextView) {
            TextView tv = (TextView) root;
            CharSequence cur = tv.getText();
            if (cur != null && cur.length() > 0) {
                // convert returns the same instance when nothing qualifies, so the identity check
                // usually settles the comparison before the content is compared.
                CharSequence out = convert(cur);
                // Only set the text when it actually changed, to avoid an
                // extra invalidate()+layout cycle.
                if (out != cur && !TextUtils.equals(out, cur)) {
                    tv.setText(out);
                }
            }
        }

        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                apply(g.getChildAt(i));
            }
        }
    }

    // ------------------------------------------------------------------
    // Per-window attachment (Activity + Dialog) - runs on every layout pass.
    // ------------------------------------------------------------------

    private static final Map<View, Boolean> ATTACHED = new WeakHashMap<>();

    public static void attach(Window window) {
        if (window == null) return;
        View decor = window.getDecorView();
        if (decor == null) return;
        // The check and the put share one lock, so two calls for the same decor view cannot both
        // register a listener. Weak keys let the decor view be collected once its window is gone.
        synchronized (ATTACHED) {
            if (ATTACHED.containsKey(decor)) return;
            ATTACHED.put(decor, Boolean.TRUE);
        }
        // The listener stays registered for the life of the window, so text set by code after
        // inflation is converted on the next layout.
        ViewTreeObserver.OnGlobalLayoutListener l = () -> apply(decor);
        decor.getViewTreeObserver().addOnGlobalLayoutListener(l);
        // Also run once immediately so already-laid-out content gets fancied.
        decor.post(() -> apply(decor));
    }

    public static void attach(Dialog dialog) {
        if (dialog == null) return;
        // A dialog without a window is ignored by the null check in attach(Window).
        attach(dialog.getWindow());
    }

    /**
     * AppTranslator.init runs before the callbacks are registered, so it has already run by the
     * time any activity is attached.
     */
    public static void install(Application app) {
        AppTranslator.init(app);
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            // Start and resume both call attach; after the first call the ATTACHED check turns the
            // repeat into a no-op.
            @Override public void onActivityStarted(Activity a) { attach(a.getWindow()); }
            @Override public void onActivityResumed(Activity a) { attach(a.getWindow()); }
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle o) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }

    // ------------------------------------------------------------------
    // Toast helpers - dynamic messages that view-tree scanning will miss.
    // ------------------------------------------------------------------

    public static Toast toast(Context ctx, CharSequence text, int duration) {
        // In translation mode the cached translation is shown instead of styled text, matching how
        // apply treats labels.
        return Toast.makeText(ctx,
                LanguageManager.isTranslating() ? AppTranslator.cached(text) : convert(text),
                duration);
    }

    public static Toast toast(Context ctx, int resId, int duration) {
        // Resource text may carry spans, and convert keeps them by remapping their offsets.
        CharSequence t = ctx.getText(resId);
        return Toast.makeText(ctx,
                LanguageManager.isTranslating() ? AppTranslator.cached(t) : convert(t),
                duration);
    }

    // ------------------------------------------------------------------
    // Dialog builder helpers - created dialogs auto-attach FancyText.
    // ------------------------------------------------------------------

    /** Plain AlertDialog builder - the created dialog auto-attaches FancyText. */
    public static class PlatformBuilder extends AlertDialog.Builder {
        public PlatformBuilder(Context context) { super(context); }
        public PlatformBuilder(Context context, int themeResId) { super(context, themeResId); }

        @Override
        public AlertDialog create() {
            // attach runs before the dialog is shown, so the listener is already in place for the
            // dialog's first layout.
            AlertDialog d = super.create();
            attach(d);
            return d;
        }
    }

    /** AppCompat AlertDialog builder - the created dialog auto-attaches FancyText. */
    public static class AppCompatBuilder extends androidx.appcompat.app.AlertDialog.Builder {
        public AppCompatBuilder(Context context) { super(context); }
        public AppCompatBuilder(Context context, int themeResId) { super(context, themeResId); }

        @Override
        public androidx.appcompat.app.AlertDialog create() {
            androidx.appcompat.app.AlertDialog d = super.create();
            attach(d);
            return d;
        }
    }

    /** Material AlertDialog builder - the created dialog auto-attaches FancyText. */
    public static class MaterialBuilder extends MaterialAlertDialogBuilder {
        public MaterialBuilder(Context context) { super(context); }
        public MaterialBuilder(Context context, int overrideThemeResId) { super(context, overrideThemeResId); }

        @Override
        public androidx.appcompat.app.AlertDialog create() {
            androidx.appcompat.app.AlertDialog d = super.create();
            attach(d);
            return d;
        }
    }
}
