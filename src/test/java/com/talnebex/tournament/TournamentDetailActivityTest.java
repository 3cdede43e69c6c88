/*
 * Tests that the join form on the tournament detail screen writes the signed-in player into the
 * chosen slot on the backend, shows the player's name and refuses a second join. The server is
 * stopped in a finally block, so a failed assertion still releases it.
 */
package com.talnebex.tournament;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.talnebex.tournament.model.Tournament;
import com.talnebex.tournament.util.FancyText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class TournamentDetailActivityTest {

    @Test
    public void joinFormReachesTheBackendAndShowsTheJoinedPlayer() throws Exception {
        TestSupport.reset();
        BackendServer server = BackendServer.start().configure();
        try {
            String uid = TestSupport.signIn("player@example.com", "secret123");
            Map<String, Object> data = new HashMap<>();
            data.put("title", "Evening Cup");
            TestSupport.put("tournaments/cup", data);
            // The screen gets its Tournament from the "tournament" extra, built from the same map
            // stored at tournaments/cup.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), TournamentDetailActivity.class)
                    .putExtra("tournament", Tournament.fromMap("cup", data));
            Activity detail = Robolectric.buildActivity(TournamentDetailActivity.class, intent).setup().get();
            View screen = detail.findViewById(android.R.id.content);

            EditText slot = (EditText) TestSupport.find(screen, EditText.class);
            slot.setText("5");
            // The slot, game UID and game name fields are reached in focus order, starting from
            // the first EditText on the screen.
            EditText gameUid = (EditText) slot.focusSearch(View.FOCUS_DOWN);
            gameUid.setText("51234");
            ((EditText) gameUid.focusSearch(View.FOCUS_DOWN)).setText("Ace");
            TestSupport.click(screen, "Join");
            TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

            // The seeded data has no entry fee, so the confirmation shows a fee of ₹0.
            assertEquals("Joined! Slot 5, entry fee ₹0.", FancyText.plain(ShadowToast.getTextOfLatestToast()));
            // The participant is stored under the slot number typed in, with the signed-in uid.
            assertEquals(uid, TestSupport.read("tournaments/cup/participants/5/uid"));
            TestSupport.waitFor(() -> TestSupport.texts(screen).contains("Ace"));

            // Joining again is refused. Only the start of that message is checked.
            TestSupport.click(screen, "Join");
            TestSupport.waitFor(() -> FancyText.plain(ShadowToast.getTextOfLatestToast()).startsWith("You have"));
        } finally {
            server.stop();
        }
    }
}
