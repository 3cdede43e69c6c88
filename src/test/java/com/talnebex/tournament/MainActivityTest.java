/*
 * Covers how MainActivity routes a user at startup and through its tabs; each test starts from a
 * reset backend and a signed-in player. The cases are: the redirect to login for a signed-out
 * user, with a notification target carried through sign-in; the update dialog tied to versionCode;
 * the home categories and one category's filtered matches; the leaderboard and profile tabs chosen
 * by the open_tab extra; and the maintenance and ban screens that take the place of the main
 * screen.
 */
package com.talnebex.tournament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.talnebex.tournament.util.NotificationRedirect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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

    /**
     * Builds MainActivity and waits until either the bottom navigation exists or the activity is
     * finishing, because a redirect to another screen, such as the ban notice, finishes it instead
     * of showing the main screen.
     */
    private static MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> activity.findViewById(R.id.bottom_nav) != null || activity.isFinishing());
        return activity;
    }

    private static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    /**
     * Joins the texts of the whole content view; the tests check substrings of this string and
     * their order in it.
     */
    private static String shown(Activity activity) {
        return TestSupport.texts(activity.findViewById(android.R.id.content));
    }

    @Test
    public void signedOutUserGoesToLoginAndTheRedirectSurvivesSignIn() {
        // Signing out after setUp's sign-in makes MainActivity start LoginActivity during setup,
        // so launch is not used and the started intent is read at once.
        FirebaseAuth.getInstance().signOut();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                intent().putExtra(NotificationRedirect.EXTRA_TYPE, NotificationRedirect.TYPE_NOTIFICATIONS)).setup().get();
        Intent toLogin = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // The login intent that MainActivity started is reused as it is, so any redirect extras it
        // carries reach LoginActivity.
        Activity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        View screen = login.findViewById(android.R.id.content);
        EditText email = (EditText) TestSupport.find(screen, EditText.class);
        email.setText("player@example.com");
        ((EditText) email.focusSearch(View.FOCUS_DOWN)).setText("secret123");
        TestSupport.click(screen, "Sign in");
        TestSupport.waitFor(login::isFinishing);
        // The intent LoginActivity starts after sign-in goes back into MainActivity, which must
        // then open NotificationsActivity for the notifications redirect type.
        MainActivity main = launch(shadowOf(login).getNextStartedActivity());
        assertEquals(NotificationsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updateNoticeShowsOnlyForANewerBuildWithTheInstalledVersion() {
        Map<String, Object> update = new HashMap<>();
        update.put("enabled", true);
        // The test expects versionCode 1 to match the installed build, so no dialog appears; the
        // dialog below shows that installed version as 1.0.
        update.put("versionCode", 1L);
        TestSupport.put("appConfig/status/update", update);
        launch(intent());
        assertNull(ShadowDialog.getLatestDialog());

        // Raising only versionCode to 2 while the screen is open must bring up the dialog, so the
        // screen has to react to later changes in the stored config.
        TestSupport.put("appConfig/status/update/versionCode", 2L);
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        String shown = TestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains("YOUR VERSION\n1.0"));
    }

    @Test
    public void signedInUserSeesHomeAndACategoryTapOpensItsMatches() {
        Map<String, Object> mode = new HashMap<>();
        mode.put("title", "Squad");
        TestSupport.put("gameModes/sq", mode);
        Map<String, Object> byTitle = new HashMap<>();
        byTitle.put("title", "Evening Cup");
        // The stored categoryId is the mode's title, Squad, not the key sq that the tap passes on.
        // Evening Cup is still expected to show, so the matches screen must match on the title as
        // well.
        byTitle.put("categoryId", "Squad");
        TestSupport.put("tournaments/t1", byTitle);
        Map<String, Object> other = new HashMap<>();
        other.put("title", "Solo Rush");
        other.put("categoryId", "Solo");
        TestSupport.put("tournaments/t2", other);
        Map<String, Object> later = new HashMap<>(byTitle);
        later.put("title", "Night Cup");
        // t3 has the same Squad category but a showAt one hour ahead, so it must stay hidden; t2
        // is in Solo and must not appear either.
        later.put("showAt", System.currentTimeMillis() + 3_600_000L);
        TestSupport.put("tournaments/t3", later);

        MainActivity main = launch(intent());
        assertTrue(shown(main).contains("Categories\nSquad"));
        TestSupport.click(main.findViewById(android.R.id.content), "Squad");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals("sq", next.getStringExtra("categoryId"));

        Activity matches = Robolectric.buildActivity(CategoryMatchesActivity.class, next).setup().get();
        TestSupport.waitFor(() -> shown(matches).contains("Evening Cup"));
        assertTrue(!shown(matches).contains("Solo Rush"));
        assertTrue(!shown(matches).contains("Night Cup"));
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

        // open_tab takes the id of a bottom navigation menu item.
        MainActivity main = launch(intent().putExtra("open_tab", R.id.nav_leaderboard));
        assertEquals(R.id.nav_leaderboard,
                ((BottomNavigationView) main.findViewById(R.id.bottom_nav)).getSelectedItemId());
        TestSupport.waitFor(() -> shown(main).contains("High"));
        String shown = shown(main);
        // High, with a score of 900, must come before Low, with 10, and the home Categories header
        // must not appear on this tab.
        assertTrue(shown, shown.indexOf("High") < shown.indexOf("Low"));
        assertTrue(shown, !shown.contains("Categories"));

        Map<String, Object> profile = new HashMap<>();
        profile.put("name", "High");
        profile.put("bio", "Sniper since 2019");
        // The profile is stored under b, the same key as the leaderboard entry, after the list is
        // shown; tapping High must lead to this profile.
        TestSupport.put("publicProfiles/b", profile);
        TestSupport.click(main.findViewById(android.R.id.content), "High");
        Activity player = Robolectric.buildActivity(PlayerProfileActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        TestSupport.waitFor(() -> shown(player).contains("Sniper since 2019"));
    }

    @Test
    public void profileTabShowsTheUsersData() {
        Map<String, Object> user = new HashMap<>();
        user.put("name", "Ace Player");
        user.put("email", "player@example.com");
        Map<String, Object> wallet = new HashMap<>();
        wallet.put("balance", 250L);
        user.put("wallet", wallet);
        // The whole user record is written at once, with the balance nested under wallet; the
        // profile tab must show it as ₹250.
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
        // The maintenance notice must not offer a Continue action, so the user cannot pass it.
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
        // Besides opening BannedActivity with the stored banReason as EXTRA_REASON, the ban check
        // must sign the user out and finish MainActivity.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(main.isFinishing());
    }
}
