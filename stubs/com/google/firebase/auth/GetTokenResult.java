/*
 * Stand-in for Firebase Authentication's GetTokenResult: holds an ID token issued by the
 * FirebaseAuth stand-in (an opaque random string that FirebaseAuth.uidForToken resolves).
 */
package com.google.firebase.auth;

import androidx.annotation.Nullable;

public class GetTokenResult {

    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    @Nullable
    public String getToken() {
        return token;
    }
}
