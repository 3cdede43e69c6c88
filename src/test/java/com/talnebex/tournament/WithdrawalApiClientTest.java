/*
 * Tests WithdrawalApiClient's calls against the stub backend: withdrawal requests, manual battle
 * settlement, prize splitting and crediting match coins. Each test runs with a signed-in user
 * holding 500. call adapts a SimpleCallback into a waited-for JSONObject, wrapping a failure as
 * {"error": message}. error and num read that result and store values back for assertions.
 */
package com.talnebex.tournament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class WithdrawalApiClientTest {

    private BackendServer server;
    private String uid;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = BackendServer.start().configure();
        uid = TestSupport.signIn("withdraw@example.com", "secret123");
        TestSupport.put("users/" + uid + "/wallet/balance", 500L);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void requestWithdrawalIsRecordedPendingAndAnsweredOnMainThread() {
        AtomicReference<JSONObject> body = new AtomicReference<>();
        AtomicReference<Looper> looper = new AtomicReference<>();
        // onError throws, so an unexpected failure surfaces through the callback instead of
        // leaving waitFor to time out.
        WithdrawalApiClient.requestWithdrawal(120, "player@okbank", new WithdrawalApiClient.SimpleCallback() {
            @Override public void onSuccess(JSONObject b) { looper.set(Looper.myLooper()); body.set(b); }
            @Override public void onError(String message) { throw new AssertionError(message); }
        });
        TestSupport.waitFor(() -> body.get() != null);

        // The callback must run on the main looper, where it is safe to touch views.
        assertSame(Looper.getMainLooper(), looper.get());
        String id = body.get().optString("withdrawalId");
        assertEquals("PENDING", TestSupport.read("withdrawals/" + id + "/status"));
        assertEquals(uid, TestSupport.read("withdrawals/" + id + "/uid"));
        assertEquals(120L, ((Number) TestSupport.read("withdrawals/" + id + "/amount")).longValue());
        // The amount is taken from the wallet when the request is made: 500 - 120 = 380.
        assertEquals(380L, ((Number) TestSupport.read("users/" + uid + "/wallet/balance")).longValue());
    }

    @Test
    public void overBalanceRequestGetsTheServersMessage() {
        AtomicReference<String> error = new AtomicReference<>();
        WithdrawalApiClient.requestWithdrawal(900, "player@okbank", new WithdrawalApiClient.SimpleCallback() {
            @Override public void onSuccess(JSONObject b) { throw new AssertionError("accepted: " + b); }
            @Override public void onError(String message) { error.set(message); }
        });
        TestSupport.waitFor(() -> error.get() != null);

        // 900 is over the 500 balance. The server's text, with its trailing period, is passed to
        // onError unchanged.
        assertEquals("You only have ₹500 available.", error.get());
        assertEquals(500L, ((Number) TestSupport.read("users/" + uid + "/wallet/balance")).longValue());
    }

    @Test
    public void battleSettlementPaysItsCoinsOrRefundsFeesOnce() {
        // p2 holds two slots (2 and 3), so per-slot refunds count p2 twice.
        Map<String, Object> joined = Map.of("1", Map.of("uid", "p1", "status", "JOINED"),
                "2", Map.of("uid", "p2", "status", "JOINED"), "3", Map.of("uid", "p2", "status", "JOINED"));
        TestSupport.put("tournaments/b1", Map.of("entryFeeCoins", 10L, "participants", joined));
        TestSupport.put("tournaments/b2", Map.of("entryFeeCoins", 10L, "participants", joined));

        assertEquals("Tournament not found.",
                error(cb -> WithdrawalApiClient.settleBattleManual("nope", Map.of("p1", 5), "", cb)));
        // Settling b1 pays p1 40 and p2 0. A null error means the call succeeded.
        assertNull(error(cb -> WithdrawalApiClient.settleBattleManual("b1", Map.of("p1", 40, "p2", 0), "", cb)));
        assertEquals("This tournament is already settled.",
                error(cb -> WithdrawalApiClient.settleBattleManual("b1", Map.of("p1", 40), "", cb)));
        assertEquals(40L, num("users/p1/wallet/balance"));
        assertEquals(40L, num("leaderboard/allTime/p1/score"));
        // A 0-coin award does not create a leaderboard entry.
        assertNull(TestSupport.read("leaderboard/allTime/p2"));

        // The variant with an extra true flag refunds fees. At 10 coins per joined slot, p1 goes
        // from 40 to 50 and p2 gets 2 × 10 = 20, while the leaderboard is untouched.
        assertNull(error(cb -> WithdrawalApiClient.settleBattleManual("b2", Map.of(), "", true, cb)));
        assertEquals(50L, num("users/p1/wallet/balance"));
        assertEquals(20L, num("users/p2/wallet/balance"));
        assertEquals(40L, num("leaderboard/allTime/p1/score"));
    }

    @Test
    public void prizeIsSplitBetweenJoinedWinnersWithTheirWinsAndScores() {
        TestSupport.put("tournaments/t1", Map.of("prizePoolCoins", 100L, "participants", Map.of(
                "1", Map.of("uid", "p1", "status", "JOINED"), "2", Map.of("uid", "p2", "status", "JOINED"))));
        TestSupport.put("publicProfiles/p1", Map.of("name", "Ace", "photoUrl", "https://img.example/ace.png"));

        // One uid that is not a joined participant rejects the whole settlement, so p1 is not paid
        // either.
        assertEquals("Player ghost has not joined this tournament.", error(cb -> WithdrawalApiClient.settleTournament(
                "t1", "KILL", List.of("p1", "ghost"), null, null, null, "", "", cb)));
        assertNull(TestSupport.read("users/p1"));
        // With SPLIT, the 100-coin pool is divided equally: 50 each, one win and 50 leaderboard
        // points per player.
        assertNull(error(cb -> WithdrawalApiClient.settleTournament("t1", "KILL", List.of("p1", "p2"),
                null, null, "SPLIT", "Better luck next time", "", cb)));
        for (String p : new String[]{"p1", "p2"}) {
            assertEquals(50L, num("users/" + p + "/wallet/balance"));
            assertEquals(1L, num("users/" + p + "/stats/wins"));
            assertEquals(50L, num("leaderboard/allTime/" + p + "/score"));
        }
        // The name and photo come from publicProfiles, which only p1 has.
        assertEquals("Ace", TestSupport.read("leaderboard/allTime/p1/name"));
        assertEquals("https://img.example/ace.png", TestSupport.read("leaderboard/allTime/p1/photoUrl"));
        // Settling marks the tournament COMPLETED.
        assertEquals("COMPLETED", TestSupport.read("tournaments/t1/status"));
    }

    @Test
    public void creditMatchCoinsPaysThePendingRequestsOnce() {
        TestSupport.put("tournaments/m1/title", "Night Cup");
        // p1 and p2 have pending requests for 30 and 20 coins, while p3's 90 is already APPROVED
        // and must not be paid again.
        TestSupport.put("joinedUsers/m1", Map.of(
                "p1", Map.of("kills", 3L, "coinRequest", Map.of("amount", 30L, "status", "PENDING")),
                "p2", Map.of("kills", 2L, "coinRequest", Map.of("amount", 20L, "status", "PENDING")),
                "p3", Map.of("kills", 9L, "coinRequest", Map.of("amount", 90L, "status", "APPROVED"))));

        // The first call credits 30 + 20 = 50. The second credits 0, because the first marked both
        // requests APPROVED.
        assertEquals(50L, call(cb -> WithdrawalApiClient.creditMatchCoins("m1", cb)).optLong("credited", -1));
        assertEquals(0L, call(cb -> WithdrawalApiClient.creditMatchCoins("m1", cb)).optLong("credited", -1));
        assertEquals(30L, num("users/p1/wallet/balance"));
        assertEquals(20L, num("users/p2/wallet/balance"));
        assertNull(TestSupport.read("users/p3"));
        assertEquals("APPROVED", TestSupport.read("joinedUsers/m1/p1/coinRequest/status"));
        // Each credit is also logged under coinHistory/<uid>/<tournamentId>_<uid>, carrying the
        // tournament title.
        assertEquals("APPROVED", TestSupport.read("coinHistory/p1/m1_p1/status"));
        assertEquals(30L, num("coinHistory/p1/m1_p1/amount"));
        assertEquals("Night Cup", TestSupport.read("coinHistory/p1/m1_p1/title"));
    }

    /** Runs the call and waits: the answer's body, or {"error": message} when it failed. */
    private static JSONObject call(Consumer<WithdrawalApiClient.SimpleCallback> request) {
        // The AtomicReference carries the result from the callback to the waiting test thread.
        // Both success and failure fill it, so waitFor ends either way.
        AtomicReference<JSONObject> outcome = new AtomicReference<>();
        request.accept(new WithdrawalApiClient.SimpleCallback() {
            @Override public void onSuccess(JSONObject b) { outcome.set(b); }
            @Override public void onError(String message) { outcome.set(new JSONObject(Map.of("error", message))); }
        });
        TestSupport.waitFor(() -> outcome.get() != null);
        return outcome.get();
    }

    /** The call's error message, or null when it succeeded. */
    private static String error(Consumer<WithdrawalApiClient.SimpleCallback> request) {
        // optString with a null fallback turns a success body, which has no "error" key, into
        // null.
        return call(request).optString("error", null);
    }

    private static long num(String path) {
        // Going through Number lets a stored Integer or Long be compared as a long.
        return ((Number) TestSupport.read(path)).longValue();
    }
}
