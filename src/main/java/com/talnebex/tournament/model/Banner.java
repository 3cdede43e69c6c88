/*
 * Immutable promotional banner built either directly or from a loosely typed key/value map, where
 * null text becomes blank and missing order or activity flags get defaults. normalizeLink is
 * separate from construction and is never applied to linkUrl by the constructors. It returns blank
 * for no link and null for a rejected one, so callers must tell the two apart.
 */
package com.talnebex.tournament.model;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Promotional banner with an optional external link. */
public final class Banner {
    /**
     * Schemes are lowercased before lookup, so this set holds lowercase names only.
     */
    private static final Set<String> ALLOWED_LINK_SCHEMES = new HashSet<>(Arrays.asList(
            "http", "https", "tg", "whatsapp", "mailto", "tel"));

    private final String id;
    private final String title;
    private final String subtitle;
    private final String imageUrl;
    private final int displayOrder;
    private final boolean active;
    private final String linkUrl;

    public Banner(String id, String title, String subtitle, String imageUrl,
                  int displayOrder, boolean active) {
        // Delegates with a blank link, so getLinkUrl never returns null.
        this(id, title, subtitle, imageUrl, displayOrder, active, "");
    }

    public Banner(String id, String title, String subtitle, String imageUrl,
                  int displayOrder, boolean active, String linkUrl) {
        this.id = id;
        this.title = title != null ? title : "";
        this.subtitle = subtitle != null ? subtitle : "";
        this.imageUrl = imageUrl != null ? imageUrl : "";
        this.displayOrder = displayOrder;
        this.active = active;
        this.linkUrl = linkUrl != null ? linkUrl : "";
    }

    /**
     * Maps a key/value map into a {@link Banner}, returning null when the map is
     * missing. A missing or non-boolean "active" value counts as active.
     */
    public static Banner fromMap(String id, Map<String, Object> data) {
        if (data == null) return null;
        // A Number of any type is truncated by intValue, so 2.7 becomes order 2; a missing or
        // non-numeric value becomes 0.
        Object order = data.get("displayOrder");
        Object active = data.get("active");
        return new Banner(
                id,
                text(data.get("title")),
                text(data.get("subtitle")),
                text(data.get("imageUrl")),
                order instanceof Number ? ((Number) order).intValue() : 0,
                !(active instanceof Boolean) || (Boolean) active,
                text(data.get("linkUrl")));
    }

    /**
     * Normalizes a link into a launchable URI, or null if invalid.
     * Accepts explicit allow-listed schemes (http/https/tg/whatsapp/mailto/tel) or,
     * when no scheme is given, treats it as a bare web URL and prepends https.
     * Blank/null input normalizes to blank.
     */
    public static String normalizeLink(String raw) {
        if (raw == null) return "";
        String link = raw.trim();
        if (link.isEmpty()) return "";
        // The 2000-character cap applies after trimming, so surrounding spaces don't count toward
        // it.
        if (link.length() > 2000) return null;
        // Any whitespace left inside the link rejects it; for example, "a b.com" returns null.
        for (int i = 0; i < link.length(); i++) {
            if (Character.isWhitespace(link.charAt(i))) return null;
        }

        java.util.regex.Matcher matcher = java.util.regex.Pattern
                .compile("^([A-Za-z][A-Za-z0-9+.-]*):")
                .matcher(link);
        // The scheme must start with a letter and be followed by a colon; matching ignores case,
        // so "MAILTO:x" is accepted and returned with its original case. A dotted host followed by
        // a port, such as "example.com:8080/promo", is a bare web address, not a scheme.
        if (matcher.find() && !link.matches("[^:/]*\\.[^:/]*:\\d+([/?#].*)?")) {
            String scheme = matcher.group(1).toLowerCase(java.util.Locale.ENGLISH);
            if (!ALLOWED_LINK_SCHEMES.contains(scheme)) return null;
            // Web schemes must yield a non-empty host, so "https:foo" returns null.
            if (scheme.equals("http") || scheme.equals("https")) {
                android.net.Uri uri = android.net.Uri.parse(link);
                String host = uri.getHost();
                return host != null && !host.isEmpty() ? link : null;
            }
            // Other allowed schemes are returned unchanged with no further checks.
            return link;
        }

        link = "https://" + link;
        android.net.Uri uri = android.net.Uri.parse(link);
        String host = uri.getHost();
        return host != null && !host.isEmpty() && host.contains(".") ? link : null;
    }

    /**
     * String.valueOf turns non-string values into text, so a numeric 5 becomes "5".
     */
    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public boolean isActive() {
        return active;
    }

    /** Link URL, or blank when the banner has none. */
    public String getLinkUrl() {
        return linkUrl;
    }
}
