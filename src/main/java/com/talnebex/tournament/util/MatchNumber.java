/*
 * Gives each tournament a six-digit code derived from its id, and helps manage a trailing "
 * #NNNNNN" code in tournament titles.
 */
package com.talnebex.tournament.util;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Six-digit match number shown on tournament cards, derived from the
 * tournament id.
 */
public final class MatchNumber {

    /**
     * Matches "#" plus exactly six digits at the end of the title, together with the whitespace
     * around it.
     */
    private static final Pattern TRAILING_CODE =
            Pattern.compile("\\s*#\\d{6}\\s*$");

    private MatchNumber() { }

    /** Returns a six-digit number derived from the tournament id. */
    public static String fromId(String id) {
        // Null, empty or blank ids all map to the same "000000".
        if (id == null || id.trim().isEmpty()) return "000000";
        String value = id.trim();

        // Ids containing an underscore are hashed.
        if (value.contains("_")) {
            // floorMod keeps a negative hashCode in 0–999999, and %06d pads it. A remainder of 42
            // becomes "000042".
            return String.format(Locale.ROOT, "%06d",
                    Math.floorMod(value.hashCode(), 1_000_000));
        }

        // Otherwise keeps only digits and takes the last six. "T1234567" gives "1234567", and the
        // code is "234567".
        String digits = value.replaceAll("[^0-9]", "");
        if (digits.length() >= 6) {
            return digits.substring(digits.length() - 6);
        }
        // Ids with fewer than six digits ("T42") fall back to the same hash as ids containing an
        // underscore.
        return String.format(Locale.ROOT, "%06d",
                Math.floorMod(value.hashCode(), 1_000_000));
    }

    public static String label(String id) {
        return "#" + fromId(id);
    }

    public static boolean hasCode(String title) {
        return title != null && TRAILING_CODE.matcher(title).find();
    }

    public static String stripCode(String title) {
        return title == null ? "" : TRAILING_CODE.matcher(title).replaceAll("").trim();
    }

    /** Removes an old code, then appends the copy's code. */
    public static String retitleForCopy(String title, String newId) {
        // Titles without a code are returned unchanged. "Cup #123456" with new id "T9876543"
        // becomes "Cup  #876543", with two spaces before the code.
        if (!hasCode(title)) return title == null ? "" : title;
        return stripCode(title) + "  " + label(newId);
    }
}
