/*
 * Tests that the tournament control screen settles results against a stub backend, paying wallets,
 * updating the all-time leaderboard and refusing a second settlement. Each test starts from
 * TestSupport.reset, a started BackendServer and a signed-in admin, and tearDown stops the server.
 * Data is seeded with TestSupport.put. The screen is reached either through RoleAdminActivity's
 * results list or by an Intent carrying tournamentId and title. Results are read back from store
 * paths and from the latest toast, after waitFor polls for the screen to catch up.
 */
package com.talnebex.tournament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.talnebex.tournament.util.FancyText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class TournamentControlCenterActivityTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = BackendServer.start().configure();
        TestSupport.signIn("admin@example.com", "secret123");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds one participant entry keyed by uid, gameName and status. Its status is always JOINED,
     * which is the state the settlement tests expect for players who can win or be refunded.
     */
    private static Map<String, Object> slot(String uid, String name) {
        return Map.of("uid", uid, "gameName", name, "status", "JOINED");
    }

    @Test
    public void twoTickedWinnersSplitThePrizeAndKeepTheirLeaderboardName() {
        // Survival tournament with a 100-coin pool and three joined players. Only Ace (p1) and
        // Esha (p2) get ticked below, so each should receive 100 / 2 = 50, and Bolt (p3) gets
        // nothing.
        TestSupport.put("tournaments/t1", Map.of("title", "Cup", "resultSystem", "SURVIVAL", "prizePoolCoins", 100L,
                "participants", Map.of("1", slot("p1", "Ace"), "2", slot("p2", "Esha"), "3", slot("p3", "Bolt"))));
        // Esha already has 40 points, so after her 50-coin share the expected leaderboard score is
        // 40 + 50 = 90, under the same name.
        TestSupport.put("leaderboard/allTime/p2", Map.of("name", "Esha", "score", 40L));
        Activity admin = Robolectric.buildActivity(RoleAdminActivity.class).setup().get();
        TestSupport.click(admin.findViewById(android.R.id.content), "Results & Coins");
        // The list row reads title, two spaces, a bullet, two spaces, then the result system.
        // waitFor is needed because the list fills in asynchronously after the button is clicked.
        TestSupport.waitFor(() -> TestSupport.texts(admin.findViewById(android.R.id.content)).contains("Cup  •  SURVIVAL"));
        TestSupport.click(admin.findViewById(android.R.id.content), "Cup  •  SURVIVAL");
        // Clicking the row only records the started Intent, so open builds the control center from
        // that Intent to get a screen to drive.
        View root = open(shadowOf(admin).getNextStartedActivity());
        TestSupport.waitFor(() -> TestSupport.texts(root).contains("Joined players (3)"));
        // Winners are picked by ticking the check boxes whose text equals each player's gameName.
        for (String name : new String[]{"Ace", "Esha"}) ((CheckBox) find(root, CheckBox.class, name)).setChecked(true);
        TestSupport.click(root, "Settle");
        TestSupport.waitFor(() -> TestSupport.texts(root).contains("This tournament's result has been settled."));
        assertEquals("Tournament settled.", FancyText.plain(ShadowToast.getTextOfLatestToast()));
        assertEquals(50L, TestSupport.read("users/p1/wallet/balance"));
        assertEquals(50L, TestSupport.read("users/p2/wallet/balance"));
        // Nothing at all is written under a player who was not ticked.
        assertNull(TestSupport.read("users/p3"));
        // The updated entry also gains an empty photoUrl, although none was seeded.
        assertEquals(Map.of("name", "Esha", "score", 90L, "photoUrl", ""), TestSupport.read("leaderboard/allTime/p2"));

        // A second Settle on the same screen must be refused with the already-settled message
        // rather than paying out again.
        TestSupport.click(root, "Settle");
        TestSupport.waitFor(() -> "This tournament is already settled.".equals(FancyText.plain(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void battleSettlesTheTypedCoinsRefundsFeesAndCreditsMatchCoins() {
        // Two identical 1VS1 tournaments, each with a 10-coin entry fee. b1 is settled with typed
        // coins and b2 is refunded.
        for (String id : new String[]{"b1", "b2"}) TestSupport.put("tournaments/" + id, Map.of("title", "Duel",
                "resultSystem", "1VS1", "entryFeeCoins", 10L, "participants", Map.of("1", slot("p1", "Ace"), "2", slot("p2", "Bolt"))));
        // p1 has a pending 30-coin request on b1, which "Credit match coins" pays out.
        TestSupport.put("joinedUsers/b1/p1/coinRequest", Map.of("amount", 30L, "status", "PENDING"));
        View root = open(new Intent().putExtra("tournamentId", "b1").putExtra("title", "Duel"));
        TestSupport.waitFor(() -> TestSupport.texts(root).contains("Joined players (2)"));
        ((EditText) TestSupport.find(root, EditText.class)).setText("40");
        TestSupport.click(root, "Credit match coins");
        TestSupport.waitFor(() -> "Match coins credited: 30 coins.".equals(FancyText.plain(ShadowToast.getTextOfLatestToast())));
        TestSupport.click(root, "Settle");
        TestSupport.waitFor(() -> TestSupport.texts(root).contains("This tournament's result has been settled."));
        assertEquals(70L, TestSupport.read("users/p1/wallet/balance"));
        // p2 ends with a balance of 0 rather than no entry, so settlement writes a balance for
        // every player.
        assertEquals(0L, TestSupport.read("users/p2/wallet/balance"));

        // Refunding b2 returns the 10-coin fee to each player: p1 goes from 70 to 80 and p2 from 0
        // to 10.
        View refund = open(new Intent().putExtra("tournamentId", "b2").putExtra("title", "Duel"));
        TestSupport.waitFor(() -> TestSupport.texts(refund).contains("Refund all"));
        TestSupport.click(refund, "Refund all");
        TestSupport.waitFor(() -> TestSupport.texts(refund).contains("This tournament's result has been settled."));
        assertEquals(80L, TestSupport.read("users/p1/wallet/balance"));
        assertEquals(10L, TestSupport.read("users/p2/wallet/balance"));
    }

    /**
     * setup drives the activity through create, start and resume, and the content root is returned
     * for text searches and clicks.
     */
    private static View open(Intent intent) {
        return Robolectric.buildActivity(TournamentControlCenterActivity.class, intent).setup().get().findViewById(android.R.id.content);
    }

    /** The view of the given class whose text is label. */
    private static View find(View view, Class<?> type, String label) {
        // Depth-first search that returns the first match in tree order, or null. The type passed
        // in must be a TextView subclass, because any match is cast to TextView.
        if (type.isInstance(view) && label.equals(FancyText.plain(((android.widget.TextView) view).getText()))) return view;
        if (view instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = find(((android.view.ViewGroup) view).getChildAt(i), type, label);
            if (found != null) return found;
        }
        return null;
    }
}
