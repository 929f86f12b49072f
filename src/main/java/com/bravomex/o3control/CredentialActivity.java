/*
 * Collects a user's credential either as a typed username and password or through Google sign-in.
 * The Google path runs from the sign-in intent to onActivityResult, then to Firebase
 * signInWithCredential, then to googleCredentialLogin. Both paths store credential type and
 * sign-in state in the shared ApplicationData, wait 500 ms, then send a Volley GET to the host URL
 * with headers built by ApplicationData. A successful response opens RoomListActivity and finishes
 * this one; a failure shows an error, signs out of Google on that path and persists a signed-out
 * state. Two layouts toggle between the form and a progress view while a request is pending.
 */
package com.bravomex.o3control;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.Map;

import org.json.JSONObject;

/*
 * This Activity is used for obtaining and validating user credential with the host. The activity
 * allows two types of credential - EWEB and Google credential.
 */
public class CredentialActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener{
    /**
     * Application-wide object holding credentials, sign-in flags, the request queue and the
     * response handlers every step here reads or writes.
     */
    ApplicationData mAppData;

    Toolbar mToolbar;
    LinearLayout mCredentialLayout, mProgressLayout, mCredentialButtonsLayout;
    TextInputLayout mUsernameLayout, mPasswordLayout;
    TextInputEditText mUsername, mPassword;
    TextView mProgressText;
    Button mEWEBSignInButton, mGoogleSignInButton;
    private TextView mTermOfUseButton;
    private TextView mPrivacyPolicyButton;

    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;

    /**
     * Request code for the Google sign-in screen; onActivityResult handles only results carrying
     * it.
     */
    private static final int RC_SIGN_IN = 9001;
    private GoogleSignInClient mGoogleSignInClient;
    static final String TAG = "CredentialActivity";

