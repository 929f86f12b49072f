/*
 * Tests Google sign-in through CredentialActivity against the local eWEB server that EwebTestBase
 * starts. pick opens the form, waits for a session token and taps the Google button. It checks
 * that the started intent matches the client's own sign-in intent, then takes the activity through
 * pause, stop and restart. It delivers a parcel-copied result before resume, in the order Android
 * uses when a result comes back from another process. pickerResult builds the account and a
 * JWT-shaped ID token; the tests check the room list, the login request, refusal with Firebase
 * sign-out, and sign-out ending the server session.
 */
package com.bravomex.o3control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.util.Base64;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;

/** Sign in with Google (the account picker delivers its result as Play services does), and sign-out for a Google user. */
public class GoogleSignInJobTest extends EwebTestBase {

    /**
     * Carried both in the token's claims and in the account; the first test expects this name back
     * from getUserName.
     */
    static final String NAME = "Olive Occupant";
    static final String PHOTO = "https://photos.example.com/olive.png";

    /**
     * Opens the form and taps the Google button, which starts Play services' sign-in intent for a result;
     * the picker then returns its result from Play services' process, as Android delivers it.
     */
    private CredentialActivity pick(int resultCode, Intent result) throws Exception {
        // The address is set before setup, and the wait below for a non-empty session token keeps
        // the tap from running before the form has a session.
        app.setURL(address());
        ActivityController<CredentialActivity> controller = Robolectric.buildActivity(CredentialActivity.class).setup();
        CredentialActivity form = controller.get();
        Ui.until(() -> !app.getSessionToken().isEmpty(), 15000);
        form.findViewById(R.id.goole_sign_in_button).performClick();
        Intent signIn = shadowOf(form).getNextStartedActivity();
        // filterEquals compares action, data, type, component and categories but not extras, so a
        // match shows the button started the client's sign-in intent.
        assertTrue(app.getGoogleSignInClient().getSignInIntent().filterEquals(signIn));
        controller.pause().stop().restart();            // back from the picker: started, result, resumed
        // Writing the result to a parcel and reading it back makes the extras unparcel as they
        // would after crossing processes, so the status and account must survive that round trip.
        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start of what was written.
        parcel.setDataPosition(0);
        shadowOf(form).receiveResult(signIn, resultCode, Intent.CREATOR.createFromParcel(parcel));
        // Resumed only after the result, as an activity returning from another app sees its result
        // before onResume.
        controller.resume();
        return form;
    }

    /** The picker's result as Play services returns it: the signed-in account, with a JWT ID token. */
    static Intent pickerResult(String email) throws Exception {
        // The claims the app can read from the ID token: e-mail, name and picture.
        String claims = new JSONObject().put("email", email).put("name", NAME).put("picture", PHOTO).toString();
        // Three dot-separated parts, the middle being the claims in URL-safe base64 with no
        // padding or line breaks, as JWTs encode them; the first and last parts are fixed strings.
        String token = "eyJhbGciOiJSUzI1NiJ9." + Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + ".c2lnbmF0dXJl";
        // the library's factory: id, ID token, e-mail, name, given and family name, photo, expiry (s), obfuscated id, scopes
        GoogleSignInAccount account = GoogleSignInAccount.zaa("1234567890", token, email, NAME, "Olive", "Occupant",
                Uri.parse(PHOTO), System.currentTimeMillis() / 1000 + 3600, "1234567890", new HashSet<>());
        // The result carries a success Status and the account under these two extra keys.
        return new Intent().putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
                .putExtra("googleSignInAccount", account);
    }

    private CredentialActivity signInAs(String email) throws Exception {
        // A successful pick of the given e-mail.
        return pick(Activity.RESULT_OK, pickerResult(email));
    }

    @Test
    public void googleAccountSignsInAndOpensTheRoomList() throws Exception {
        CredentialActivity form = signInAs("occupant@example.com");
        Ui.next(form, RoomListActivity.class);
        assertEquals("occupant@example.com", app.getUserEmail());
        assertEquals(NAME, app.getUserName());
        // The app's login request must carry idType=gmail and the picked e-mail as userID; the
        // trailing & requires more parameters to follow.
        assertTrue(server.requestLog().stream()
                .anyMatch(r -> r.contains("/api/auth/appuserlogin?idType=gmail&userID=occupant@example.com&")));
        assertTrue(server.isSignedIn(app.getSessionToken()));
    }

    @Test
    public void cancelledPickerShowsTheFailureAndTheForm() throws Exception {
        CredentialActivity form = pick(Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(12501)));   // SIGN_IN_CANCELLED
        assertEquals(app.getString(R.string.google_authentication_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, form.findViewById(R.id.credentail_layout).getVisibility());
        // No further screen is started, so the user stays on the form.
        assertNull(shadowOf(form).peekNextStartedActivity());
    }

    @Test
    public void unknownGoogleAccountIsRefusedAndSignedOut() throws Exception {
        CredentialActivity form = signInAs("stranger@example.com");
        // The refusal comes only after the server answers, so the test waits for a toast before
        // checking its text.
        Ui.until(() -> ShadowToast.getTextOfLatestToast() != null, 15000);
        assertEquals(app.getString(R.string.failToValidateCredentail), ShadowToast.getTextOfLatestToast());
        // The refused account is also signed out of Firebase, leaving no current user.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(form).peekNextStartedActivity());
    }

    @Test
    public void googleUserSignsOutToLogin() throws Exception {
        Activity list = Ui.next(signInAs("occupant@example.com"), RoomListActivity.class);
        // Kept before sign-out so the server can afterwards be asked whether that session has
        // ended.
        String session = app.getSessionToken();
        shadowOf(list).clickMenuItem(R.id.action_logout);
        Ui.confirm();
        Ui.next(list, LoginActivity.class);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // The session's end on the server is waited for, not checked just once.
        Ui.until(() -> !server.isSignedIn(session), 15000);
        Ui.until(() -> app.getUserUri() == null && app.getUserEmail().isEmpty(), 15000);   // Google client signed out
    }
}
