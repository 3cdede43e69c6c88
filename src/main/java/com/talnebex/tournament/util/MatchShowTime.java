/*
 * Holds the current matchShowHours setting in a static field fed by a realtime config listener,
 * and uses it to decide whether a finished match drops out of lists. listen attaches the listener
 * and must be paired with unlisten on the returned object. Until the first value arrives, or after
 * a cancelled read, hours keeps its last value, starting at DEFAULT_HOURS. isHidden and label only
 * read that value.
 */
package com.talnebex.tournament.util;

import com.talnebex.tournament.data.FirebaseRepository;
import com.talnebex.tournament.model.Tournament;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.Locale;

/**
 * "Show match time" control. N = 0 → always show every finished match;
 * N > 0 → keep a finished match visible for N hours after its end, then hide it
 * (it is never ended or removed). Live updates via a realtime listener.
 * Pure presentation — no status writes.
 */
public final class MatchShowTime {

    public static final int DEFAULT_HOURS = 2;
    public static final int MAX_HOURS = 720; // 30 days

    /**
     * Marked volatile so a write from the listener callback is seen by readers calling hours() or
     * isHidden on any thread.
     */
    private static volatile int hours = DEFAULT_HOURS;

    private MatchShowTime() {}

    public static int hours() { return hours; }

    /** Begin live-tracking the matchShowHours config value. Returns the listener for removal. */
    public static ValueEventListener listen(final Runnable onChange) {
        ValueEventListener listener = new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) {
                Object raw = snapshot.getValue();
                // A missing or non-numeric value falls back to DEFAULT_HOURS, and intValue
                // truncates fractions (2.9 becomes 2). Clamping then maps -5 to 0 and 1000 to 720.
                int h = raw instanceof Number ? ((Number) raw).intValue() : DEFAULT_HOURS;
                hours = Math.max(0, Math.min(MAX_HOURS, h));
                // Runs after hours has been stored, so the callback already sees the new value.
                if (onChange != null) onChange.run();
            }
            @Override public void onCancelled(DatabaseError error) {
                // keep the last good value (default DEFAULT_HOURS initially)
            }
        };
        FirebaseRepository.appConfig().child("matchShowHours").addValueEventListener(listener);
        return listener;
    }

    /**
     * The argument must be the object returned by listen, and null is ignored.
     */
    public static void unlisten(ValueEventListener listener) {
        if (listener != null)
            FirebaseRepository.appConfig().child("matchShowHours").removeEventListener(listener);
    }

    /**
     * @return true if this finished match should be hidden under the current window.
     * Always false when hours == 0, and never applied to non-finished matches.
     */
    public static boolean isHidden(Tournament t) {
        if (t == null || hours <= 0) return false;
        String status = t.getEffectiveStatus();
        // Only COMPLETED and CANCELLED matches can be hidden, and every other status stays
        // visible.
        if (!"COMPLETED".equals(status) && !"CANCELLED".equals(status)) return false;
        long end = t.getResultPublishedAt();
        // The end time is the result-published time, or the start time if that is unset. With
        // neither set, the match is never hidden.
        if (end <= 0) end = t.getEffectiveStartAt();
        if (end <= 0) return false;
        // The hour count is converted to milliseconds in long arithmetic. With 2 hours and an end
        // of 1,000,000 ms, the match hides from 1,000,000 + 7,200,000 = 8,200,000 ms onward.
        return System.currentTimeMillis() >= end + hours * 60L * 60L * 1000L;
    }

    public static String label(int h) {
        if (h <= 0) return "OFF (always show)";
        // Singular for 1 ("1 hour") and plural otherwise ("3 hours"). Locale.ENGLISH keeps the
        // digits Western whatever the device locale.
        return String.format(Locale.ENGLISH, "%d hour%s", h, h == 1 ? "" : "s");
    }
}