    /**
     * Set true by googleSignIn just before the sign-in screen covers this activity, so that
     * onResume on return shows the progress view instead of the form. onResume then clears it.
     */
    private Boolean mAuthenticationInProgress;

    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credential);
        Intent intent = getIntent();
        // Null when the caller passed no ERROR extra; the try block further down absorbs the
        // resulting exception.
        String errorMessage = intent.getStringExtra("ERROR");
        mAppData = (ApplicationData)getApplication();
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        setTitle("");

        mCredentialButtonsLayout = findViewById(R.id.credential_buttons_layout);
        mUsernameLayout = findViewById(R.id.username_text_layout);
        mPasswordLayout = findViewById(R.id.password_text_layout);
        mUsername = findViewById(R.id.username);
        mPassword = findViewById(R.id.password);
        mCredentialLayout = findViewById(R.id.credentail_layout);
        mCredentialLayout.setFocusableInTouchMode(true);
        mEWEBSignInButton = findViewById(R.id.eweb_sign_in_button);
        mGoogleSignInButton =findViewById(R.id.goole_sign_in_button);
        mProgressText = findViewById(R.id.credential_progress_text);
        mProgressLayout = findViewById(R.id.credential_validating_progress_layout);

        // Done or Next on the username field stores the name; returning false lets the keyboard's
        // default action, such as moving to the next field, still happen.
        mUsername.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    String userName = mUsername.getText().toString();
                    mAppData.setUsername(userName);
                }
                return false;
            }
        });

        // Both fields clear the error under the password field on focus, since every credential
        // error in this activity is shown there.
        mUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mPasswordLayout.setError("");
                }
            }
        });

        // Done or Next on the password field stores it, hides the keyboard and starts validation,
        // the same as tapping the sign-in button.
        mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    String password = mPassword.getText().toString();
                    mAppData.setUserPassword(password);
                    clearKeyboardAndLoseFocus(mCredentialLayout);
                    validateCredential();
                }
                return false;
            }
        });

        mPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mPasswordLayout.setError("");
                }
            }
        });


        mEWEBSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateCredential rereads both fields, so text typed without pressing Done is
                // still used.
                validateCredential( );
            }
        });

        mGoogleSignInButton.setOnClickListener(new View.OnClickListener() { //sign in with google
            @Override
            public void onClick(View v) {googleSignIn();}
        });

        mGoogleSignInClient = mAppData.getGoogleSignInClient();
        mAuth = mAppData.getGoogleAuthInstance();

        // Attached in onStart and detached in onStop.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
            }
        };

        // Prefills the form only when the stored credential type is the typed one; the stored
        // strings must be non-null for isEmpty.
        if (mAppData.isEWEBCredentialType() ){
            String userName = mAppData.getUsername();
            String userPass = mAppData.getUserPassword();
            if (!userName.isEmpty()) { mUsername.setText(userName);}
            if (!userPass.isEmpty() ) {mPassword.setText(userPass);}
        }

        // A caller-supplied error appears under the password field for the typed credential type
        // and as a toast otherwise. When the extra is missing, the NullPointerException from
        // isEmpty is caught, so nothing is shown.
        try {
            if(!errorMessage.isEmpty()){
                if (mAppData.isEWEBCredentialType() ){mPasswordLayout.setError(errorMessage);}
                else{ Toast.makeText(mAppData.getApplicationContext(), errorMessage , Toast.LENGTH_LONG).show();}
            }
        }  catch (Exception e) {}
        mAuthenticationInProgress = false;

        mTermOfUseButton = findViewById(R.id.term_of_use_button);
        mPrivacyPolicyButton = findViewById(R.id.privacy_button);
        mTermOfUseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                displayTermOfUse();
            }
        });

        mPrivacyPolicyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayPrivacyPolicy();
            }
        });
    }

    /*
     * Method to call up browser view of the terms of use web site
     */
    private void displayTermOfUse(){
        Uri uri = Uri.parse("https://www.vendor.example/terms-of-use");
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(browserIntent);
    }

    /*
     * Method to call up browser view of the privacy policy web site
     */
    private void displayPrivacyPolicy(){
        Uri uri = Uri.parse("https://www.vendor.example/privacy");
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(browserIntent);
    }
    /**
     * Hides the keyboard and moves focus to the container, which onCreate made focusable in touch
     * mode, so the text fields lose focus.
     */
    private void clearKeyboardAndLoseFocus(View view) {
        InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        mCredentialLayout.requestFocus();
    }

    /*
     * Method to authenticate with the host using EWEB creidential.
     */
    public void eWEBCredentialLogin() {
        // Runs on the UI thread via delayeWEBCredentialValidation. Credential type and signed-in
        // state are stored before the request; handleCredentialError resets the state on failure.
        mAppData.setEWEBCredentialType(true);
        mAppData.setSignInState(true);
        // Clears any email left by a Google sign-in; googleCredentialLogin refuses to send when
        // the email is empty.
        mAppData.setUserEmail("");
        mAppData.storeCredentialInfo();

        String url = mAppData.constructURL();
        // With no host URL the form simply returns with no error text, while the sign-in state
        // stored above remains set.
        if(url == null || url.isEmpty() ) {
            stopProgressIndicator();
            return;
        }

        Uri.Builder builtUri;
        try {
            url = String.format( "%s/api/auth/basiclogin",url);
            builtUri = Uri.parse(url).buildUpon();
            builtUri.appendQueryParameter("alt", "json");
        }
        catch (Exception e) {
            stopProgressIndicator();
            return;
        }

        JsonObjectRequest loginRequest = new JsonObjectRequest( Request.Method.GET, builtUri.toString(), null,
                new Response.Listener<JSONObject>() {@Override public void onResponse(JSONObject response){
                    // handleAuthenticationResponse decides acceptance: true moves on to the room
                    // list, and false restores the form with a failure message under the password
                    // field.
                    if(mAppData.handleAuthenticationResponse(response)) {startRoomListIntent();}
                    else {
                        stopProgressIndicator();
                        mPasswordLayout.setError(getResources().getString(R.string.failToValidateCredentail));
                    }
                }
                }, new Response.ErrorListener() {@Override public void onErrorResponse(VolleyError error){
                    handleCredentialError(error);
                }
        }
                ) {
            // Volley calls this on its network thread for a successful response, before posting
            // onResponse to the main thread. Whatever ApplicationData takes from the headers is
            // therefore in place when handleAuthenticationResponse runs.
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                mAppData.handleAuthenticationNetworkHeaderResponse(response);
                return super.parseNetworkResponse(response);
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return mAppData.buildLoginRequestHeader();
            }
        };

        // Times out after ApplicationData.SOCKET_TIMEOUT with ApplicationData.NO_RETRY retries.
        loginRequest.setRetryPolicy(new DefaultRetryPolicy(
                ApplicationData.SOCKET_TIMEOUT,
                ApplicationData.NO_RETRY,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        mAppData.getNetworkRequestQueue().add(loginRequest);
    }

    /**
     * Finishing after the transition means Back from the room list does not return to this form.
     */
    private void startRoomListIntent(){
        Intent intent = new Intent(this, RoomListActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        finish();
    }

    @Override
    public void onStart () {
        super.onStart();
        // Resets the screen to the form whenever the activity becomes visible.
        stopProgressIndicator();

        mAuth.addAuthStateListener(mAuthListener);
    }

    @Override
    public void onResume(){
        super.onResume();

        // On return from the Google sign-in screen, keeps the progress view up while Firebase
        // finishes; otherwise shows the form.
        if (mAuthenticationInProgress ) {
            mProgressText.setText(getResources().getString(R.string.validatingCredential));
            showProgressIndicator();
            mAuthenticationInProgress = false;
        } else {stopProgressIndicator();}

        mAppData.buildGetSessionIDReq();
    }

    /*
     * Callback method to parse Google SignIn respond. 
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            // getResult throws ApiException when sign-in failed or was cancelled; the flag is then
            // cleared and the form restored with a toast.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                firebaseAuthWithGoogle(account);
            } catch (ApiException e) {
                mAuthenticationInProgress = false;
                stopProgressIndicator() ;
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.google_authentication_fail),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /*
     * Allow Firebase to process Google signIn.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        // Converts the account's ID token into a Firebase credential; the completion listener is
        // tied to this activity's lifecycle.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        mAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {

            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                // Shared false value used to clear mAuthenticationInProgress in both failure
                // branches.
                Boolean credentialValidationInProgress = false;

                if (task.isSuccessful()) {
                    FirebaseUser user = mAuth.getCurrentUser();

                    if (user != null) {
                        // Profile data is stored before the delayed login, because
                        // googleCredentialLogin reads the email and name from ApplicationData.
                        mAppData.setUserName(user.getDisplayName());
                        mAppData.setUserEmail(user.getEmail());
                        mAppData.setUserUri(user.getPhotoUrl());
                        delayGoogleCredentialValidation();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.google_authentication_fail),
                                Toast.LENGTH_LONG).show();
                        mAuthenticationInProgress = credentialValidationInProgress;
                        stopProgressIndicator();
                    }

                } else {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.google_authentication_fail),
                            Toast.LENGTH_LONG).show();
                    mAuthenticationInProgress = credentialValidationInProgress;
                    stopProgressIndicator();
                }
            }
        });
    }

    @Override
    public void onStop () {
        super.onStop();
        stopProgressIndicator();

        // Pairs with the listener registration in onStart.
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }

    @Override
    public void onBackPressed() {
        // Signs out of Google only when the stored type is not the typed credential, persists a
        // signed-out state, and returns to LoginActivity with the reverse slide.
        super.onBackPressed();
        if (!mAppData.isEWEBCredentialType() ) {googleSignOut();}

        mAppData.setSignInState(false);
        mAppData.storeSignInStatusToPref();

        Intent loginActivity = new Intent (this, LoginActivity.class);
        startActivity(loginActivity);
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        finish();
    }

    /**
     * This and stopProgressIndicator keep exactly one of the form and the progress view visible.
     */
    private void showProgressIndicator() {
        mCredentialLayout.setVisibility (View.INVISIBLE);
        mProgressLayout.setVisibility (View.VISIBLE);
    }

    private void stopProgressIndicator() {
        mCredentialLayout.setVisibility(View.VISIBLE);
        mProgressLayout.setVisibility (View.INVISIBLE);
    }

    /**
     * Hides the form without showing progress while the Google sign-in screen is up.
     */
    private void disableCredentialLayout () {mCredentialLayout.setVisibility (View.INVISIBLE);}

    /*
     * Method to delay eWEB credential validation.
     */
    private void delayeWEBCredentialValidation () {
        // After 500 ms the login runs on the UI thread, so it may touch the views.
        new Handler ().postDelayed (new Runnable () {
            @Override
            public void run() {
                eWEBCredentialLogin();
            }
        }, 500);
    }

    /*
     * Method to delay Google creidential validation.
     */
    private void delayGoogleCredentialValidation () {
        // Handler created on the calling main thread, so googleCredentialLogin runs on the UI
        // thread after 500 ms.
        new Handler ().postDelayed (new Runnable () {
            @Override
            public void run() {
                googleCredentialLogin();
            }
        }, 500);
    }

    /*
     * Method to validate EWEB credential
     */
    private void validateCredential () {
        String passWord = mPassword.getText ().toString ();
        String userName = mUsername.getText ().toString ();
        // Both values are stored before the blank check, so blank entries still overwrite the
        // stored credential. For example, a blank password shows the blank-credential error and
        // sends nothing.
        mAppData.setUsername (userName);
        mAppData.setUserPassword (passWord);
        if (userName.isEmpty () || passWord.isEmpty ()) {
            mPasswordLayout.setError (getResources ().getString (R.string.blank_credential_error_text));
        } else {
            mProgressText.setText (getResources ().getString (R.string.validatingCredential));
            showProgressIndicator ();
            delayeWEBCredentialValidation();
        }
    }

    public void googleSignIn () {
        // The result arrives in onActivityResult under RC_SIGN_IN.
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult (signInIntent, RC_SIGN_IN);
        mAuthenticationInProgress = true;
        disableCredentialLayout();
    }

    @Override public void onConnectionFailed (ConnectionResult connectionResult){}

    /*
     * Method to authenticate with the host using Google credentail.
     */
    public void googleCredentialLogin () {
        // Marks the Google credential type and a signed-in state and persists them before the
        // request; handleCredentialError reverses the state on a network error.
        mAppData.setEWEBCredentialType (false);
        mAppData.setSignInState (true);
        mAppData.storeCredentialInfo();
        String url = mAppData.constructURL();

        // Requires both the host URL and the email stored by firebaseAuthWithGoogle; otherwise it
        // returns silently to the form.
        if(url == null || url.isEmpty() || mAppData.getUserEmail().isEmpty()) {
            stopProgressIndicator();
            return;
        }

        Uri.Builder builtUri;
        try {
            url = String.format( "%s/api/auth/appuserlogin",url);
            builtUri = Uri.parse(url).buildUpon();
            builtUri.appendQueryParameter("idType", "gmail");
            builtUri.appendQueryParameter("userID", mAppData.getUserEmail());
            builtUri.appendQueryParameter("userName", mAppData.getUserName());
            builtUri.appendQueryParameter("appID", "YOUR_APP_ID");
            builtUri.appendQueryParameter("authCode", mAppData.getAuthorizationCode());
            builtUri.appendQueryParameter("alt", "json");
        } catch (Exception e ) {
            stopProgressIndicator();
            return;
        }

        JsonObjectRequest loginRequest = new JsonObjectRequest(Request.Method.GET, builtUri.toString(), null,
                new Response.Listener<JSONObject>() { @Override public void onResponse(JSONObject response){
                    if(mAppData.handleAuthenticationResponse(response)) { startRoomListIntent(); }
                    else {
                        // A rejected Google login also ends the Google session, so the next
                        // attempt starts from a fresh account choice.
                        googleSignOut();
                        stopProgressIndicator();
                        Toast.makeText(mAppData.getApplicationContext(),
                                getResources().getString(R.string.failToValidateCredentail),
                               Toast.LENGTH_LONG).show();
                    }
                }

                }, new Response.ErrorListener() { @Override public void onErrorResponse(VolleyError error) {
                    handleCredentialError(error);
                }
        }
                ) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                mAppData.handleAuthenticationNetworkHeaderResponse(response);
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return mAppData.buildLoginRequestHeader();
            }
        };

        // No retry policy is set here, so Volley's default timeout and retries apply, unlike the
        // typed-credential request.
        mAppData.getNetworkRequestQueue().add(loginRequest);
    }

    private void googleSignOut () { //sign out with google
        // Firebase signs out at once; the stored name, email, photo URI and current room content
        // are cleared only when the Google client's asynchronous sign-out completes.
        mAuth.signOut();
        mGoogleSignInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                mAppData.setUserName("");
                mAppData.setUserEmail("");
                mAppData.setUserUri(null);
                mAppData.setCurrentRoomContent(null);
            }
        });
    }

     public void handleCredentialError(VolleyError error) {
         int errorCode;
         String errorMessage;
         // ApplicationData maps the Volley error to a code; only NETWORK_RESP_ACCOUNT_LOCKOUT
         // selects the lockout message, and every other code gets the generic failure text.
         errorCode = mAppData.handleCredentialResponseError(error);
         if(errorCode != ApplicationData.NETWORK_RESP_ACCOUNT_LOCKOUT) {
             errorMessage = getResources().getString(R.string.failToValidateCredentail);
         } else {
             errorMessage = getResources().getString(R.string.accountLockOut);
         }
         // As in onCreate, the typed credential type shows the message under the password field
         // and the Google type shows a toast.
         if (mAppData.isEWEBCredentialType() ){mPasswordLayout.setError(errorMessage);}
         else{ Toast.makeText(mAppData.getApplicationContext(), errorMessage , Toast.LENGTH_LONG).show();}
         stopProgressIndicator();
         // Ends a Google session on failure, then persists the signed-out state so a restart does
         // not treat the user as signed in.
         if (!mAppData.isEWEBCredentialType() ) {googleSignOut();}
         mAppData.setSignInState(false);
         mAppData.storeSignInStatusToPref();
    }
}
