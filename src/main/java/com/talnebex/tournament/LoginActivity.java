/*
 * Email and password sign-in, or a new account made with the same two fields. A first entry
 * registers the account under users/{uid}; then the launcher takes over, with any notification
 * redirect the launch carried.
 */
package com.talnebex.tournament;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ServerValue;
import com.talnebex.tournament.data.FirebaseRepository;
import com.talnebex.tournament.util.FancyText;
import com.talnebex.tournament.util.NotificationRedirect;
import com.talnebex.tournament.util.Page;
import com.talnebex.tournament.util.StatusUi;

import java.util.HashMap;
import java.util.Map;

/**
 * enter validates the fields and calls Firebase Auth. On success, register writes the first-entry
 * record and hands over to MainActivity. On failure, the buttons come back with a toast.
 */
public class LoginActivity extends BaseActivity {

    private EditText email;
    private EditText password;
    /**
     * Both buttons are fields so that enter can disable them while a request runs.
     */
    private TextView signIn;
    private TextView create;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout column = Page.open(this, "Login", true);
        column.addView(StatusUi.text(this, "Use your email and password to join matches and manage your wallet.",
                13, StatusUi.MUTED, false));
        email = Page.field(this, "Email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        password = Page.field(this, "Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        column.addView(email);
        column.addView(password);
        signIn = StatusUi.button(this, "Sign in", StatusUi.BLUE, 0xFFFFFFFF, 0);
        ((LinearLayout.LayoutParams) signIn.getLayoutParams()).topMargin = StatusUi.dp(this, 14);
        signIn.setOnClickListener(v -> enter(false));
        column.addView(signIn);
        create = StatusUi.button(this, "Create account", 0xFFFFFFFF, StatusUi.INK, StatusUi.LINE);
        ((LinearLayout.LayoutParams) create.getLayoutParams()).topMargin = StatusUi.dp(this, 8);
        create.setOnClickListener(v -> enter(true));
        column.addView(create);
    }

    /** Signs in, or with creating makes the account (which signs it in). */
    private void enter(boolean creating) {
        // The email is trimmed but the password is not, so spaces stay part of the password.
        String mail = email.getText().toString().trim();
        String pass = password.getText().toString();
        if (mail.isEmpty() || pass.isEmpty()) {
            FancyText.toast(this, "Enter your email and password.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Both buttons are disabled so a second tap cannot start a parallel request. They are
        // re-enabled only on failure, because success finishes this screen.
        signIn.setEnabled(false);
        create.setEnabled(false);
        FirebaseAuth auth = FirebaseAuth.getInstance();
        (creating ? auth.createUserWithEmailAndPassword(mail, pass) : auth.signInWithEmailAndPassword(mail, pass))
                .addOnSuccessListener(result -> register(result.getUser()))
                .addOnFailureListener(e -> {
                    signIn.setEnabled(true);
                    create.setEnabled(true);
                    // The exception's own message wins; the fallback text depends on whether the
                    // tap was create or sign in.
                    FancyText.toast(this, e.getMessage() != null ? e.getMessage()
                                    : creating ? "Could not create the account." : "Could not sign in.",
                            Toast.LENGTH_LONG).show();
                });
    }

    /** Records the email and the first sign-in time once, then opens the launcher. */
    private void register(FirebaseUser user) {
        // createdAt is read first, so the record is written only when the read succeeds and finds
        // no createdAt. A failed read skips the write but still continues to the launcher.
        FirebaseRepository.users().child(user.getUid()).child("createdAt").get().addOnCompleteListener(t -> {
            if (t.isSuccessful() && t.getResult() != null && !t.getResult().exists()) {
                Map<String, Object> account = new HashMap<>();
                account.put("email", user.getEmail());
                account.put("createdAt", ServerValue.TIMESTAMP);
                // updateChildren merges, so other fields already under users/{uid} are left alone;
                // the write is not awaited before moving on.
                FirebaseRepository.users().child(user.getUid()).updateChildren(account);
            }
            Intent main = new Intent(this, MainActivity.class);
            // Any notification redirect extras on the launch intent are forwarded, so MainActivity
            // can open the redirect after sign-in.
            NotificationRedirect.copyExtras(getIntent(), main);
            startActivity(main);
            // finish drops this screen, so Back from the launcher does not return to the login
            // form.
            finish();
        });
    }
}
