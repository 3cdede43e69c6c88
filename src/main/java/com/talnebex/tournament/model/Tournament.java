/*
 * A tournament as stored under tournaments/{id}. The admin match form writes its start as a
 * "dd MMM yyyy" date and an "hh:mm a" time; the effective start and status are derived from those
 * when no explicit startAt is stored.
 */
package com.talnebex.tournament.model;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class Tournament implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String title;
    private String mode;
    private String categoryId;
    private String gameType;
    private String matchType;
    private boolean dailyMode;
    private long showAt;
    private String date;
    private String time;
    private long startAt;
    private String status;
    private int entryFeeCoins;
    private int prizePoolCoins;
    private int joinedSlots;
    private int totalSlots;
    private String bannerUrl;
    private long resultPublishedAt;

    /**
     * Returns null for a missing node. Values of an unexpected type fall back to their defaults
     * instead of throwing, since callers parse live snapshots.
     */
    public static Tournament fromMap(String id, Map<String, Object> data) {
        if (data == null) return null;
        Tournament t = new Tournament();
        t.id = id;
        t.title = text(data.get("title"));
        t.mode = text(data.get("mode"));
        t.categoryId = text(data.get("categoryId"));
        t.gameType = text(data.get("gameType"));
        t.matchType = text(data.get("matchType"));
        t.dailyMode = Boolean.TRUE.equals(data.get("dailyMode"));
        t.showAt = number(data.get("showAt"), 0L);
        t.date = text(data.get("date"));
        t.time = text(data.get("time"));
        t.startAt = number(data.get("startAt"), 0L);
        t.status = text(data.get("status"));
        t.entryFeeCoins = (int) number(data.get("entryFeeCoins"), 0L);
        t.prizePoolCoins = (int) number(data.get("prizePoolCoins"), 0L);
        t.joinedSlots = (int) number(data.get("joinedSlots"), 0L);
        t.totalSlots = (int) number(data.get("totalSlots"), 48L);
        t.bannerUrl = text(data.get("bannerUrl"));
        t.resultPublishedAt = number(data.get("resultPublishedAt"), 0L);
        return t;
    }

    /** Strings stay as stored; anything else that is not null becomes null. */
    private static String text(Object value) {
        return value instanceof String ? (String) value : null;
    }

    private static long number(Object value, long fallback) {
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return fallback;
    }

    /**
     * The stored startAt when set; otherwise the form's date and time read in English on the
     * device's time zone; otherwise 0 (unknown, for example when the time is "TBA").
     */
    public long getEffectiveStartAt() {
        if (startAt > 0) return startAt;
        if (date == null || time == null) return 0L;
        try {
            Date parsed = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.ENGLISH)
                    .parse(date.trim() + " " + time.trim());
            return parsed == null ? 0L : parsed.getTime();
        } catch (ParseException e) {
            return 0L;
        }
    }

    /**
     * The stored status in upper case, except that a published result reads COMPLETED and a match
     * that is neither finished nor cancelled reads ONGOING once its start time has passed.
     */
    public String getEffectiveStatus() {
        String s = status == null || status.trim().isEmpty()
                ? "UPCOMING" : status.trim().toUpperCase(Locale.ROOT);
        if ("CANCELLED".equals(s) || "COMPLETED".equals(s)) return s;
        if (resultPublishedAt > 0) return "COMPLETED";
        long start = getEffectiveStartAt();
        if (start > 0 && System.currentTimeMillis() >= start) return "ONGOING";
        return s;
    }

    /** Hidden only while a future showAt time is set. */
    public boolean isVisibleBySchedule() {
        return showAt <= 0 || System.currentTimeMillis() >= showAt;
    }

    public String getId() { return id; }

    public String getTitle() { return title; }

    public String getMode() { return mode; }

    public String getCategoryId() { return categoryId; }

    public String getGameType() { return gameType; }

    public String getMatchType() { return matchType; }

    public boolean isDailyMode() { return dailyMode; }

    public long getShowAt() { return showAt; }

    public String getDate() { return date; }

    public String getTime() { return time; }

    public int getEntryFeeCoins() { return entryFeeCoins; }

    public int getPrizePoolCoins() { return prizePoolCoins; }

    public int getJoinedSlots() { return joinedSlots; }

    public int getTotalSlots() { return totalSlots; }

    public String getBannerUrl() { return bannerUrl; }

    public long getResultPublishedAt() { return resultPublishedAt; }
}
