/*
 * One round of a tournament as stored under matches/{id}, with its room credentials and any delay
 * notice. The admin match form stores only a summary here (title, status, maxSlots, coinsPerKill).
 */
package com.talnebex.tournament.model;

import java.io.Serializable;
import java.util.Map;

/**
 * Every field is a String or a primitive and is final, so default serialization covers the whole
 * object and it never changes after construction.
 */
public class Match implements Serializable {

    /**
     * A fixed version keeps compatible changes readable; changing it makes earlier serialized
     * instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String tournamentId;
    private final String tournamentTitle;
    private final String name;
    private final int round;
    private final String map;
    private final String mode;
    private final long scheduledAt;
    private final int maxSlots;
    private final String rules;
    /**
     * Never empty when built by fromMap, which substitutes UPCOMING, but kept in whatever case was
     * stored.
     */
    private final String status;
    private final String roomId;
    private final String roomPassword;
    /**
     * True only for a stored Boolean true; a stored string "true" reads as false.
     */
    private final boolean roomReleased;
    private final long roomReleasedAt;
    private final String delayReason;
    private final long delayExpectedAt;

    /**
     * Stores each value as given, with no defaults or null checks; the defaults come from fromMap.
     */
    public Match(String id, String tournamentId, String tournamentTitle, String name, int round,
                 String map, String mode, long scheduledAt, int maxSlots, String rules, String status,
                 String roomId, String roomPassword, boolean roomReleased, long roomReleasedAt,
                 String delayReason, long delayExpectedAt) {
        this.id = id;
        this.tournamentId = tournamentId;
        this.tournamentTitle = tournamentTitle;
        this.name = name;
        this.round = round;
        this.map = map;
        this.mode = mode;
        this.scheduledAt = scheduledAt;
        this.maxSlots = maxSlots;
        this.rules = rules;
        this.status = status;
        this.roomId = roomId;
        this.roomPassword = roomPassword;
        this.roomReleased = roomReleased;
        this.roomReleasedAt = roomReleasedAt;
        this.delayReason = delayReason;
        this.delayExpectedAt = delayExpectedAt;
    }

    /** Returns null for a missing node; missing fields read as "" or 0, the round as 1. */
    public static Match fromMap(String id, Map<String, Object> raw) {
        if (raw == null) return null;
        // Read first so an empty or missing status can be replaced with UPCOMING below.
        String status = text(raw.get("status"));
        // The int casts on round and maxSlots keep only the low 32 bits of the long, so an
        // out-of-range stored value wraps instead of failing.
        return new Match(id, text(raw.get("tournamentId")), text(raw.get("tournamentTitle")),
                text(raw.get("name")), (int) number(raw.get("round"), 1), text(raw.get("map")),
                text(raw.get("mode")), number(raw.get("scheduledAt"), 0), (int) number(raw.get("maxSlots"), 0),
                text(raw.get("rules")), status.isEmpty() ? "UPCOMING" : status, text(raw.get("roomId")),
                text(raw.get("roomPassword")), Boolean.TRUE.equals(raw.get("roomReleased")),
                number(raw.get("roomReleasedAt"), 0), text(raw.get("delayReason")),
                number(raw.get("delayExpectedAt"), 0));
    }

    private static String text(Object value) {
        // Unlike GameMode's text there is no trim, and a non-string value is printed, so a stored
        // number 12345 becomes "12345".
        return value == null ? "" : String.valueOf(value);
    }

    private static long number(Object value, long fallback) {
        // Any Number subtype is accepted and truncated, so a stored 2.9 gives 2; a numeric string
        // such as "5" is not a Number and yields the fallback, unlike Tournament.number.
        return value instanceof Number ? ((Number) value).longValue() : fallback;
    }

    public String getId() { return id; }

    public String getTournamentId() { return tournamentId; }

    public String getTournamentTitle() { return tournamentTitle; }

    public String getName() { return name; }

    public int getRound() { return round; }

    public String getMap() { return map; }

    public String getMode() { return mode; }

    public long getScheduledAt() { return scheduledAt; }

    public int getMaxSlots() { return maxSlots; }

    public String getRules() { return rules; }

    public String getStatus() { return status; }

    public String getRoomId() { return roomId; }

    public String getRoomPassword() { return roomPassword; }

    public boolean isRoomReleased() { return roomReleased; }

    public long getRoomReleasedAt() { return roomReleasedAt; }

    public String getDelayReason() { return delayReason; }

    public long getDelayExpectedAt() { return delayExpectedAt; }
}
