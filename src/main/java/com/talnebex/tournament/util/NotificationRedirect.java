/*
 * Describes where tapping a notification should lead and carries that choice through stored data
 * and intents. A Target holds a normalised type, id and title. It is built from intent extras or a
 * database node, written back with toFields, described with label, and acted on with open. The
 * same three key strings name both the intent extras and the database fields, which is what links
 * stored notifications, intents and Target. For an incoming intent, the expected order is
 * hasRedirect, fromIntent, open, then consume; copyExtras relays the keys when one intent is
 * forwarded into another.
 */
package com.talnebex.tournament.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talnebex.tournament.AboutUsActivity;
import com.talnebex.tournament.AddMoneyActivity;
import com.talnebex.tournament.CategoryMatchesActivity;
import com.talnebex.tournament.CustomerSupportActivity;
import com.talnebex.tournament.EsportsGalleryActivity;
import com.talnebex.tournament.FaqActivity;
import com.talnebex.tournament.MainActivity;
import com.talnebex.tournament.MatchHistoryActivity;
import com.talnebex.tournament.MatchResultActivity;
import com.talnebex.tournament.MyMatchesStatusActivity;
import com.talnebex.tournament.NotificationsActivity;
import com.talnebex.tournament.R;
import com.talnebex.tournament.SupportChatActivity;
import com.talnebex.tournament.TournamentDetailActivity;
import com.talnebex.tournament.WalletActivity;
import com.talnebex.tournament.data.FirebaseRepository;
import com.talnebex.tournament.model.Tournament;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Selectable deep link for a notification. Values are stored as redirectType /
 * redirectId / redirectTitle and can be copied onto an Intent so tapping the
 * notification opens the chosen place (home tab, leaderboard, wallet, a match, a
 * category, a result, support, ...).
 */
public final class NotificationRedirect {

    /**
     * These serve as Intent extra keys and as database child names in fromSnapshot and toFields,
     * so changing one breaks the other path.
     */
    public static final String EXTRA_TYPE = "redirectType";
    public static final String EXTRA_ID = "redirectId";
    public static final String EXTRA_TITLE = "redirectTitle";

    /**
     * Target falls back to this for a null or blank type, and open does nothing for it.
     */
    public static final String TYPE_NONE = "NONE";

    // ---- Home/bottom-nav tabs ----
    public static final String TYPE_HOME = "HOME";
    /**
     * Type strings are compared exactly after trimming, so a stored value in different case
     * reaches the default branches of label and open.
     */
    public static final String TYPE_LEADERBOARD = "LEADERBOARD";
    public static final String TYPE_PROFILE = "PROFILE";
    public static final String TYPE_WALLET = "WALLET";
    public static final String TYPE_ADD_MONEY = "ADD_MONEY";
    public static final String TYPE_NOTIFICATIONS = "NOTIFICATIONS";

    // ---- My Matches / history ----
    public static final String TYPE_MY_UPCOMING = "MY_UPCOMING";
    public static final String TYPE_MY_ONGOING = "MY_ONGOING";
    public static final String TYPE_MY_COMPLETED = "MY_COMPLETED";
    public static final String TYPE_MATCH_HISTORY = "MATCH_HISTORY";

    // ---- App info ----
    public static final String TYPE_GALLERY = "GALLERY";
    public static final String TYPE_SUPPORT = "SUPPORT";
    public static final String TYPE_SUPPORT_CHAT = "SUPPORT_CHAT";
    public static final String TYPE_FAQ = "FAQ";
    public static final String TYPE_ABOUT = "ABOUT";

    // ---- Parameterised by id ----
    public static final String TYPE_CATEGORY = "CATEGORY";   // id = categoryId
    /**
     * For the id-based types, open does nothing when the id is empty, and label shows the id
     * whenever the title is empty.
     */
    public static final String TYPE_RESULT = "RESULT";       // id = matchId
    public static final String TYPE_MATCH = "MATCH";         // id = matchId (detail/result)

    private NotificationRedirect() {}

    /** A resolved destination selection. */
    public static final class Target {
        public final String type;
        public final String id;
        public final String title;

        /**
         * A null or blank type becomes TYPE_NONE, and other types are trimmed. A null id or title
         * becomes an empty string, so later code can call isEmpty without null checks. For
         * example, (" WALLET ", null, null) becomes type WALLET with an empty id and title.
         */
        public Target(String type, String id, String title) {
            this.type = (type == null || type.trim().isEmpty()) ? TYPE_NONE : type.trim();
            this.id = id == null ? "" : id.trim();
            this.title = title == null ? "" : title.trim();
        }

