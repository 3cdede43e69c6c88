/*
 * Walks one account through the login screen. Create account with no password is refused by a
 * toast, and sign-in with an unknown email is refused by the backend. Creating the account then
 * writes the user record and opens MainActivity. After sign-out, the same credentials sign in to
 * the same uid.
 */
package com.talnebex.tournament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.talnebex.tournament.util.FancyText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void createAccountRegistersItAndOpensTheLauncherThenItSignsIn() {
        TestSupport.reset();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View screen = login.findViewById(android.R.id.content);
        // The first EditText is the email field; the password field is reached as the next
        // focusable view downward.
        EditText email = (EditText) TestSupport.find(screen, EditText.class);
        email.setText("new@example.com");
        TestSupport.click(screen, "Create account");
        // No wait is needed here: the missing-password toast is already there when the click
        // returns.
        assertEquals("Enter your email and password.", FancyText.plain(ShadowToast.getTextOfLatestToast()));
        ((EditText) email.focusSearch(View.FOCUS_DOWN)).setText("secret123");
        TestSupport.click(screen, "Sign in");
        // The sign-in failure comes later, so the test waits for the second toast before reading
        // it.
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("There is no account with this email.", FancyText.plain(ShadowToast.getTextOfLatestToast()));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // The email and password filled in above are reused to create the account.
        TestSupport.click(screen, "Create account");
        TestSupport.waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        String uid = FirebaseAuth.getInstance().getUid();
        assertEquals("new@example.com", TestSupport.read("users/" + uid + "/email"));
        assertNotNull(TestSupport.read("users/" + uid + "/createdAt"));

        FirebaseAuth.getInstance().signOut();
        Activity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View second = again.findViewById(android.R.id.content);
        email = (EditText) TestSupport.find(second, EditText.class);
        email.setText("new@example.com");
        ((EditText) email.focusSearch(View.FOCUS_DOWN)).setText("secret123");
        TestSupport.click(second, "Sign in");
        TestSupport.waitFor(again::isFinishing);
        assertEquals(uid, FirebaseAuth.getInstance().getUid());
    }
}
