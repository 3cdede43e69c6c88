/*
 * A category of matches as stored under gameModes/{id}: its title, image, order and the live
 * counters the category list shows.
 */
package com.talnebex.tournament.model;

import java.util.Map;

public class GameMode {

    private final String id;
    private final String title;
    private final String imageUrl;
    private final int displayOrder;
    private final long totalUsers;
    private final boolean online;

    private GameMode(String id, String title, String imageUrl, int displayOrder, long totalUsers, boolean online) {
        this.id = id;
        this.title = title;
        this.imageUrl = imageUrl;
        this.displayOrder = displayOrder;
        this.totalUsers = totalUsers;
        this.online = online;
    }

    /**
     * Returns null for a missing node. The title falls back to the name, and a category without
     * an "online" flag counts as online while it is active.
     */
    public static GameMode fromMap(String id, Map<String, Object> data) {
        if (data == null) return null;
        String title = text(data.get("title"));
        if (title.isEmpty()) title = text(data.get("name"));
        Object active = data.get("active");
        Object online = data.get("online");
        boolean isActive = !(active instanceof Boolean) || (Boolean) active;
        return new GameMode(id, title, text(data.get("imageUrl")),
                (int) number(data.get("displayOrder")), number(data.get("totalUsers")),
                online instanceof Boolean ? (Boolean) online : isActive);
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }

    private static long number(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    public String getId() { return id; }

    public String getTitle() { return title; }

    public String getImageUrl() { return imageUrl; }

    public int getDisplayOrder() { return displayOrder; }

    public long getTotalUsers() { return totalUsers; }

    public boolean isOnline() { return online; }
}
