package com.talnebex.tournament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.talnebex.tournament.data.FirebaseRepository;
import com.talnebex.tournament.util.FancyText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SupportPagesTest {

    private BackendServer server;
    private String uid;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = BackendServer.start().configure();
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
        TestSupport.waitFor(() -> main.findViewById(row) != null);
        main.findViewById(row).performClick();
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
        send(chat, "   ");
        send(chat, "My withdrawal is stuck");
        TestSupport.waitFor(() -> shown(chat).contains("My withdrawal is stuck\nThanks, we have your message."));
        send(chat, "It was 120 coins");
        TestSupport.waitFor(() -> shown(chat).split("Thanks, we have").length == 3);
        assertTrue(shown(chat).contains("It was 120 coins\nThanks, we have your message."));

        Map<?, ?> all = (Map<?, ?>) TestSupport.read("support");
        assertEquals(1, all.size());
        Map<?, ?> ticket = (Map<?, ?>) all.values().iterator().next();
        assertEquals(uid, ticket.get("uid"));
        assertEquals("My withdrawal is stuck", ticket.get("subject"));
        List<?> messages = (List<?>) ticket.get("messages");
        assertEquals(3, messages.size());
        assertEquals("agent", ((Map<?, ?>) messages.get(1)).get("role"));
        assertEquals(Map.of("role", "user", "content", "It was 120 coins"), messages.get(2));

        server.stop();
        send(chat, "Still waiting");
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(FancyText.plain(ShadowToast.getTextOfLatestToast()).startsWith("Could not connect to the server."));
    }

    @Test
    public void supportListsThePlayersConversationsWithTheAdminReply() {
        Activity support = openRow(R.id.profile_customer_support, CustomerSupportActivity.class);
        TestSupport.waitFor(() -> shown(support).contains("No support conversations yet."));
        TestSupport.put("support/a", Map.of("uid", uid, "subject", "Refund", "status", "OPEN"));
        TestSupport.put("support/b", Map.of("uid", uid, "subject", "Match room", "status", "OPEN"));
        TestSupport.put("support/c", Map.of("uid", "other", "subject", "Not mine", "status", "OPEN"));
        FirebaseRepository.replyToTicket("a", "Refund sent", "RESOLVED");

        TestSupport.waitFor(() -> shown(support).contains("Reply: Refund sent"));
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
        TestSupport.waitFor(() -> shown(terms).contains("Terms & conditions\nNothing has been added to this page yet."));
    }
}
