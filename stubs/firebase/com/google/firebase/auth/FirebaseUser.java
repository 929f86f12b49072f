/* Stand-in for Firebase Authentication's signed-in user (see FirebaseAuth). */
package com.google.firebase.auth;

import android.net.Uri;

/**
 * Keeps only name, e-mail and photo; Firebase's real user also offers getUid.
 */
public class FirebaseUser {
    private final String mDisplayName;
    private final String mEmail;
    private final Uri mPhotoUrl;

    FirebaseUser(String displayName, String email, Uri photoUrl) {
        mDisplayName = displayName;
        mEmail = email;
        mPhotoUrl = photoUrl;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getEmail() {
        return mEmail;
    }

    public Uri getPhotoUrl() {
        return mPhotoUrl;
    }
}
