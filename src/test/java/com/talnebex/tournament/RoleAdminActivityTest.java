/*
 * Drives RoleAdminActivity under Robolectric against an in-memory database that each test seeds
 * through TestSupport.put, then checks the rendered text tree or the values written back. setUp
 * gives every test an empty database with an admin signed in. Each test builds the activity, taps
 * labelled views with TestSupport.click, and polls with TestSupport.waitFor, because database
 * results reach the main looper asynchronously. The adminRole intent extra decides which dashboard
 * buttons appear. The other tests follow the Categories, Match Operations and Results & Coins
 * sections through their dialogs to the values those dialogs store.
 */
package com.talnebex.tournament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.talnebex.tournament.util.FancyText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RoleAdminActivityTest {

    @Before
    public void setUp() {
        // reset clears the auth state as well as the database, so it has to run before signIn or
        // the admin would be signed out again.
        TestSupport.reset();
        TestSupport.signIn("admin@example.com", "secret123");
    }

    /**
     * Dialog windows sit outside this content view, so anything shown in a dialog has to be
     * searched through dialog() instead.
     */
    private static View screen(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /**
     * Only the most recently shown dialog is reachable, so each dialog has to be handled before
     * another one opens.
     */
    private static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        // Arguments alternate key, value; keys must be Strings. With an odd count, the last
        // pairs[i + 1] throws ArrayIndexOutOfBoundsException. A repeated key keeps its later
        // value.
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    @Test
    public void dashboardCountsUsersMatchesAndWithdrawals() {
        // Three user records are seeded but the dashboard is expected to count two. u3 differs
        // from the others by having only a wallet balance and no email or phone.
        TestSupport.put("users/u1/email", "a@example.com");
        TestSupport.put("users/u2/phone", "9000000000");
        TestSupport.put("users/u3/wallet/balance", 5L);
        TestSupport.put("tournaments/t1/title", "Cup");
        // w1 says "PENDING", w2 says "pending" and w3 says "APPROVED". The expected count of 2
        // means the case of the status does not matter and approved requests are not counted.
        Map<String, Object> withdrawal = new HashMap<>();
        withdrawal.put("uid", "u1");
        withdrawal.put("status", "PENDING");
        TestSupport.put("withdrawals/w1", withdrawal);
        TestSupport.put("withdrawals/w2", map("uid", "u2", "status", "pending"));
        TestSupport.put("withdrawals/w3", map("uid", "u3", "status", "APPROVED"));

        Activity activity = Robolectric.buildActivity(RoleAdminActivity.class).setup().get();
        // The withdrawals caption appearing is used as the sign that the counts have loaded.
        TestSupport.waitFor(() -> TestSupport.texts(screen(activity)).contains("Requests awaiting admin review"));

        String shown = TestSupport.texts(screen(activity));
        // texts puts each visible TextView on its own line, so this checks that the title, the
        // number and the caption are consecutive views.
        assertTrue(shown, shown.contains("Users\n2\nRegistered accounts"));
        assertTrue(shown, shown.contains("Matches\n1\nConfigured tournaments"));
        assertTrue(shown, shown.contains("Withdrawals\n2\n"));
    }

    private static Activity start(String role) {
        return Robolectric.buildActivity(RoleAdminActivity.class, new Intent().putExtra("adminRole", role)).setup().get();
    }

    /** The dashboard's buttons, in order. */
    private static List<String> buttons(View view) {
        // Walks the tree depth-first, so the list follows layout order. Unlike TestSupport.texts,
        // it does not skip hidden views.
        List<String> out = new ArrayList<>();
        if (view instanceof Button) out.add(FancyText.plain(((Button) view).getText()));
        else if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(buttons(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    @Test
    public void dashboardSectionsFollowTheRoleAndOpenBothAdminScreens() {
        // These seven sections are expected for every role, including the SUPPORT_AGENT role
        // passed here as a plain string.
        List<String> everyRole = List.of("Match Operations", "Categories", "Banners", "Results & Coins",
                "Support chat", "Broadcast", "Search matches");
        assertEquals(everyRole, buttons(screen(start("SUPPORT_AGENT"))));
        List<String> payments = new ArrayList<>(everyRole);
        payments.add("Withdrawals");
        // A withdrawal manager gets exactly one extra button, placed after the shared seven.
        assertEquals(payments, buttons(screen(start(AdminRoles.WITHDRAWAL_MANAGER))));
        List<String> master = new ArrayList<>(everyRole);
        master.addAll(List.of("Master analytics", "Withdrawals", "App control"));
        Activity activity = start(AdminRoles.MASTER);
        assertEquals(master, buttons(screen(activity)));
        // App control and Search matches start their own activities instead of swapping a section
        // in place. getNextStartedActivity consumes the recorded intent, so the second check sees
        // only the Search matches intent.
        TestSupport.click(screen(activity), "App control");
        assertEquals(AdminAppControlActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        TestSupport.click(screen(activity), "Search matches");
        assertEquals(MatchSearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dashboardButtonsOpenEachSectionAndBackReturns() {
        View root = screen(start(AdminRoles.MASTER));
        // App control and Search matches are left out of this loop because they leave the activity
        // instead of showing a section.
        for (String section : new String[]{"Match Operations", "Categories", "Banners", "Results & Coins",
                "Support chat", "Master analytics", "Withdrawals"}) {
            TestSupport.click(root, section);
            // An open section shows a back button followed by the section's own title.
            assertTrue(section, TestSupport.texts(root).contains("Back to role home\n" + section + "\n"));
            TestSupport.click(root, "Back to role home");
            assertTrue(section, TestSupport.texts(root).contains("Dashboard\n"));
            assertFalse(section, TestSupport.texts(root).contains("Back to role home"));
        }
        // Broadcast opens a dialog rather than a section.
        TestSupport.click(root, "Broadcast");
        assertTrue(TestSupport.texts(dialog()).contains("Broadcast to all users"));
    }

    @Test
    public void resultsTablePublishesThenApprovesAtTheMatchRate() {
        // With coinsPerKill 5 and 3 kills for u1, the table should total 5 × 3 = 15 coins.
        TestSupport.put("matches/m1", map("title", "Cup", "status", "UPCOMING", "maxSlots", 48, "coinsPerKill", 5));
        TestSupport.put("joinedUsers/m1/u1", map("gameName", "Ace", "gameUid", "G1", "slotNumber", 7, "kills", 3));
        View root = screen(Robolectric.buildActivity(RoleAdminActivity.class).setup().get());
        openResultsTable(root);
        TestSupport.waitFor(() -> TestSupport.texts(root).contains("TOTAL COINS: 15"));
        TestSupport.click(root, "Publish result (Complete match)");
        // Publishing needs a confirmation in the dialog before the coin request is created as
        // PENDING.
        TestSupport.click(dialog(), "PUBLISH RESULT");
        TestSupport.waitFor(() -> TestSupport.texts(root).contains("Coin request: 15  •  PENDING"));
        TestSupport.click(root, "Approve & give coins");
        TestSupport.waitFor(() -> TestSupport.texts(root).contains("Coin request: 15  •  APPROVED"));
        // The history entry key joins the match id and the uid (m1_u1). Numbers come back from the
        // database as Long.
        assertEquals(15L, TestSupport.read("coinHistory/u1/m1_u1/amount"));
        assertEquals("APPROVED", TestSupport.read("coinHistory/u1/m1_u1/status"));
        // u1 had no wallet balance, so after approval the balance equals the 15 awarded coins.
        assertEquals(15L, TestSupport.read("users/u1/wallet/balance"));
    }

    @Test
    public void editingAMatchTitleKeepsItsStoredTime() {
        Calendar day = Calendar.getInstance();
        // The date is set three days ahead so the match is still upcoming, and formatted as the
        // stored "dd MMM yyyy" string.
        day.add(Calendar.DAY_OF_YEAR, 3);
        String date = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(day.getTime());
        TestSupport.put("tournaments/m1", map("title", "Cup", "mode", "BR", "date", date, "time", "08:00 PM"));
        TestSupport.put("matches/m1", map("title", "Cup", "status", "UPCOMING", "maxSlots", 48, "coinsPerKill", 1));
        View root = screen(Robolectric.buildActivity(RoleAdminActivity.class).setup().get());
        TestSupport.click(root, "Match Operations");
        TestSupport.waitFor(() -> TestSupport.texts(root).contains("Room release"));
        TestSupport.click(root, "Edit");
        // The edit dialog's time spinner must start on the stored "08:00 PM", so saving without
        // touching it keeps that time.
        assertEquals("08:00 PM", ((Spinner) TestSupport.find(dialog(), Spinner.class)).getSelectedItem());
        ((EditText) TestSupport.find(dialog(), EditText.class)).setText("Cup Final");
        TestSupport.click(dialog(), "SAVE MATCH");
        TestSupport.waitFor(() -> "Cup Final".equals(TestSupport.read("tournaments/m1/title")));
        assertEquals("08:00 PM", TestSupport.read("tournaments/m1/time"));
    }

    @Test
    public void anEmptyCorrectionReasonKeepsTheFormOpenUntilACorrectionIsSent() {
        TestSupport.put("matches/m1", map("title", "Cup", "coinsPerKill", 5));
        TestSupport.put("joinedUsers/m1/u1", map("gameName", "Ace", "slotNumber", 7, "kills", 3));
        View root = screen(Robolectric.buildActivity(RoleAdminActivity.class).setup().get());
        openResultsTable(root);
        TestSupport.waitFor(() -> TestSupport.texts(root).contains("Edit Result"));
        TestSupport.click(root, "Edit Result");
        // The first CONTINUE is pressed with the reason field empty; the dialog has to stay open.
        TestSupport.click(dialog(), "CONTINUE");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ((EditText) TestSupport.find(dialog(), EditText.class)).setText("Wrong kills");
        TestSupport.click(dialog(), "CONTINUE");
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Sending a correction files a new coin request for u1 with status PENDING.
        assertEquals("PENDING", TestSupport.read("joinedUsers/m1/u1/coinRequest/status"));
    }

    @Test
    public void deletingACategoryAndSavingKillsRedrawTheirLists() {
        TestSupport.put("gameModes/c1", map("name", "Clash Squad"));
        TestSupport.put("matches/m1", map("title", "Cup", "coinsPerKill", 5));
        TestSupport.put("joinedUsers/m1/u1", map("gameName", "Ace", "slotNumber", 7, "kills", 3));
        View root = screen(Robolectric.buildActivity(RoleAdminActivity.class).setup().get());
        TestSupport.click(root, "Categories");
        TestSupport.waitFor(() -> TestSupport.texts(root).contains("Clash Squad"));
        TestSupport.click(root, "Delete");
        // Deleting asks for confirmation first; the list must then redraw into its empty message.
        TestSupport.click(dialog(), "DELETE");
        TestSupport.waitFor(() -> TestSupport.texts(root).contains("No categories yet."));
        assertFalse(TestSupport.texts(root).contains("Clash Squad"));

        TestSupport.click(root, "Back to role home");
        openResultsTable(root);
        TestSupport.waitFor(() -> TestSupport.texts(root).contains("Kills: 3"));
        TestSupport.click(root, "Set kills");
        ((EditText) TestSupport.find(dialog(), EditText.class)).setText("6");
        // Saving kills must redraw the row with the new count without reopening the table.
        TestSupport.click(dialog(), "SAVE");
        TestSupport.waitFor(() -> TestSupport.texts(root).contains("Kills: 6"));
    }

    /** Dashboard → Results & Coins → the first match's results table. */
    private static void openResultsTable(View root) {
        TestSupport.click(root, "Results & Coins");
        TestSupport.waitFor(() -> TestSupport.texts(root).contains("Results table"));
        // click takes the first exact match in layout order, so this opens the first match's
        // table.
        TestSupport.click(root, "Results table");
    }
}
