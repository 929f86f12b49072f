package com.bravomex.o3control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Sign in with the server's credentials; a later start signs in again with what was stored. */
public class SignInJobTest extends EwebTestBase {

    private CredentialActivity submit(String user, String password) {
        // ServerAddressJobTest shows a validated address ends up in app.getURL(), so this skips
        // that screen.
        app.setURL(address());
        CredentialActivity form = Robolectric.buildActivity(CredentialActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.username)).setText(user);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        form.findViewById(R.id.eweb_sign_in_button).performClick();
        return form;
    }

    private String error(CredentialActivity form) {
        CharSequence error = ((TextInputLayout) form.findViewById(R.id.password_text_layout)).getError();
        return error == null ? "" : error.toString();
    }

    /** A later start, after a sign-in to the stand-in left these credentials in the app's preferences. */
    private LaunchScreenActivity laterStart(SharedPreferences.Editor credentials) {
        // commit writes synchronously, so the values are stored before loadPrefO3Info reads them
        // on the next line.
        credentials.putString(ApplicationData.URL_PREF, address())
                .putBoolean(ApplicationData.SIGNIN_STATUS_PREF, true)
                .commit();
        // Reloads the app's state from the preferences, so the launch screen sees the stored
        // sign-in.
        app.loadPrefO3Info();
        return Robolectric.buildActivity(LaunchScreenActivity.class).setup().get();
    }

    @Test
    public void goodCredentialsOpenTheRoomList() throws Exception {
        CredentialActivity form = submit(USER, PASSWORD);
        Ui.next(form, RoomListActivity.class);
        assertTrue(server.isSignedIn(app.getSessionToken()));
        assertTrue(app.getSignInStatus());
    }

    @Test
    public void blankWrongAndLockedOutCredentialsShowTheirMessages() throws Exception {
        // A blank password is refused at once, with no wait, unlike the two server answers below.
        assertEquals(app.getString(R.string.blank_credential_error_text), error(submit(USER, "")));

        CredentialActivity wrong = submit(USER, "not-the-password");
        Ui.until(() -> !error(wrong).isEmpty(), 15000);
        assertEquals(app.getString(R.string.failToValidateCredentail), error(wrong));

        CredentialActivity locked = submit("locked", "secret2");
        Ui.until(() -> !error(locked).isEmpty(), 15000);
        assertEquals(app.getString(R.string.accountLockOut), error(locked));
        // A failed sign-in leaves the user on the form: no screen is started.
        assertEquals(null, shadowOf(locked).peekNextStartedActivity());
    }

    @Test
    public void withoutAServerAddressTheFormComesBack() throws Exception {
        CredentialActivity form = submit(USER, PASSWORD);
        // The address is cleared after the tap, while the sign-in is still pending; the form must
        // then hide its progress view and show the credential fields again.
        app.setURL("");
        Ui.until(() -> !form.findViewById(R.id.credential_validating_progress_layout).isShown(), 15000);
        assertTrue(form.findViewById(R.id.credentail_layout).isShown());
    }

    @Test
    public void laterStartSignsInAgainWithStoredCredentials() throws Exception {
        LaunchScreenActivity splash = laterStart(app.getSharedPreferences(ApplicationData.PREFERENCE_FILE,
                Context.MODE_PRIVATE).edit()
                .putBoolean(ApplicationData.CREDENTIAL_TYPE_PREF, true)
                .putString(ApplicationData.USERNAME_PREF, USER)
                .putString(ApplicationData.PASSWORD_PREF, PASSWORD));
        // The session is checked before the next screen is built, so it is the one the sign-in
        // created.
        Ui.until(() -> shadowOf(splash).peekNextStartedActivity() != null, 15000);
        // the room list starts on the session that the sign-in answered with
        assertTrue(server.isSignedIn(app.getSessionToken()));
        Ui.next(splash, RoomListActivity.class);
        // Stored username and password go through basic login rather than the address check.
        assertTrue(server.requestLog().stream().anyMatch(r -> r.contains("/api/auth/basiclogin")));
    }

    @Test
    public void laterStartWithGoogleButNoAccountOnThePhoneAsksForCredentials() throws Exception {
        LaunchScreenActivity splash = laterStart(app.getSharedPreferences(ApplicationData.PREFERENCE_FILE,
                Context.MODE_PRIVATE).edit()
                .putBoolean(ApplicationData.CREDENTIAL_TYPE_PREF, false));
        Ui.next(splash, CredentialActivity.class);
    }
}
