/* Stand-in for Firebase Authentication's credential (see FirebaseAuth): holds a Google ID token. */
package com.google.firebase.auth;

public class AuthCredential {
    private final String mIdToken;

    AuthCredential(String idToken) {
        mIdToken = idToken;
    }

    String getIdToken() {
        return mIdToken;
    }
}
