/*
 * Checks that a record stored under matches, not under tournaments, can be opened by an admin from
 * the Results & Coins list. MatchAdminCenterActivity must then show the record's details, room
 * credentials and delay reason.
 */
package com.talnebex.tournament;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MatchAdminCenterActivityTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.signIn("admin@example.com", "secret123");
    }

    @Test
    public void aLegacyMatchFromResultsAndCoinsShowsItsDetails() {
        // No time field is stored, so the details must read Time: Not set. Round and slots are
        // stored as longs and shown as plain numbers.
        TestSupport.put("matches/m1", Map.of("title", "Old Cup", "tournamentTitle", "Cup", "round", 2L, "map", "Bermuda",
                "mode", "Squad", "maxSlots", 48L, "status", "UPCOMING", "roomId", "R77", "roomPassword", "pw9",
                "delayReason", "Server restart"));
        Activity admin = Robolectric.buildActivity(RoleAdminActivity.class).setup().get();
        TestSupport.click(admin.findViewById(android.R.id.content), "Results & Coins");
        TestSupport.waitFor(() -> TestSupport.texts(admin.findViewById(android.R.id.content)).contains("Old Cup  •  UPCOMING"));
        // List entries are labelled with the title, two spaces, a bullet, two spaces and the
        // status, and the entry is tapped by that exact label.
        TestSupport.click(admin.findViewById(android.R.id.content), "Old Cup  •  UPCOMING");
        View root = Robolectric.buildActivity(MatchAdminCenterActivity.class, shadowOf(admin).getNextStartedActivity())
                .setup().get().findViewById(android.R.id.content);
        String shown = TestSupport.texts(root);
        assertTrue(shown, shown.contains("Old Cup\n"));
        assertTrue(shown, shown.contains("Tournament: Cup\nRound: 2\nMap: Bermuda\nMode: Squad\nTime: Not set\nSlots: 48\nStatus: UPCOMING"));
        assertTrue(shown, shown.contains("Room ID: R77\nPassword: pw9"));
        assertTrue(shown, shown.contains("Reason: Server restart"));
    }
}
