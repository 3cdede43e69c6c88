/*
 * Sends two broadcast notifications and checks that the inbox lists the newer one first. Tapping
 * the one with a category target must open CategoryMatchesActivity for that category.
 */
package com.talnebex.tournament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.talnebex.tournament.data.FirebaseRepository;
import com.talnebex.tournament.util.NotificationRedirect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest {

    @Test
    public void aBroadcastTapOpensItsTarget() {
        TestSupport.reset();
        TestSupport.signIn("player@example.com", "secret123");
        FirebaseRepository.sendBroadcastNotification("Older", "first", NotificationRedirect.none());
        // Waiting for the first write before sending the second keeps the two in a known order for
        // the newest-first check.
        TestSupport.waitFor(() -> TestSupport.read("notifications") != null);
        FirebaseRepository.sendBroadcastNotification("Squad night", "Join the squad cup",
                new NotificationRedirect.Target(NotificationRedirect.TYPE_CATEGORY, "sq", "Squad"));

        Activity inbox = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        View screen = inbox.findViewById(android.R.id.content);
        TestSupport.waitFor(() -> TestSupport.texts(screen).contains("Older"));
        String shown = TestSupport.texts(screen);
        // Squad night was sent second, so it must appear above Older.
        assertTrue(shown, shown.indexOf("Squad night") < shown.indexOf("Older"));

        TestSupport.click(screen, "Squad night");
        Intent next = shadowOf(inbox).getNextStartedActivity();
        assertEquals(CategoryMatchesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("sq", next.getStringExtra("categoryId"));
    }
}
