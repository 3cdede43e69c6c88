/*
 * The player screens the app opens from a notification redirect or the profile: wallet, my matches,
 * match history, match result and the esports games gallery.
 */
package com.talnebex.tournament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.talnebex.tournament.util.NotificationRedirect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {

    /**
     * uid of the signed-in player; it is the participant in the player's matches and the key in
     * the wallet and coin history paths.
     */
    private String uid;

    @Before
    public void setUp() {
        TestSupport.reset();
        uid = TestSupport.signIn("player@example.com", "secret123");
    }

    /** The screen MainActivity opens for a notification redirect of this type and id. */
    private static Activity redirect(String type, String id) {
        // An empty id is passed for types that need no target, such as the wallet, my matches and
        // the gallery.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(NotificationRedirect.EXTRA_TYPE, type).putExtra(NotificationRedirect.EXTRA_ID, id);
        return next(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
    }

    /** Builds the screen from starts next, once it has asked for one. */
    @SuppressWarnings("unchecked")
    private static Activity next(Activity from) {
        // peekNextStartedActivity leaves the intent in place, so the getNextStartedActivity on the
        // next line still takes it.
        TestSupport.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // The class comes from the intent's component name, so the caller need not know which
            // screen was opened; the cast is unchecked, hence the annotation.
            return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()),
                    intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static String shown(Activity activity) {
        return TestSupport.texts(activity.findViewById(android.R.id.content));
    }

    private static void waitShown(Activity activity, String text) {
        TestSupport.waitFor(() -> shown(activity).contains(text));
    }

    /**
     * Stores a tournament whose only participant, in slot 1, is the given player with status
     * JOINED.
     */
    private void match(String id, String title, String status, long startAt, String player) {
        TestSupport.put("tournaments/" + id, Map.of("title", title, "status", status, "startAt", startAt,
                "participants", Map.of("1", Map.of("uid", player, "status", "JOINED"))));
    }

    @Test
    public void walletShowsTheLiveBalanceAndCoinHistoryNewestFirst() {
        TestSupport.put("users/" + uid + "/wallet/balance", 120L);
        // History keys join a match id and the uid. Night Cup has the later timestamp, 2000, and
        // must be listed first.
        TestSupport.put("coinHistory/" + uid, Map.of(
                "m1_" + uid, Map.of("title", "Evening Cup", "amount", 50L, "status", "APPROVED", "timestamp", 1000L),
                "m2_" + uid, Map.of("title", "Night Cup", "amount", 30L, "status", "APPROVED", "timestamp", 2000L)));
        Activity wallet = redirect(NotificationRedirect.TYPE_WALLET, "");
        waitShown(wallet, "Evening Cup");
        // The expected block fixes the order: the balance, the Add money button, the heading, then
        // each entry's title followed by its amount and status.
        assertTrue(shown(wallet), shown(wallet).contains("₹120\nAdd money\nCoin history\nNight Cup\n₹30  •  APPROVED\nEvening Cup"));

        TestSupport.put("users/" + uid + "/wallet/balance", 170L);
        // The history is cleared while the wallet stays open, so the screen must pick up both the
        // new balance and the empty-state text without being rebuilt.
        TestSupport.put("coinHistory/" + uid, null);
        waitShown(wallet, "No coin history yet.");
        assertTrue(shown(wallet), shown(wallet).contains("₹170"));
        TestSupport.click(wallet.findViewById(android.R.id.content), "Add money");
        assertEquals(AddMoneyActivity.class.getName(), shadowOf(wallet).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void myMatchesListsTheJoinedOnesOfTheStatusAndATapOpensTheMatch() {
        long soon = System.currentTimeMillis() + 3_600_000L;
        match("t1", "Evening Cup", "UPCOMING", soon, uid);
        // Night Cup starts an hour after Evening Cup yet must come first, so the upcoming list
        // puts the later start on top. t3 belongs to another player and t4 is COMPLETED, so
        // neither shows.
        match("t2", "Night Cup", "UPCOMING", soon + 3_600_000L, uid);
        match("t3", "Other Cup", "UPCOMING", soon, "someone-else");
        match("t4", "Old Cup", "COMPLETED", 1000L, uid);
        Activity upcoming = redirect(NotificationRedirect.TYPE_MY_UPCOMING, "");
        waitShown(upcoming, "Evening Cup");
        String shown = shown(upcoming);
        assertTrue(shown, shown.indexOf("Night Cup") < shown.indexOf("Evening Cup"));
        assertTrue(shown, !shown.contains("Other Cup") && !shown.contains("Old Cup") && !shown.contains("You have no"));
        TestSupport.click(upcoming.findViewById(android.R.id.content), "Night Cup");
        Activity detail = next(upcoming);
        assertTrue(detail instanceof TournamentDetailActivity && shown(detail).contains("Night Cup"));

        // None of the stored matches counts as ongoing, so that list shows its empty text.
        Activity ongoing = redirect(NotificationRedirect.TYPE_MY_ONGOING, "");
        waitShown(ongoing, "You have no ongoing matches.");
    }

    @Test
    public void matchHistoryFromTheProfileListsEveryJoinedMatchAndACompletedOneOpensItsResult() {
        match("t1", "Evening Cup", "UPCOMING", System.currentTimeMillis() + 3_600_000L, uid);
        // Other Cup belongs to another player and must be left out; the history must list Evening
        // Cup, with the later start, before Old Cup and show both UPCOMING and COMPLETED.
        match("t3", "Other Cup", "UPCOMING", 2000L, "someone-else");
        match("t4", "Old Cup", "COMPLETED", 1000L, uid);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("open_tab", R.id.nav_profile);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The test waits for the match history button to exist before clicking it.
        TestSupport.waitFor(() -> main.findViewById(R.id.profile_match_history) != null);
        main.findViewById(R.id.profile_match_history).performClick();
        Activity history = next(main);
        waitShown(history, "Old Cup");
        String shown = shown(history);
        assertTrue(shown, shown.indexOf("Evening Cup") < shown.indexOf("Old Cup") && !shown.contains("Other Cup"));
        assertTrue(shown, shown.contains("UPCOMING") && shown.contains("COMPLETED"));
        TestSupport.click(history.findViewById(android.R.id.content), "Old Cup");
        Activity result = next(history);
        assertTrue(result instanceof MatchResultActivity);
        // The result screen gets the tournament id under the extra key tournamentId.
        assertEquals("t4", result.getIntent().getStringExtra("tournamentId"));
    }

    @Test
    public void matchResultShowsTheRowsByKillsOrSaysWhatIsMissing() {
        match("t4", "Old Cup", "COMPLETED", 1000L, uid);
        // joinedUsers/t4 holds one row per player, keyed by uid, each with kills, an optional
        // placement and a coin request.
        TestSupport.put("joinedUsers/t4", Map.of(
                uid, Map.of("gameName", "AceShot", "kills", 3L, "coinRequest", Map.of("amount", 30L, "status", "APPROVED")),
                "u2", Map.of("gameName", "Blaze", "kills", 7L, "placement", 1L,
                        "coinRequest", Map.of("amount", 70L, "status", "PENDING"))));
        Activity result = redirect(NotificationRedirect.TYPE_RESULT, "t4");
        waitShown(result, "AceShot");
        // Blaze, with 7 kills, comes before AceShot, with 3, and the Placement part appears only
        // for the row that stores one.
        assertTrue(shown(result), shown(result).contains("Old Cup\nCOMPLETED\nBlaze\nKills: 7  •  Placement: #1\n"
                + "Coins: ₹70  •  PENDING\nAceShot\nKills: 3\nCoins: ₹30  •  APPROVED"));

        // t5 is UPCOMING but its startAt of 1000 is long past, and the result screen must label it
        // ONGOING with a not-published note.
        match("t5", "New Cup", "UPCOMING", 1000L, uid);
        waitShown(redirect(NotificationRedirect.TYPE_RESULT, "t5"), "New Cup\nONGOING\nResults are not published yet.");
        // An id with no stored tournament must show the not-found text.
        waitShown(redirect(NotificationRedirect.TYPE_RESULT, "gone"), "This match could not be found.");
    }

    @Test
    public void galleryShowsTheActiveGamesAndATileOpensItsMatches() {
        // The inactive Old mode must be left out, leaving 2 games; displayOrder puts Solo, with 1,
        // before Squad, with 2.
        TestSupport.put("gameModes", Map.of(
                "sq", Map.of("title", "Squad", "displayOrder", 2L),
                "so", Map.of("title", "Solo", "displayOrder", 1L),
                "old", Map.of("title", "Old", "active", false)));
        Activity gallery = redirect(NotificationRedirect.TYPE_GALLERY, "");
        waitShown(gallery, "2 games");
        RecyclerView grid = (RecyclerView) TestSupport.find(gallery.findViewById(android.R.id.content), RecyclerView.class);
        // The test waits until both tiles are attached to the grid before tapping the first one,
        // Solo.
        TestSupport.waitFor(() -> grid.getChildCount() == 2);
        grid.getChildAt(0).performClick();
        Intent next = shadowOf(gallery).getNextStartedActivity();
        assertEquals(CategoryMatchesActivity.class.getName(), next.getComponent().getClassName());
        // The tile passes the mode key as categoryId and its title as categoryTitle.
        assertEquals("so", next.getStringExtra("categoryId"));
        assertEquals("Solo", next.getStringExtra("categoryTitle"));
    }
}
