/*
 * Exercises the profile tab's support pages against a backend server started for each test. Each
 * test opens MainActivity on the profile tab, taps a row, and builds the activity whose start was
 * recorded. The chat tests wait for the server's "Thanks, we have your message." reply and then
 * inspect the tickets stored under "support". The list test seeds tickets and an admin reply. The
 * text-page test checks both stored and missing page text.
 */
package com.talnebex.tournament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.talnebex.tournament.data.FirebaseRepository;
import com.talnebex.tournament.util.FancyText;
import com.talnebex.tournament.util.NotificationRedirect;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SupportPagesTest {

    /**
     * Kept as a field so tearDown can stop the server that setUp started.
     */
    private BackendServer server;
    private String uid;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = BackendServer.start().configure();
        // The uid is kept to compare against the owner stored on tickets.
        uid = TestSupport.signIn("player@example.com", "secret123");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the profile tab, taps the row and builds the screen it starts. */
    private static Activity openRow(int row, Class<? extends Activity> screen) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                        .putExtra("open_tab", R.id.nav_profile)).setup().get();
        // The profile rows may appear only after setup, so the test waits until the row exists.
        TestSupport.waitFor(() -> main.findViewById(row) != null);
        main.findViewById(row).performClick();
        // Robolectric only records the started intent; the next screen is built from that intent
        // by hand.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static String shown(Activity activity) {
        return TestSupport.texts(activity.findViewById(android.R.id.content));
    }

    private static void send(Activity chat, String text) {
        ((EditText) TestSupport.find(chat.findViewById(android.R.id.content), EditText.class)).setText(text);
        TestSupport.click(chat.findViewById(android.R.id.content), "Send");
    }

    @Test
    public void chatIsAnsweredAndFiledAsOneTicket() {
        Activity chat = openRow(R.id.profile_support_agent, SupportChatActivity.class);
        // A whitespace-only message is sent first. The stored ticket later holds just three
        // messages, so this one is not sent.
        send(chat, "   ");
        send(chat, "My withdrawal is stuck");
        TestSupport.waitFor(() -> shown(chat).contains("My withdrawal is stuck\nThanks, we have your message."));
        send(chat, "It was 120 coins");
        // Splitting on the reply text gives one more piece than there are replies; 3 pieces means
        // two replies are shown.
        TestSupport.waitFor(() -> shown(chat).split("Thanks, we have").length == 3);
        assertTrue(shown(chat).contains("It was 120 coins\nThanks, we have your message."));

        Map<?, ?> all = (Map<?, ?>) TestSupport.read("support");
        // Both messages of one chat must land in a single ticket, whose subject is the first
        // message.
        assertEquals(1, all.size());
        Map<?, ?> ticket = (Map<?, ?>) all.values().iterator().next();
        assertEquals(uid, ticket.get("uid"));
        assertEquals("My withdrawal is stuck", ticket.get("subject"));
        List<?> messages = (List<?>) ticket.get("messages");
        assertEquals(3, messages.size());
        assertEquals("agent", ((Map<?, ?>) messages.get(1)).get("role"));
        assertEquals(Map.of("role", "user", "content", "It was 120 coins"), messages.get(2));

        // With the server stopped, the next send must fail and show the connection error toast.
        server.stop();
        send(chat, "Still waiting");
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(FancyText.plain(ShadowToast.getTextOfLatestToast()).startsWith("Could not connect to the server."));
    }

    /** Sends text and waits for the server's reply to it. */
    private static void say(Activity chat, String text) {
        // Counts the replies before sending. For example, with one reply shown the split gives 2
        // pieces, and the wait lasts until it gives 3.
        int replies = shown(chat).split("Thanks, we have").length;
        send(chat, text);
        TestSupport.waitFor(() -> shown(chat).split("Thanks, we have").length == replies + 1);
    }

    /** The number of tickets, then the player's messages in the oldest one. */
    private static List<Object> firstTicket() {
        // Tickets are sorted by createdAt, oldest first, so index 0 is the first chat's ticket.
        List<Map<?, ?>> all = ((Map<?, ?>) TestSupport.read("support")).values().stream().map(t -> (Map<?, ?>) t)
                .sorted(Comparator.comparingLong(t -> ((Number) t.get("createdAt")).longValue()))
                .collect(Collectors.toList());
        List<Object> out = ((List<?>) all.get(0).get("messages")).stream().map(m -> (Map<?, ?>) m)
                .filter(m -> m.get("role").equals("user")).map(m -> m.get("content")).collect(Collectors.toList());
        // The ticket count goes in front, so one list assertion checks both the count and the
        // messages, e.g. [2, "Hi", ...].
        out.add(0, all.size());
        return out;
    }

    @Test
    public void aChatContinuesOnlyTheTicketWhoseMessagesItRepeats() {
        Activity first = openRow(R.id.profile_support_agent, SupportChatActivity.class);
        say(first, "Hi");
        say(first, "My wallet shows 0 after adding 100 rupees");
        Activity again = openRow(R.id.profile_support_agent, SupportChatActivity.class);
        // The second chat repeats "Hi" but then diverges, so it must open its own ticket and leave
        // the first one unchanged.
        say(again, "Hi");
        say(again, "Also my team name is spelled wrong");
        assertEquals(Arrays.asList(2, "Hi", "My wallet shows 0 after adding 100 rupees"), firstTicket());

        // Clears all tickets before the second scenario.
        TestSupport.put("support", null);
        Activity a = openRow(R.id.profile_support_agent, SupportChatActivity.class);
        say(a, "Hi");
        say(a, "My wallet shows 0 after adding 100 rupees");
        // The support-chat notification extra makes MainActivity start SupportChatActivity itself.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(
                        NotificationRedirect.EXTRA_TYPE, NotificationRedirect.TYPE_SUPPORT_CHAT)).setup().get();
        TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SupportChatActivity.class.getName(), next.getComponent().getClassName());
        say(Robolectric.buildActivity(SupportChatActivity.class, next).setup().get(), "Where is my room id?");
        // After a chat opened from a notification has sent a message, the original chat must still
        // append to its own ticket.
        say(a, "It was 100 rupees");
        assertEquals(Arrays.asList(2, "Hi", "My wallet shows 0 after adding 100 rupees", "It was 100 rupees"),
                firstTicket());
    }

    @Test
    public void supportListsThePlayersConversationsWithTheAdminReply() {
        Activity support = openRow(R.id.profile_customer_support, CustomerSupportActivity.class);
        TestSupport.waitFor(() -> shown(support).contains("No support conversations yet."));
        // These tickets are seeded after the screen opens, so the list has to update while it is
        // shown. Ticket c belongs to another uid.
        TestSupport.put("support/a", Map.of("uid", uid, "subject", "Refund", "status", "OPEN"));
        TestSupport.put("support/b", Map.of("uid", uid, "subject", "Match room", "status", "OPEN"));
        TestSupport.put("support/c", Map.of("uid", "other", "subject", "Not mine", "status", "OPEN"));
        FirebaseRepository.replyToTicket("a", "Refund sent", "RESOLVED");

        TestSupport.waitFor(() -> shown(support).contains("Reply: Refund sent"));
        // The expected order lists ticket b before ticket a. An unanswered ticket shows "No reply
        // yet." in place of a reply.
        assertTrue(shown(support).contains("Match room\nStatus: OPEN\nNo reply yet.\n"
                + "Refund\nStatus: RESOLVED\nReply: Refund sent\n"));
        assertTrue(!shown(support).contains("Not mine"));
        TestSupport.click(support.findViewById(android.R.id.content), "Start live chat");
        assertEquals(SupportChatActivity.class.getName(),
                shadowOf(support).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void textPagesShowTheSavedTextOrSaySoWhenMissing() {
        TestSupport.put("appContent/faq/text", "How do I join? Tap Join on a match.");
        Activity faq = openRow(R.id.profile_faq, FaqActivity.class);
        TestSupport.waitFor(() -> shown(faq).contains("FAQ\nHow do I join? Tap Join on a match."));
        Activity terms = openRow(R.id.profile_terms, TermsActivity.class);
        // Terms has no stored text, so the page shows its empty message under the title.
        TestSupport.waitFor(() -> shown(terms).contains("Terms & conditions\nNothing has been added to this page yet."));
    }
}
