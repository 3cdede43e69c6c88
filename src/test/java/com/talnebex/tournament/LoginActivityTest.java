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
    public void signInRegistersTheAccountAndOpensTheLauncher() {
        TestSupport.reset();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View screen = login.findViewById(android.R.id.content);
        EditText email = (EditText) TestSupport.find(screen, EditText.class);
        email.setText("new@example.com");
        TestSupport.click(screen, "Sign in");
        assertEquals("Enter your email and password.", FancyText.plain(ShadowToast.getTextOfLatestToast()));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        ((EditText) email.focusSearch(View.FOCUS_DOWN)).setText("secret123");
        TestSupport.click(screen, "Sign in");
        TestSupport.waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        String uid = FirebaseAuth.getInstance().getUid();
        assertEquals("new@example.com", TestSupport.read("users/" + uid + "/email"));
        assertNotNull(TestSupport.read("users/" + uid + "/createdAt"));
    }
}
