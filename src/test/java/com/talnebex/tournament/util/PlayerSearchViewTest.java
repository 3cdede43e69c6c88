/*
 * Checks that PlayerSearchView, after a typing delay, finds profiles that
 * FirebaseRepository.syncPublicProfile wrote, ignoring letter case and extra spaces. It also
 * checks that no match gives a not-found message. A reply that arrives after the field is cleared
 * must be dropped and the result list hidden.
 */
package com.talnebex.tournament.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.talnebex.tournament.TestSupport;
import com.talnebex.tournament.data.FirebaseRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerSearchViewTest {

    @Test
    public void findsAProfileThatSyncPublicProfileWrote() {
        TestSupport.reset();
        // The name is stored with outer spaces trimmed but inner spaces kept, as the later check
        // for "Ana   Maria" shows.
        FirebaseRepository.syncPublicProfile("u1", "  Ana   Maria ", "Sniper main", "");
        FirebaseRepository.syncPublicProfile("u2", "Banana", "", "");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerSearchView view = new PlayerSearchView(activity, "me");
        activity.setContentView(view);

        EditText input = (EditText) TestSupport.find(view, EditText.class);
        input.setText("ANA m");
        // Advancing the main looper by 500 ms lets the typing delay pass and the query reply
        // arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        String shown = TestSupport.texts(view);
        assertTrue(shown, shown.contains("Ana   Maria"));
        assertTrue(shown, !shown.contains("Banana"));

        input.setText("zed");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A query with no match shows a message quoting the query in curly quotes.
        assertTrue(TestSupport.texts(view).contains("No player found for “zed”"));
    }

    @Test
    public void clearingTheFieldDropsAReplyStillInFlight() {
        TestSupport.reset();
        FirebaseRepository.syncPublicProfile("u1", "Ana", "", "");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerSearchView view = new PlayerSearchView(activity, "me");
        activity.setContentView(view);
        EditText input = (EditText) TestSupport.find(view, EditText.class);
        // Runs work already queued so the timings below start from an idle looper.
        shadowOf(Looper.getMainLooper()).idle();

        input.setText("ana");
        // Stops just short of the search delay; runOneTask then runs the debounced search, so the
        // query is in flight and the searching text shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(349));
        shadowOf(Looper.getMainLooper()).runOneTask(); // the debounced search starts the query
        assertTrue(TestSupport.texts(view).contains("Searching…"));
        // Clearing the field while the reply is still pending must stop that reply from being
        // shown.
        input.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the reply arrives
        // The reply for "ana" arrives after the clear and must not show the matching profile.
        assertFalse(TestSupport.texts(view), TestSupport.texts(view).contains("Ana"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The view's second child is the result list, which is hidden once the field is empty.
        View results = view.getChildAt(1);
        assertEquals(View.GONE, results.getVisibility());
    }
}