        public boolean isNone() { return TYPE_NONE.equals(type); }

        /**
         * Returns an empty map for NONE, so saving it adds no redirect fields. Otherwise all three
         * keys are written, including an empty id or title.
         */
        public Map<String, Object> toFields() {
            Map<String, Object> map = new HashMap<>();
            if (!isNone()) {
                map.put(EXTRA_TYPE, type);
                map.put(EXTRA_ID, id);
                map.put(EXTRA_TITLE, title);
            }
            return map;
        }
    }

    /**
     * Shared result for null intents and snapshots, so callers always get a non-null Target.
     */
    public static Target none() { return new Target(TYPE_NONE, "", ""); }

    /**
     * Gives display text for a choice. A null or NONE target gets the no-redirect text, and
     * unknown types show their raw type string.
     */
    public static String label(Target target) {
        if (target == null || target.isNone()) return "No redirect (just open app)";
        switch (target.type) {
            case TYPE_HOME: return "Home";
            case TYPE_LEADERBOARD: return "Leaderboard";
            case TYPE_PROFILE: return "Profile";
            case TYPE_WALLET: return "Wallet";
            case TYPE_ADD_MONEY: return "Add Money";
            case TYPE_NOTIFICATIONS: return "Notifications inbox";
            case TYPE_MY_UPCOMING: return "My Matches - Upcoming";
            case TYPE_MY_ONGOING: return "My Matches - Ongoing";
            case TYPE_MY_COMPLETED: return "My Matches - Completed";
            case TYPE_MATCH_HISTORY: return "Match History";
            case TYPE_GALLERY: return "Esports Games";
            case TYPE_SUPPORT: return "Customer Support";
            case TYPE_SUPPORT_CHAT: return "Support Chat";
            case TYPE_FAQ: return "FAQ";
            case TYPE_ABOUT: return "About Us";
            // A CATEGORY with id c1 and no title reads "Category: c1"; with the title Squad it
            // reads "Category: Squad".
            case TYPE_CATEGORY: return "Category: " + (target.title.isEmpty() ? target.id : target.title);
            case TYPE_RESULT: return "Result: " + (target.title.isEmpty() ? target.id : target.title);
            case TYPE_MATCH: return "Match: " + (target.title.isEmpty() ? target.id : target.title);
            default: return target.type;
        }
    }

    /** True when this intent carries a redirect to act on. */
    public static boolean hasRedirect(Intent intent) {
        if (intent == null) return false;
        String type = intent.getStringExtra(EXTRA_TYPE);
        // Follows the same rule as the Target constructor: a missing, blank or NONE type, after
        // trimming, means there is nothing to act on.
        return type != null && !type.trim().isEmpty() && !TYPE_NONE.equals(type.trim());
    }

    /**
     * A null intent gives NONE, and missing extras become NONE or empty strings through the Target
     * constructor.
     */
    public static Target fromIntent(Intent intent) {
        if (intent == null) return none();
        return new Target(intent.getStringExtra(EXTRA_TYPE),
                intent.getStringExtra(EXTRA_ID),
                intent.getStringExtra(EXTRA_TITLE));
    }

    /** Copy redirect extras (if any) from a source intent onto another intent. */
    public static void copyExtras(Intent from, Intent to) {
        if (from == null || to == null) return;
        Bundle extras = from.getExtras();
        if (extras == null) return;
        // Only the three redirect keys are copied, and only when present, read as strings. All
        // other extras on the source intent stay behind.
        for (String key : new String[]{EXTRA_TYPE, EXTRA_ID, EXTRA_TITLE}) {
            if (extras.containsKey(key)) to.putExtra(key, extras.getString(key));
        }
    }

    /**
     * Reads the same three key names as child nodes. A missing child gives null, which Target
     * turns into NONE or an empty string.
     */
    public static Target fromSnapshot(DataSnapshot item) {
        if (item == null) return none();
        return new Target(
                item.child(EXTRA_TYPE).getValue(String.class),
                item.child(EXTRA_ID).getValue(String.class),
                item.child(EXTRA_TITLE).getValue(String.class));
    }

    /**
     * Clear the redirect extras after they have been acted on so the same
     * navigation is not fired again from this intent.
     */
    public static void consume(Intent intent) {
        if (intent == null) return;
        // Removing all three keys makes a later hasRedirect on this intent return false.
        intent.removeExtra(EXTRA_TYPE);
        intent.removeExtra(EXTRA_ID);
        intent.removeExtra(EXTRA_TITLE);
    }

