/*
 * Stand-in for ML Kit's TranslateLanguage: the language codes of on-device translation. The list
 * is ML Kit's published set of supported languages; fromLanguageTag is a pure lookup (it runs in
 * LanguageManager's static initialiser).
 */
package com.google.mlkit.nl.translate;

import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class TranslateLanguage {

    public static final String ENGLISH = "en";

    private static final Set<String> SUPPORTED = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "af", "ar", "be", "bg", "bn", "ca", "cs", "cy", "da", "de", "el", "en", "eo", "es", "et",
            "fa", "fi", "fr", "ga", "gl", "gu", "he", "hi", "hr", "ht", "hu", "id", "is", "it", "ja",
            "ka", "kn", "ko", "lt", "lv", "mk", "mr", "ms", "mt", "nl", "no", "pl", "pt", "ro", "ru",
            "sk", "sl", "sq", "sv", "sw", "ta", "te", "th", "tl", "tr", "uk", "ur", "vi", "zh")));

    private TranslateLanguage() {}

    /**
     * The ML Kit code for a BCP-47 tag ("pt-BR" gives "pt", "zh-CN" gives "zh"), or null when ML
     * Kit does not translate that language. Old or alternative codes of supported languages map
     * too: iw to he, in to id, nb/nn to no, fil to tl.
     */
    @Nullable
    public static String fromLanguageTag(@Nullable String languageTag) {
        if (languageTag == null) return null;
        String primary = languageTag.trim().replace('_', '-').toLowerCase(Locale.ROOT);
        int dash = primary.indexOf('-');
        if (dash >= 0) primary = primary.substring(0, dash);
        switch (primary) {
            case "iw": primary = "he"; break;
            case "in": primary = "id"; break;
            case "nb":
            case "nn": primary = "no"; break;
            case "fil": primary = "tl"; break;
            default: break;
        }
        return SUPPORTED.contains(primary) ? primary : null;
    }
}
