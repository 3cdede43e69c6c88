/*
 * Exercises the add-money screen against a local backend server, with a signed-in user whose
 * wallet balance is 75. One case enters an amount below the minimum and expects an inline range
 * error, no toast and no pending order id in the wallet preferences. The other picks a preset
 * amount, waits for the order id to be stored, and checks that the started intent opens the
 * server's payment page for that order, whose text names ₹100.
 */
package com.talnebex.tournament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talnebex.tournament.util.FancyText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AddMoneyActivityTest {

    private BackendServer server;
    private AddMoneyActivity activity;
    private SharedPreferences wallet;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // The server started here is stopped in tearDown after every test. It is running before
        // the sign-in, the balance write and the activity build that follow.
        server = BackendServer.start().configure();
        String uid = TestSupport.signIn("topup@example.com", "secret123");
        TestSupport.put("users/" + uid + "/wallet/balance", 75L);
        activity = Robolectric.buildActivity(AddMoneyActivity.class).setup().get();
        wallet = activity.getSharedPreferences("wallet", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void amountBelowMinimumShowsRangeErrorAndCreatesNoOrder() {
        ((EditText) activity.findViewById(R.id.am_custom_amount)).setText("5");
        activity.findViewById(R.id.am_proceed).performClick();

        TextView error = activity.findViewById(R.id.am_amount_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Minimum amount is ₹10", FancyText.plain(error.getText()));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(wallet.getString("pending_order_id", null));
    }

    @Test
    public void chipAmountCreatesOrderAndOpensItsPaymentPage() throws Exception {
        ((ViewGroup) activity.findViewById(R.id.am_amount_row_2)).getChildAt(0).performClick();
        activity.findViewById(R.id.am_proceed).performClick();

        // The test waits for the order id to reach the wallet preferences before it builds the
        // expected URL: baseUrl, then /pay/, then that id.
        TestSupport.waitFor(() -> wallet.getString("pending_order_id", null) != null);
        String url = server.baseUrl() + "/pay/" + wallet.getString("pending_order_id", null);
        assertEquals(url, shadowOf(activity).getNextStartedActivity().getDataString());
        String page = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("for ₹100 "));
    }
}
