package com.talnebex.tournament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private String uid;

    @Before
    public void setUp() {
        TestSupport.reset();
        uid = TestSupport.signIn("player@example.com", "secret123");
    }

    private static MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> activity.findViewById(R.id.bottom_nav) != null || activity.isFinishing());
        return activity;
    }

    private static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    private static String shown(Activity activity) {
        return TestSupport.texts(activity.findViewById(android.R.id.content));
    }

    @Test
    public void signedOutUserGoesToLogin() {
        FirebaseAuth.getInstance().signOut();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent()).setup().get();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signedInUserSeesHomeAndACategoryTapOpensItsMatches() {
        Map<String, Object> mode = new HashMap<>();
        mode.put("title", "Squad");
        TestSupport.put("gameModes/sq", mode);
        Map<String, Object> byTitle = new HashMap<>();
        byTitle.put("title", "Evening Cup");
        byTitle.put("categoryId", "Squad");
        TestSupport.put("tournaments/t1", byTitle);
        Map<String, Object> other = new HashMap<>();
        other.put("title", "Solo Rush");
        other.put("categoryId", "Solo");
        TestSupport.put("tournaments/t2", other);

        MainActivity main = launch(intent());
        assertTrue(shown(main).contains("Categories\nSquad"));
        TestSupport.click(main.findViewById(android.R.id.content), "Squad");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals("sq", next.getStringExtra("categoryId"));

        Activity matches = Robolectric.buildActivity(CategoryMatchesActivity.class, next).setup().get();
        TestSupport.waitFor(() -> shown(matches).contains("Evening Cup"));
        assertTrue(!shown(matches).contains("Solo Rush"));
    }

    @Test
    public void openTabPicksTheLeaderboardSortedByScore() {
        Map<String, Object> low = new HashMap<>();
        low.put("name", "Low");
        low.put("score", 10L);
        Map<String, Object> high = new HashMap<>();
        high.put("name", "High");
        high.put("score", 900L);
        TestSupport.put("leaderboard/allTime/a", low);
        TestSupport.put("leaderboard/allTime/b", high);

        MainActivity main = launch(intent().putExtra("open_tab", R.id.nav_leaderboard));
        assertEquals(R.id.nav_leaderboard,
                ((BottomNavigationView) main.findViewById(R.id.bottom_nav)).getSelectedItemId());
        TestSupport.waitFor(() -> shown(main).contains("High"));
        String shown = shown(main);
        assertTrue(shown, shown.indexOf("High") < shown.indexOf("Low"));
        assertTrue(shown, !shown.contains("Categories"));
    }

    @Test
    public void profileTabShowsTheUsersData() {
        Map<String, Object> user = new HashMap<>();
        user.put("name", "Ace Player");
        user.put("email", "player@example.com");
        Map<String, Object> wallet = new HashMap<>();
        wallet.put("balance", 250L);
        user.put("wallet", wallet);
        TestSupport.put("users/" + uid, user);

        MainActivity main = launch(intent().putExtra("open_tab", R.id.nav_profile));
        TestSupport.waitFor(() -> shown(main).contains("Ace Player"));
        assertTrue(shown(main), shown(main).contains("₹250"));
    }

    @Test
    public void maintenanceOpensTheMaintenanceScreen() {
        Map<String, Object> maintenance = new HashMap<>();
        maintenance.put("enabled", true);
        maintenance.put("title", "Upgrading servers");
        TestSupport.put("appConfig/status/maintenance", maintenance);

        MainActivity main = launch(intent());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MaintenanceActivity.class.getName(), next.getComponent().getClassName());
        Activity notice = Robolectric.buildActivity(MaintenanceActivity.class, next).setup().get();
        assertTrue(shown(notice).contains("Upgrading servers"));
        assertTrue(!shown(notice).contains("Continue"));
    }

    @Test
    public void banOpensTheBanNoticeAndSignsOut() {
        TestSupport.put("users/" + uid + "/status", "banned");
        TestSupport.put("users/" + uid + "/banReason", "Cheating");

        MainActivity main = launch(intent());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(BannedActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Cheating", next.getStringExtra(BannedActivity.EXTRA_REASON));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(main.isFinishing());
    }
}
