/*
 * Checks how Tournament.fromMap derives a start time and a status from a stored map: an explicit
 * startAt wins over the date and time strings, and the status follows from that start, a cancelled
 * status and a published result.
 */
package com.talnebex.tournament.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TournamentTest {

    /**
     * Formats startMillis as "dd MMM yyyy" and "hh:mm a" with English month names; the time string
     * keeps only minutes, so any seconds are lost.
     */
    private static Tournament at(long startMillis, String status) {
        Map<String, Object> data = new HashMap<>();
        data.put("date", new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(new Date(startMillis)));
        data.put("time", new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(new Date(startMillis)));
        if (status != null) data.put("status", status);
        return Tournament.fromMap("t1", data);
    }

    @Test
    public void startComesFromStartAtOrTheFormsDateAndTime() {
        Map<String, Object> data = new HashMap<>();
        data.put("startAt", 1234L);
        data.put("date", "12 Sep 2026");
        assertEquals(1234L, Tournament.fromMap("t", data).getEffectiveStartAt());

        // Rounds now down to a whole minute and adds an hour, e.g. 10:42:37 becomes 11:42:00, so
        // the minute-precision strings parse back to exactly this value.
        long start = System.currentTimeMillis() / 60_000 * 60_000 + 3_600_000;
        assertEquals(start, at(start, null).getEffectiveStartAt());

        data.clear();
        data.put("date", "12 Sep 2026");
        data.put("time", "TBA");
        // A time of "TBA" cannot be parsed, so the effective start falls back to 0; a null map
        // yields no tournament at all.
        assertEquals(0L, Tournament.fromMap("t", data).getEffectiveStartAt());
        assertNull(Tournament.fromMap("t", null));
    }

    @Test
    public void statusFollowsStartAndPublishedResult() {
        long hour = 3_600_000;
        long now = System.currentTimeMillis();
        assertEquals("UPCOMING", at(now + hour, null).getEffectiveStatus());
        // A stored "upcoming" whose start has passed is reported as ONGOING, while "Cancelled" is
        // upper-cased and kept even after the start.
        assertEquals("ONGOING", at(now - hour, "upcoming").getEffectiveStatus());
        assertEquals("CANCELLED", at(now - hour, "Cancelled").getEffectiveStatus());

        Map<String, Object> data = new HashMap<>();
        data.put("status", "UPCOMING");
        data.put("resultPublishedAt", now);
        // With no date, time or startAt, a resultPublishedAt timestamp alone makes the status
        // COMPLETED, overriding the stored UPCOMING.
        assertEquals("COMPLETED", Tournament.fromMap("t", data).getEffectiveStatus());
    }
}
