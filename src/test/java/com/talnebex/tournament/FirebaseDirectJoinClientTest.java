/*
 * Tests FirebaseDirectJoinClient.joinMatch against a local backend server, reading its
 * JoinCallback results through atomic holders that the test waits on. The first case joins two
 * slots at a fee of 20 each. It then checks that a second join by the same user reports already
 * registered. The second case checks that a completed match and a match with closed registration
 * each return their own error message, write no participants and leave the balance unchanged.
 */
package com.talnebex.tournament;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talnebex.tournament.model.Tournament;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class FirebaseDirectJoinClientTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = BackendServer.start().configure();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void joinTakesTheSlotsAndFeeThenRepeatIsAlreadyRegistered() {
        String uid = TestSupport.signIn("joiner@example.com", "secret123");
        TestSupport.put("users/" + uid + "/wallet/balance", 100L);
        Map<String, Object> data = new HashMap<>();
        data.put("title", "Evening Cup");
        data.put("entryFeeCoins", 20L);
        data.put("totalSlots", 48L);
        TestSupport.put("tournaments/cup1", data);
        // The Tournament built from the same map carries the fee and the slot count. joinMatch
        // takes slots, game ids and names as parallel arrays, one entry per slot.
        Tournament cup = Tournament.fromMap("cup1", data);

        AtomicReference<int[]> slots = new AtomicReference<>();
        AtomicInteger fee = new AtomicInteger(-1);
        FirebaseDirectJoinClient.joinMatch(cup, new int[]{3, 7}, new String[]{"5123", "5124"},
                new String[]{"Ace", "Blaze"}, new FirebaseDirectJoinClient.JoinCallback() {
                    // fee is set before slots because the test waits on slots; once slots is
                    // visible, the fee is already in place for the check below.
                    @Override public void onSuccess(int[] s, int f) { fee.set(f); slots.set(s); }
                    @Override public void onAlreadyRegistered() { throw new AssertionError("already registered"); }
                    @Override public void onError(String message) { throw new AssertionError(message); }
                });
        TestSupport.waitFor(() -> slots.get() != null);

        assertArrayEquals(new int[]{3, 7}, slots.get());
        assertEquals(20, fee.get());
        // Slot 7 is the second array entry, so it holds the second game name, Blaze.
        assertEquals(uid, TestSupport.read("tournaments/cup1/participants/7/uid"));
        assertEquals("Blaze", TestSupport.read("tournaments/cup1/participants/7/gameName"));
        // Two slots at 20 coins each come off the balance of 100, leaving 60. The stored value is
        // read as a Number, hence longValue.
        assertEquals(60L, ((Number) TestSupport.read("users/" + uid + "/wallet/balance")).longValue());

        AtomicBoolean again = new AtomicBoolean();
        // A different slot, 9, still ends in onAlreadyRegistered, so the repeat check is made per
        // user, not per slot.
        FirebaseDirectJoinClient.joinMatch(cup, new int[]{9}, new String[]{"5123"},
                new String[]{"Ace"}, new FirebaseDirectJoinClient.JoinCallback() {
                    @Override public void onSuccess(int[] s, int f) { throw new AssertionError("joined twice"); }
                    @Override public void onAlreadyRegistered() { again.set(true); }
                    @Override public void onError(String message) { throw new AssertionError(message); }
                });
        TestSupport.waitFor(again::get);
    }

    @Test
    public void closedOrFinishedMatchRefusesTheJoinAndTakesNoFee() {
        String uid = TestSupport.signIn("late@example.com", "secret123");
        TestSupport.put("users/" + uid + "/wallet/balance", 100L);
        TestSupport.put("tournaments/done", Map.of("entryFeeCoins", 20L, "status", "COMPLETED",
                "registrationStatus", "CLOSED"));
        TestSupport.put("tournaments/shut", Map.of("entryFeeCoins", 20L, "status", "UPCOMING",
                "registrationStatus", "CLOSED"));

        // Each pair holds a stored tournament id and the exact error text expected for it: done is
        // COMPLETED, and shut is UPCOMING with registration CLOSED.
        for (String[] c : new String[][]{{"done", "This match is over and takes no more joins."},
                {"shut", "Registration for this match is closed."}}) {
            AtomicReference<String> error = new AtomicReference<>();
            // The tournament object is built from an empty map, so the expected messages can come
            // only from what the client reads of the stored record.
            FirebaseDirectJoinClient.joinMatch(Tournament.fromMap(c[0], new HashMap<>()), new int[]{1},
                    new String[]{"5123"}, new String[]{"Ace"}, new FirebaseDirectJoinClient.JoinCallback() {
                        @Override public void onSuccess(int[] s, int f) { throw new AssertionError("joined"); }
                        @Override public void onAlreadyRegistered() { throw new AssertionError("already registered"); }
                        @Override public void onError(String message) { error.set(message); }
                    });
            TestSupport.waitFor(() -> error.get() != null);
            assertEquals(c[1], error.get());
            assertNull(TestSupport.read("tournaments/" + c[0] + "/participants"));
        }
        // Checked once, after both attempts: neither refused join may take any coins from the
        // starting 100.
        assertEquals(100L, ((Number) TestSupport.read("users/" + uid + "/wallet/balance")).longValue());
    }
}
