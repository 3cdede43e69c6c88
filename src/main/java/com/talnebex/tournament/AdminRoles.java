/*
 * Holds the admin role names and maps legacy names to them through normalize(). It also gives
 * display labels and keeps a registry of assignable functions, each listing the page ids it
 * unlocks. The static block fills FUNCTIONS in a fixed order. defaultFunctions returns function
 * ids that are keys of FUNCTIONS. pagesFor turns a set of granted ids into allowed pages, and
 * landingPage picks the starting page by walking FUNCTIONS in that order. Only label and
 * workTitle's fallback call normalize. Every other check compares the raw role string exactly.
 */
package com.talnebex.tournament;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Admin roles:
 *   Original admins:
 *     MATCH_OPERATIONS_ADMIN, RESULTS_COINS_ADMIN, CUSTOMER_SUPPORT_ADMIN, MASTER_ADMIN
 *   Work-assigned managers:
 *     WITHDRAWAL_MANAGER       Payment Manager + Coin Request
 *     MATCH_BANNER_MANAGER     Category + Match Detail Handle + Banner
 *     PROFILE_SYSTEM_MANAGER   Profile Text Control + Notice Handle + Platform Links
 *     CUSTOM_MANAGER           starts with no functions
 * Legacy role names such as SUPER_ADMIN are mapped by normalize().
 */
public final class AdminRoles {

    /**
     * These values are what normalize returns and what the switch statements compare against, so
     * renaming one changes every match.
     */
    public static final String MATCH_OPERATIONS = "MATCH_OPERATIONS_ADMIN";
    public static final String RESULTS_COINS = "RESULTS_COINS_ADMIN";
    public static final String CUSTOMER_SUPPORT = "CUSTOMER_SUPPORT_ADMIN";
    public static final String MASTER = "MASTER_ADMIN";

    public static final String WITHDRAWAL_MANAGER = "WITHDRAWAL_MANAGER";
    public static final String MATCH_BANNER_MANAGER = "MATCH_BANNER_MANAGER";
    public static final String PROFILE_SYSTEM_MANAGER = "PROFILE_SYSTEM_MANAGER";
    public static final String CUSTOM_MANAGER = "CUSTOM_MANAGER";

    /** Work-assigned manager roles. */
    public static final String[] WORK_ROLES = {
            WITHDRAWAL_MANAGER, MATCH_BANNER_MANAGER, PROFILE_SYSTEM_MANAGER, CUSTOM_MANAGER
    };

    /** An assignable function and the pages it unlocks. */
    public static final class Fn {
        public final String id, label, hint;
        /**
         * pages may be empty. coin_requests, banners and platform_links unlock no page of their
         * own, so pagesFor and landingPage gain nothing from them alone.
         */
        public final String[] pages;

        Fn(String id, String label, String hint, String... pages) {
            this.id = id;
            this.label = label;
            this.hint = hint;
            this.pages = pages;
        }
    }

    /**
     * The LinkedHashMap keeps the static block's insertion order. landingPage depends on that
     * order to choose which granted function wins.
     */
    public static final Map<String, Fn> FUNCTIONS = new LinkedHashMap<>();

    private static void add(Fn f) {
        // A second Fn with the same id replaces the first, but keeps the first one's position in
        // the iteration order.
        FUNCTIONS.put(f.id, f);
    }

    private AdminRoles() {
    }

    /** True for the four original admin roles, including the legacy SUPER_ADMIN name. */
    public static boolean isRestructured(String role) {
        // The match is exact and case-sensitive, with no normalize call, so "master_admin" and all
        // work roles return false.
        if (role == null) return false;
        return MATCH_OPERATIONS.equals(role) || RESULTS_COINS.equals(role)
                || CUSTOMER_SUPPORT.equals(role) || MASTER.equals(role) || "SUPER_ADMIN".equals(role);
    }

    /** Maps legacy role names to current ones; null becomes CUSTOMER_SUPPORT_ADMIN. */
    public static String normalize(String role) {
        if (role == null) return CUSTOMER_SUPPORT;
        // Upper-casing with Locale.ROOT makes the mapping independent of the device language.
        // "super_admin" becomes MASTER_ADMIN, and an unknown "foo" comes back as "FOO".
        switch (role.toUpperCase(Locale.ROOT)) {
            case "SUPER_ADMIN":
                return MASTER;
            case "TOURNAMENT_MANAGER":
            case "MATCH_ADMIN":
                return MATCH_OPERATIONS;
            // PAYMENT_ADMIN maps to the same MASTER role as SUPER_ADMIN.
            case "PAYMENT_ADMIN":
                return MASTER;
            case "SUPPORT_AGENT":
                return CUSTOMER_SUPPORT;
            default:
                return role.toUpperCase(Locale.ROOT);
        }
    }

    public static String label(String role) {
        // Because the role is normalized first, null gives "Customer Support", legacy names get
        // their new label, and anything unknown gives "Admin".
        switch (normalize(role)) {
            case MATCH_OPERATIONS:
                return "Match Operations";
            case RESULTS_COINS:
                return "Results & Coins";
            case CUSTOMER_SUPPORT:
                return "Customer Support";
            case MASTER:
                return "Master Admin";
            case WITHDRAWAL_MANAGER:
                return "Withdrawal Manager";
            case MATCH_BANNER_MANAGER:
                return "Match & Banner Manager";
            case PROFILE_SYSTEM_MANAGER:
                return "Profile & System Manager";
            case CUSTOM_MANAGER:
                return "Custom Manager";
            default:
                return "Admin";
        }
    }