    /** Open the chosen destination. No-op for NONE, unknown types and id-based targets without an id. */
    public static void open(Context context, Target target) {
        // A null context, a null target or a NONE type returns at once. Unknown types fall to the
        // default branch and also do nothing.
        if (context == null || target == null || target.isNone()) return;
        switch (target.type) {
            // Bottom-nav destinations open MainActivity with the tab's menu id rather than
            // starting a screen of their own.
            case TYPE_HOME: openTab(context, R.id.nav_home); break;
            case TYPE_LEADERBOARD: openTab(context, R.id.nav_leaderboard); break;
            case TYPE_PROFILE: openTab(context, R.id.nav_profile); break;
            case TYPE_WALLET:
                context.startActivity(new Intent(context, WalletActivity.class)); break;
            case TYPE_ADD_MONEY:
                context.startActivity(new Intent(context, AddMoneyActivity.class)); break;
            case TYPE_NOTIFICATIONS:
                NotificationsActivity.openAll(context); break;
            // The three My Matches types share one activity and differ only in the status extra.
            case TYPE_MY_UPCOMING: openMyMatches(context, "upcoming"); break;
            case TYPE_MY_ONGOING: openMyMatches(context, "ongoing"); break;
            case TYPE_MY_COMPLETED: openMyMatches(context, "completed"); break;
            case TYPE_MATCH_HISTORY:
                context.startActivity(new Intent(context, MatchHistoryActivity.class)); break;
            case TYPE_GALLERY:
                context.startActivity(new Intent(context, EsportsGalleryActivity.class)); break;
            case TYPE_SUPPORT:
                context.startActivity(new Intent(context, CustomerSupportActivity.class)); break;
            case TYPE_SUPPORT_CHAT:
                context.startActivity(new Intent(context, SupportChatActivity.class)); break;
            case TYPE_FAQ:
                context.startActivity(new Intent(context, FaqActivity.class)); break;
            case TYPE_ABOUT:
                context.startActivity(new Intent(context, AboutUsActivity.class)); break;
            case TYPE_CATEGORY:
                // An empty id returns before anything starts. The title is passed even when it is
                // empty.
                if (target.id.isEmpty()) return;
                context.startActivity(new Intent(context, CategoryMatchesActivity.class)
                        .putExtra("categoryId", target.id)
                        .putExtra("categoryTitle", target.title)); break;
            case TYPE_RESULT:
                // RESULT opens the result screen directly by id, without checking the match status
                // first.
                if (target.id.isEmpty()) return;
                context.startActivity(new Intent(context, MatchResultActivity.class)
                        .putExtra("tournamentId", target.id)); break;
            case TYPE_MATCH:
                // MATCH picks its screen only after loading the match, so nothing opens until the
                // database read returns.
                openMatch(context, target.id); break;
            default:
                break;
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP finishes any activities above an existing MainActivity and
     * delivers this intent to it instead of stacking a new copy. The menu id travels in open_tab.
     */
    private static void openTab(Context context, int navId) {
        context.startActivity(new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("open_tab", navId));
    }

    /**
     * The status string is lowercase and passed unchanged as the status extra.
     */
    private static void openMyMatches(Context context, String status) {
        context.startActivity(new Intent(context, MyMatchesStatusActivity.class)
                .putExtra("status", status));
    }

    /** Loads the match and opens its result screen if completed, otherwise its detail screen. */
    private static void openMatch(Context context, String matchId) {
        if (matchId == null || matchId.isEmpty()) return;
        // The caller's context is kept for the callback, because startActivity runs later, only
        // after the read finishes.
        FirebaseRepository.tournaments().child(matchId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        Object value = snapshot.getValue();
                        // Anything other than a map, including a missing node, stops here and
                        // nothing opens.
                        if (!(value instanceof Map)) return;
                        Tournament t = Tournament.fromMap(snapshot.getKey(), (Map<String, Object>) value);
                        if (t == null) return;
                        // Only COMPLETED goes to the result screen by id. CANCELLED and every
                        // other status open the detail screen with the whole Tournament as an
                        // extra.
                        boolean completed = "COMPLETED".equals(t.getEffectiveStatus());
                        Intent next;
                        if (completed) {
                            next = new Intent(context, MatchResultActivity.class)
                                    .putExtra("tournamentId", t.getId());
                        } else {
                            next = new Intent(context, TournamentDetailActivity.class)
                                    .putExtra("tournament", t);
                        }
                        try {
                            context.startActivity(next);
                        } catch (Exception ignored) {
                            // The target may no longer be startable by the time the data arrives.
                        }
                    }
                    @Override
                    public void onCancelled(DatabaseError error) {
                        // Nothing to open.
                    }
                });
    }
}
