/*
 * Stand-in for Firebase Authentication's FirebaseUser: an account of the FirebaseAuth stand-in.
 * One object per account for the process.
 */
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    @NonNull
    public String getUid() {
        return uid;
    }

    @Nullable
    public String getEmail() {
        return email;
    }

    /**
     * An ID token for this account. false reuses the account's current token, true issues a new
     * one (earlier tokens stay valid). The task is already complete when returned, so it can be
     * awaited on any thread; its listeners still run on the main thread.
     */
    @NonNull
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult(FirebaseAuth.tokenFor(uid, forceRefresh)));
    }

    @Override
    public String toString() {
        return "FirebaseUser(" + uid + ", " + email + ")";
    }
}