    public static boolean isWorkRole(String role) {
        // Exact, case-sensitive match on the raw string. null returns false, because equals(null)
        // is false.
        for (String r : WORK_ROLES) if (r.equals(role)) return true;
        return false;
    }

    /** Function ids a work role starts with. */
    public static List<String> defaultFunctions(String role) {
        // A switch on a null String throws NullPointerException, so null is turned into "" and
        // lands in default. The three Arrays.asList results are fixed-size, so callers cannot add
        // to or remove from them; only the empty default is a growable ArrayList.
        switch (role == null ? "" : role) {
            case WITHDRAWAL_MANAGER:
                return Arrays.asList("payments", "coin_requests");
            case MATCH_BANNER_MANAGER:
                return Arrays.asList("categories", "match_detail", "banners");
            case PROFILE_SYSTEM_MANAGER:
                return Arrays.asList("profile_text", "notice", "platform_links");
            default:
                return new ArrayList<>(); // CUSTOM_MANAGER and other roles start empty
        }
    }

    public static String workTitle(String role) {
        switch (role == null ? "" : role) {
            case WITHDRAWAL_MANAGER:
                return "Withdrawal Manager";
            case MATCH_BANNER_MANAGER:
                return "Match & Banner Manager";
            case PROFILE_SYSTEM_MANAGER:
                return "Profile & System Manager";
            case CUSTOM_MANAGER:
                return "Custom / Extra Manager";
            default:
                // This falls back to label(), which normalizes. As a result workTitle(null) gives
                // "Customer Support", even though the switch above compares the raw string.
                return label(role);
        }
    }

    public static String workSubtitle(String role) {
        switch (role == null ? "" : role) {
            case WITHDRAWAL_MANAGER:
                return "Payment Manager + Coin Request";
            case MATCH_BANNER_MANAGER:
                return "Category + Match + Banner";
            case PROFILE_SYSTEM_MANAGER:
                return "Profile Text + Notice + Platform Links";
            case CUSTOM_MANAGER:
                return "Your Own Assigned Functions";
            default:
                return "";
        }
    }

    /** Pages a set of function ids unlocks (dashboard is always included). */
    public static Set<String> pagesFor(Set<String> perms) {
        Set<String> pages = new LinkedHashSet<>();
        // "dashboard" goes in first, so it is always present and always iterated first. Unknown
        // ids are skipped, and pages shared by two functions appear once. For example,
        // {match_detail, results} gives dashboard, matches, tournaments, results.
        pages.add("dashboard");
        if (perms == null) return pages;
        for (String id : perms) {
            Fn f = FUNCTIONS.get(id);
            if (f != null) pages.addAll(Arrays.asList(f.pages));
        }
        return pages;
    }

    /** First page of the first granted function in FUNCTIONS order, else "dashboard". */
    public static String landingPage(Set<String> perms) {
        if (perms != null) {
            // Iterates FUNCTIONS, not perms, so the set's own order never matters. For
            // {coin_requests, payments}, "payments" comes first in FUNCTIONS and gives "payments".
            // For {coin_requests, banners}, neither has pages, so the result is "dashboard".
            for (String id : FUNCTIONS.keySet()) {
                if (perms.contains(id)) {
                    Fn f = FUNCTIONS.get(id);
                    if (f.pages.length > 0) return f.pages[0];
                }
            }
        }
        return "dashboard";
    }

    static {
        // Static initialisers run in text order, so FUNCTIONS already exists here. If this block
        // were placed above the map's declaration, add would hit a null map. Entries added here
        // are iterated in this order.
        add(new Fn("payments", "Payment Requests", "Deposits & withdrawal requests", "payments"));
        add(new Fn("coin_requests", "Coin Handling", "Edit user coins"));
        add(new Fn("categories", "Category Manager", "Add / edit game categories", "category", "esports"));
        add(new Fn("match_detail", "Match Detail Handle",
                "Room / key release, edit match, leaderboard", "matches", "tournaments", "results"));
        add(new Fn("banners", "Banner Control", "Home banners add / delete"));
        add(new Fn("profile_text", "Profile Text Control",
                "FAQ, Terms, Privacy, About text", "faq", "terms", "privacy", "about"));
        add(new Fn("notice", "Notice Handle", "Notices & notifications", "notice"));
        add(new Fn("platform_links", "Platform Links", "Platform name, Customer Support link, Telegram, YouTube..."));
        add(new Fn("results", "Results & Leaderboard", "Post results", "results"));
        add(new Fn("users", "User Management", "View / ban players", "users"));
        add(new Fn("reports", "Reports & Disputes", "Moderation", "reports", "disputes"));
        add(new Fn("analytics", "Analytics", "Stats overview", "analytics"));
        add(new Fn("activity", "Activity Log", "Who did what", "activity"));
    }
}
