package com.talnebex.tournament;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RoleAdminActivityTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.signIn("admin@example.com", "secret123");
    }

    private static View screen(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void dashboardCountsUsersMatchesAndWithdrawals() {
        TestSupport.put("users/u1/email", "a@example.com");
        TestSupport.put("users/u2/phone", "9000000000");
        TestSupport.put("users/u3/wallet/balance", 5L);
        TestSupport.put("tournaments/t1/title", "Cup");
        Map<String, Object> withdrawal = new HashMap<>();
        withdrawal.put("uid", "u1");
        withdrawal.put("status", "PENDING");
        TestSupport.put("withdrawals/w1", withdrawal);

        Activity activity = Robolectric.buildActivity(RoleAdminActivity.class).setup().get();
        TestSupport.waitFor(() -> TestSupport.texts(screen(activity)).contains("Withdrawals"));

        String shown = TestSupport.texts(screen(activity));
        assertTrue(shown, shown.contains("Users\n2\nRegistered accounts"));
        assertTrue(shown, shown.contains("Matches\n1\nConfigured tournaments"));
        assertTrue(shown, shown.contains("Withdrawals\n1\n"));
    }
}
