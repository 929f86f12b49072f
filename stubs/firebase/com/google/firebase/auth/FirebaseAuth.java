/*
 * Stand-in for Firebase Authentication (a sign-in service that no registry here serves).
 * It keeps the signed-in user in memory: signInWithCredential reads the user's e-mail, name and
 * photo from the Google ID token (a JWT) in the credential, and fails on a token it cannot read.
 * Nothing is sent anywhere and the token's signature is not checked.
 */
package com.google.firebase.auth;

import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth sInstance;

    private final List<AuthStateListener> mListeners = new ArrayList<>();
    private FirebaseUser mCurrentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseAuth();
        }
        return sInstance;
    }

    public FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        mListeners.add(listener);
        listener.onAuthStateChanged(this);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        mListeners.remove(listener);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            String[] parts = credential.getIdToken().split("\\.");
            JSONObject claims = new JSONObject(new String(
                    Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), "UTF-8"));
            String email = claims.getString("email");
            String photo = claims.optString("picture", "");
            mCurrentUser = new FirebaseUser(claims.optString("name", email), email,
                    photo.isEmpty() ? null : Uri.parse(photo));
        } catch (Exception e) {
            return Tasks.forException(new IllegalArgumentException("Unreadable Google ID token", e));
        }
        notifyListeners();
        return Tasks.forResult(new AuthResult() { });
    }

    public void signOut() {
        mCurrentUser = null;
        notifyListeners();
    }

    private void notifyListeners() {
        for (AuthStateListener listener : new ArrayList<>(mListeners)) {
            listener.onAuthStateChanged(this);
        }
    }
}
