/*
 * Tests the withdraw sheet shown over an activity for a player with ₹300. An amount over the
 * balance is refused on the sheet and nothing is sent, while a valid amount is stored as one
 * PENDING withdrawal and closes the sheet. setUp writes the balance, opens the sheet with the same
 * 300 and keeps the latest dialog for request to fill and submit.
 */
package com.talnebex.tournament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talnebex.tournament.util.FancyText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class WithdrawDialogTest {

    private BackendServer server;
    private Dialog sheet;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = BackendServer.start().configure();
        String uid = TestSupport.signIn("withdraw@example.com", "secret123");
        // The stored balance matches the 300 passed to show below, so the sheet and the server
        // agree on what is available.
        TestSupport.put("users/" + uid + "/wallet/balance", 300L);
        Activity activity = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        WithdrawDialog.show(activity, 300);
        sheet = ShadowDialog.getLatestDialog();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Fills the amount and UPI fields, then presses the request button.
     */
    private void request(String amount, String upi) {
        ((EditText) sheet.findViewById(R.id.withdraw_sheet_amount)).setText(amount);
        ((EditText) sheet.findViewById(R.id.withdraw_sheet_upi)).setText(upi);
        sheet.findViewById(R.id.withdraw_sheet_request).performClick();
    }

    @Test
    public void amountOverBalanceIsRefusedWithoutRequest() {
        // 400 is more than the 300 available, so the check fails on the sheet itself.
        request("400", "player@okbank");

        TextView error = sheet.findViewById(R.id.withdraw_sheet_amount_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("You only have ₹300 available", FancyText.plain(error.getText()));
        // The progress view staying hidden and no withdrawals node show that no request was
        // started.
        assertEquals(View.GONE, sheet.findViewById(R.id.withdraw_sheet_request_progress).getVisibility());
        assertNull(TestSupport.read("withdrawals"));
    }

    @Test
    public void validRequestIsRecordedPendingAndClosesSheet() {
        request("120", "player@okbank");

        // The sheet dismisses itself once the server accepts, so waiting on that also waits for
        // the write.
        TestSupport.waitFor(() -> !sheet.isShowing());
        Map<?, ?> all = (Map<?, ?>) TestSupport.read("withdrawals");
        // Exactly one withdrawal record was created.
        assertEquals(1, all.size());
        Map<?, ?> w = (Map<?, ?>) all.values().iterator().next();
        assertEquals("PENDING", w.get("status"));
        assertEquals(120L, ((Number) w.get("amount")).longValue());
        assertEquals("player@okbank", w.get("upiId"));
    }
}
