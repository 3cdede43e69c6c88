package com.talnebex.tournament.util;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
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
        FirebaseRepository.syncPublicProfile("u1", "  Ana   Maria ", "Sniper main", "");
        FirebaseRepository.syncPublicProfile("u2", "Banana", "", "");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerSearchView view = new PlayerSearchView(activity, "me");
        activity.setContentView(view);

        EditText input = (EditText) TestSupport.find(view, EditText.class);
        input.setText("ANA m");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        String shown = TestSupport.texts(view);
        assertTrue(shown, shown.contains("Ana   Maria"));
        assertTrue(shown, !shown.contains("Banana"));

        input.setText("zed");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(TestSupport.texts(view).contains("No player found for “zed”"));
    }
}
