/*
 * Stand-in for Firebase Authentication's FirebaseAuth: email and password sign-in kept in memory
 * for the process, with no server.
 *
 * Both calls fail for a blank email or password or an email without '@'. createUserWithEmailAndPassword
 * also refuses an email that already has an account and a password under 6 characters, and
 * otherwise makes the account and signs it in; signInWithEmailAndPassword refuses an email with no
 * account and a password other than the account's. Accounts last for the process. The uid is
 * derived from the email (lower-cased, trimmed): the first 28 hex digits of its SHA-256. ID tokens
 * are random strings the stand-in remembers; uidForToken resolves them for the backend stand-in.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Object LOCK = new Object();

    /** Accounts by normalised email. */
    private static final Map<String, Account> ACCOUNTS = new HashMap<>();
    /** Every token issued (until reset), to its uid. */
    private static final Map<String, String> UIDS_BY_TOKEN = new HashMap<>();
    /** The current token of each uid, reused by getIdToken(false). */
    private static final Map<String, String> TOKENS_BY_UID = new HashMap<>();
    private static FirebaseUser current;

    private static final class Account {
        final String password;
        final FirebaseUser user;

        Account(String password, FirebaseUser user) {
            this.password = password;
            this.user = user;
        }
    }

    private FirebaseAuth() {}

    /**
     * The auth service of the default app. Throws IllegalStateException (from
     * FirebaseApp.getInstance()) when no default FirebaseApp is initialised, as the real one does.
     */
    @NonNull
    public static FirebaseAuth getInstance() {
        FirebaseApp.getInstance();
        return INSTANCE;
    }

    @Nullable
    public FirebaseUser getCurrentUser() {
        synchronized (LOCK) {
            return current;
        }
    }

    @Nullable
    public String getUid() {
        FirebaseUser user = getCurrentUser();
        return user == null ? null : user.getUid();
    }

    public void signOut() {
        synchronized (LOCK) {
            current = null;
        }
    }

    /** Signs in (see the class comment); the task completes on the main looper. */
    @NonNull
    public Task<AuthResult> signInWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        return enter(email, password, false);
    }

    /** Makes the account and signs it in (see the class comment); completes on the main looper. */
    @NonNull
    public Task<AuthResult> createUserWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        return enter(email, password, true);
    }

    private Task<AuthResult> enter(String email, String password, boolean creating) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        String normal = email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
        String problem = null;
        if (normal.isEmpty() || password == null || password.isEmpty()) {
            problem = "Please enter your email and password.";
        } else if (normal.indexOf('@') <= 0 || normal.indexOf('@') == normal.length() - 1) {
            problem = "The email address is badly formatted.";
        } else if (creating && password.length() < 6) {
            problem = "The password must be at least 6 characters long.";
        }
        String failure = problem;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (failure != null) {
                source.setException(new FirebaseException(failure));
                return;
            }
            FirebaseUser user;
            synchronized (LOCK) {
                Account account = ACCOUNTS.get(normal);
                String refusal = null;
                if (creating && account != null) {
                    refusal = "The email address is already in use by another account.";
                } else if (creating) {
                    account = new Account(password, new FirebaseUser(uidFor(normal), normal));
                    ACCOUNTS.put(normal, account);
                } else if (account == null) {
                    refusal = "There is no account with this email.";
                } else if (!account.password.equals(password)) {
                    refusal = "The password is invalid for this email.";
                }
                if (refusal != null) {
                    source.setException(new FirebaseException(refusal));
                    return;
                }
                user = account.user;
                current = user;
            }
            source.setResult(() -> user);
        });
        return source.getTask();
    }

    // --- Support for the other stand-ins and tests (not part of Firebase) ---

    /** The uid an ID token was issued to, or null for an unknown token (or null/blank). */
    @Nullable
    public static String uidForToken(@Nullable String token) {
        if (token == null) return null;
        synchronized (LOCK) {
            return UIDS_BY_TOKEN.get(token.trim());
        }
    }

    /** Test and start support: signs out and forgets all accounts and tokens. */
    public static void reset() {
        synchronized (LOCK) {
            current = null;
            ACCOUNTS.clear();
            UIDS_BY_TOKEN.clear();
            TOKENS_BY_UID.clear();
        }
    }

    static String tokenFor(String uid, boolean fresh) {
        synchronized (LOCK) {
            String token = fresh ? null : TOKENS_BY_UID.get(uid);
            if (token == null) {
                byte[] raw = new byte[32];
                RANDOM.nextBytes(raw);
                token = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
                TOKENS_BY_UID.put(uid, token);
                UIDS_BY_TOKEN.put(token, uid);
            }
            return token;
        }
    }

    private static String uidFor(String normalEmail) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(normalEmail.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) sb.append(String.format(Locale.ROOT, "%02x", b));
            return sb.substring(0, 28);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
