package com.talnebex.tournament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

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
        WithdrawalApiClient.requestWithdrawal(120, "player@okbank", new WithdrawalApiClient.SimpleCallback() {
            @Override public void onSuccess(JSONObject b) { looper.set(Looper.myLooper()); body.set(b); }
            @Override public void onError(String message) { throw new AssertionError(message); }
        });
        TestSupport.waitFor(() -> body.get() != null);

        assertSame(Looper.getMainLooper(), looper.get());
        String id = body.get().optString("withdrawalId");
        assertEquals("PENDING", TestSupport.read("withdrawals/" + id + "/status"));
        assertEquals(uid, TestSupport.read("withdrawals/" + id + "/uid"));
        assertEquals(120L, ((Number) TestSupport.read("withdrawals/" + id + "/amount")).longValue());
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

        assertEquals("You only have ₹500 available.", error.get());
        assertEquals(500L, ((Number) TestSupport.read("users/" + uid + "/wallet/balance")).longValue());
    }
}
