/*
 * Lets the user enter a server address, checks it locally, and asks the server's appuserlogin
 * endpoint whether it answers before any sign-in. The main path runs validateURLAndHost, then
 * delayServerValidation, then validateServer; a good reply goes either to delayAutoLogin, autoSign
 * and one of the two credential logins, or to CredentialActivity. A successful login opens
 * RoomListActivity, and a failed one opens CredentialActivity. URL, credential type and sign-in
 * status live in the shared ApplicationData object, so earlier runs decide whether sign-in happens
 * automatically. showProgressIndicator and stopProgressIndicator swap the URL form with the
 * progress layout while requests are pending.
 */
package com.bravomex.o3control;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    // Toolbar
    Toolbar mToolbar;
    // URL input
    LinearLayout mUrlLayout;
    Button mURLValidateButton;
    TextInputEditText mURLText;
    TextInputLayout mURLTextLayout;
    LinearLayout mUrlHelpLayout;
    TextView mURLHelpOkButton;
    LinearLayout mURLValidateProgress;
    TextView mDemoButton;
    TextView mProgressText;

    // Store all application data in one place
    ApplicationData mAppData;

    static final String TAG = "LoginActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The cast requires the app's Application class to be ApplicationData, and it throws
        // ClassCastException otherwise.
        mAppData = (ApplicationData) this.getApplication();
        Intent intent = getIntent();
        // getStringExtra gives null when the launching intent has no ERROR extra; the try block
        // near the end of onCreate absorbs the resulting NullPointerException.
        String message = intent.getStringExtra("ERROR");
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        setTitle("");
        // URL input
        mUrlLayout = findViewById(R.id.url_layout);
        mUrlLayout.setVisibility(View.VISIBLE);
        // Lets the layout take focus, so clearKeyboardAndLoseFocus can pull focus off the URL
        // field.
        mUrlLayout.setFocusableInTouchMode(true);
        mURLValidateButton = findViewById(R.id.url_validate_button);
        mURLText = findViewById(R.id.url);
        mURLTextLayout = findViewById(R.id.url_text_layout);
        mUrlHelpLayout = findViewById(R.id.enteliWEB_help_layout);
        // The help panel starts hidden and is shown only from the action_help menu item.
        mUrlHelpLayout.setVisibility(View.INVISIBLE);
        mURLHelpOkButton = findViewById(R.id.enteliWEB_help_button);
        mURLValidateProgress = findViewById(R.id.url_validating_progress_layout);
        // Progress starts hidden; showProgressIndicator and stopProgressIndicator always flip this
        // layout and mUrlLayout in opposite directions.
        mURLValidateProgress.setVisibility(View.INVISIBLE);
        mDemoButton = findViewById(R.id.demo_button );
        mProgressText = findViewById(R.id.progress_text);

        mURLText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done and Next both submit the URL, and focus moves to the validate button.
                // Returning true consumes every editor action, including ones that are not
                // handled.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT) {
                    clearKeyboardAndLoseFocus(mURLValidateButton);
                    cleanSampleHintIfNoErrorText();
                    validateURLAndHost();
                }
                return true;
            }
        });

        mURLText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only the key-down of Back is handled and consumed, so it hides the keyboard and
                // leaves the field instead of reaching the activity; every other key, and every
                // key-up, returns false and keeps default handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            clearKeyboardAndLoseFocus(mUrlLayout);
                            cleanSampleHintIfNoErrorText();
                            return true;
                    }
                }
                return false;
            }
        });

        mURLText.addTextChangedListener( new TextWatcher() {

            @Override
            public void afterTextChanged( Editable editable ) {
                // provide error text if there is nothing in EditText
                if ( mURLText.getText( ).toString( ).isEmpty( ) )
                    mURLTextLayout.setError( getResources( ).getString( R.string.empty_url_error_text ) );
                else
                    mURLTextLayout.setError( "" );
            }

            @Override
            public void beforeTextChanged( CharSequence sequence, int start, int count, int after ) {
            }

            @Override
            public void onTextChanged( CharSequence sequence, int start, int before, int count ) {
            }
        } );

        mURLText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String serverName = mURLText.getText( ).toString( );
                // Two different hints are changed here: losing focus sets the layout's floating
                // hint to url_hint2, and gaining focus on an empty field puts the url_hint3 sample
                // text on the EditText itself, which cleanSampleHintIfNoErrorText later removes.
                if ( !hasFocus )
                    mURLTextLayout.setHint( getResources( ).getString( ( R.string.url_hint2 ) ) );
                else
                if ( serverName.isEmpty( ) == true )
                    mURLText.setHint( getResources( ).getString( ( R.string.url_hint3 ) ) );
            }
        });

        mURLValidateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before validation so that the progress layout shown next
                // is not covered.
                clearKeyboardAndLoseFocus(mUrlLayout);
                validateURLAndHost();
            }
        });

        mURLHelpOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reverses the action_help menu item: the help panel hides and the validate button
                // returns.
                mUrlHelpLayout.setVisibility(View.INVISIBLE);
                mURLValidateButton.setVisibility(View.VISIBLE);
            }
        });

        mDemoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Demo mode skips URL checks entirely; delayDemo switches ApplicationData to demo
                // mode and opens the room list after 500 ms.
                mProgressText.setText( getResources().getString(R.string.loadingDemo) );
                showProgressIndicator();
                delayDemo();
            }
        });

        // Setup URL
        String url = mAppData.getURL();
        // getURL() is dereferenced directly, so it has to return a non-null string; a stored URL
        // is prefilled and the floating hint is set to match.
        if (!url.isEmpty()) {
            mURLText.setText(url);
            mURLTextLayout.setHint( getResources().getString( R.string.url_hint2 ) );
        }

        try {
            // A null message throws here and is swallowed by the empty catch; an empty message
            // sets no error.
            if ( message.isEmpty() == false )
                mURLTextLayout.setError( message );
        } catch ( Exception e ) {}

        // The activity starts with the keyboard down and focus on the layout, not on the URL
        // field.
        clearKeyboardAndLoseFocus(mUrlLayout);
    }

    // Close the keyboard and move focus to the given element
    private void clearKeyboardAndLoseFocus( View element ) {
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService( Context.INPUT_METHOD_SERVICE );
        // The token always comes from mUrlLayout, whatever element is passed, which works because
        // all these views share one window.
        imm.hideSoftInputFromWindow(mUrlLayout.getWindowToken(), 0);
        element.requestFocus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu resource into the action bar
        getMenuInflater( ).inflate( R.menu.help, menu );

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch ( item.getItemId( ) ) {
            // Help shows the help panel and hides the validate button until its OK button is
            // pressed; every other item goes to the superclass.
            case R.id.action_help:
                mUrlHelpLayout.setVisibility( View.VISIBLE );
                mURLValidateButton.setVisibility(View.INVISIBLE);
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected( item );
    }

    private void cleanSampleHintIfNoErrorText() {
        // The EditText's sample hint is removed only when the field is empty and the layout
        // reports no error.
        if ( mURLText.getText( ).toString( ).isEmpty( ) == true &&
                mURLTextLayout.getError( ) == null )
            mURLText.setHint( "" );
    }

    private void validateServer( ) {

        // URL info is persisted before constructURL is read, so the request uses the stored state.
        mAppData.storeURLInfoToPref();
        String serverURL = mAppData.constructURL();

        Uri.Builder builder = null;
        try {
            // With no constructed URL there is nothing to ask, so the progress layout is hidden
            // again and the form returns.
            if (serverURL == null || serverURL.isEmpty()) {
                stopProgressIndicator();
                return;
            }

            // For a base S the request becomes S/api/auth/appuserlogin?alt=json. A parse or
            // builder exception also restores the form.
            String requestURL = String.format("%s/api/auth/appuserlogin", serverURL);
            Uri requestURI = Uri.parse(requestURL);
            builder = requestURI.buildUpon();

            //               &alt=json
            builder.appendQueryParameter("alt", "json");

        } catch (Exception e) {
            stopProgressIndicator();
            return;
        }

        JsonObjectRequest urlLoginRequest = null;
        if (builder != null) {
            urlLoginRequest = new JsonObjectRequest(Request.Method.GET, builder.toString(), null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject responseObj) {
                            // handle the response
                            mAppData.handleURLValidationResponse(responseObj);
                            mURLTextLayout.setError( "" );
                            // Do we have any security token to validate?
                            if (mAppData.getSignInStatus()) {
                                // A stored sign-in goes through delayAutoLogin without asking the
                                // user again; without one, the credential screen is opened and
                                // this activity finishes.
                                delayAutoLogin();
                            } else {
                                startCredentialIntent();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // error details
                    String msg = getResources().getString(R.string.failToConnect);
                    // handleResponseError turns the Volley error into a code, and the switch below
                    // maps it to a message.
                    int errorCode = mAppData.handleResponseError(error);
                    switch (errorCode) {
                        // These codes come from handleResponseError. Only the SSL and API licence
                        // errors get their own messages, and all other codes use the generic
                        // connection failure text.
                        case ApplicationData.NETWORK_RESP_SSL_ERR:
                            msg = getResources().getString(R.string.no_ssl_certificate);
                            break;
                        case ApplicationData.NETWORK_RESP_NO_API_LICENSE:
                            msg = getResources().getString(R.string.no_api_license);
                            break;
                        // HTTP 301, 302 and 303 and the temporary-redirect code re-run
                        // validateServer after 50 ms. They return before stopProgressIndicator, so
                        // the progress layout stays up and no error text is set.
                        case HttpURLConnection.HTTP_MOVED_PERM:
                        case HttpURLConnection.HTTP_MOVED_TEMP:
                        case HttpURLConnection.HTTP_SEE_OTHER:
                        case ApplicationData.NETWORK_RESP_TEMPORARY_REDIRECT:
                            delayServerValidation(50);
                            return;
                        default:
                            break;
                    }
                    stopProgressIndicator();
                    mURLTextLayout.setError(msg);
                }
            }) {
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    // Volley calls this on its network thread before the body is parsed, so
                    // ApplicationData sees the response headers before onResponse runs on the main
                    // thread.
                    mAppData.handleNetworkHeaderResponse(response);
                    return super.parseNetworkResponse(response);
                }
            };

            // Add the JsonObjectRequest to request queue.
            mAppData.getNetworkRequestQueue().add(urlLoginRequest);
        }
    }

    private void showProgressIndicator() {
        mUrlLayout.setVisibility(View.INVISIBLE);
        mURLValidateProgress.setVisibility(View.VISIBLE);
    }

    private void stopProgressIndicator() {

        mUrlLayout.setVisibility(View.VISIBLE);
        mURLValidateProgress.setVisibility(View.INVISIBLE);
    }

    private void validateURLAndHost( ) {

        String serverURL = mURLText.getText( ).toString( );

        if ( serverURL.isEmpty( ) ) {
            mURLTextLayout.setError(getResources().getString(R.string.empty_url_error_text));
            return;
        } else {
            if ( URLUtil.isHttpUrl( serverURL ) ) {
                mURLTextLayout.setError( getResources( ).getString( R.string.not_https ) );
                return;
            } else if ( serverURL.contains( "http" ) && !serverURL.contains( "http://" ) && !serverURL.contains( "https://" )) {
                mURLTextLayout.setError(getResources().getString(R.string.empty_url_error_text));
                return;
            }
        }

        // Check if URL was modified
        String previousURL = mAppData.getURL();
        // The new URL is saved before the comparison, and previousURL must not be null for
        // contentEquals. Any change of host clears stored credentials, so auto sign-in cannot
        // reuse another server's login.
        mAppData.setURL(serverURL);
        if ( previousURL.contentEquals( serverURL ) == false ) {
            // User changed the host name, we need to clear
            // all information related to the captures information
            mAppData.clearCredentialInfo();
        }

        mProgressText.setText( getResources().getString( R.string.validatingUrl ) );
        showProgressIndicator();
        // The 500 ms delay lets the progress layout draw before the request is built.
        delayServerValidation(500);
    }

    /**
     * Runs on the UI thread after the delay.
     */
    private void delayServerValidation( final int delayTime ) {
        // new Handler() binds to the calling thread's looper; validateURLAndHost and the redirect
        // case both call this on the main thread.
        new Handler().postDelayed( new Runnable()
        {
            @Override
            public void run() {
                validateServer( );
            }
        }, delayTime );
    }

    private void delayDemo( ) {
        new Handler().postDelayed( new Runnable()
        {
            @Override
            public void run() {
                // Demo mode is set only here; both credential logins set it back to false on
                // success.
                mAppData.setDemoMode( true );
                startRoomListIntent();
            }
        }, 500 );
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on each start, before onResume decides whether to sign in again.
        mAppData.reinitSomeApplicationData();
    }

    @Override
    public void onResume( ) {
        super.onResume( );

        // With a stored sign-in, the URL is revalidated after 500 ms, and the full validateServer
        // path leads back to autoSign. stopProgressIndicator runs immediately anyway, so the form
        // shows until validateURLAndHost raises the progress layout again.
        if ( mAppData.getSignInStatus( ) ) {
            delayedStart(500);
        }
        stopProgressIndicator();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Resets the screen so that coming back shows the URL form rather than a stale progress
        // layout.
        stopProgressIndicator();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void googleCredentialLogin() {

        // Google type (false) and sign-in state are stored before the request goes out, so a later
        // onResume or autoSign follows the Google branch.
        mAppData.setEWEBCredentialType(false);
        mAppData.setSignInState(true);
        mAppData.storeCredentialInfo();
        String serverURL = mAppData.constructURL();

        Uri.Builder builder = null;
        try {
            // getUserEmail() is dereferenced here, so it must be non-null; an empty email or URL
            // stops without sending anything.
            if (serverURL == null || serverURL.isEmpty() || mAppData.getUserEmail().isEmpty()) {
                stopProgressIndicator();
                return;
            }

            String requestURL = String.format("%s/api/auth/appuserlogin", serverURL);
            Uri requestURI = Uri.parse(requestURL);
            builder = requestURI.buildUpon();

            //               &idType=gmail
            builder.appendQueryParameter("idType", "gmail");
            //               &userID=gmailUserID
            builder.appendQueryParameter("userID", mAppData.getUserEmail());
            //               &userName=FirstName+LastName
            builder.appendQueryParameter("userName", mAppData.getUserName());
            //               &appID=applicationID
            builder.appendQueryParameter("appID", "APP_ID_PLACEHOLDER");
            //               &authCode=gmailAuthorizationCode
            builder.appendQueryParameter("authCode", mAppData.getAuthorizationCode());
            //               &alt=json
            builder.appendQueryParameter("alt", "json");

        } catch (Exception e) {
            stopProgressIndicator();
            return;
        }

        JsonObjectRequest credentialLoginRequest = null;
        if (builder != null) {
            credentialLoginRequest = new JsonObjectRequest(Request.Method.GET, builder.toString(), null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject responseObj) {
                            // handle the response
                            if (mAppData.handleAuthenticationResponse(responseObj)) {
                                mAppData.setDemoMode(false);
                                startRoomListIntent();
                            } else {
                                stopProgressIndicator();
                                openCredentialScreen( getResources().getString( R.string.failToAuthenticate ), Toast.LENGTH_LONG );
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // error details
                    handleCredentialError( error );
                }
            }) {

                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    mAppData.handleAuthenticationNetworkHeaderResponse(response);
                    return super.parseNetworkResponse(response);
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Request headers come entirely from ApplicationData, and both credential
                    // logins use the same builder.
                    return mAppData.buildLoginRequestHeader();
                }

                @Override
                public Priority getPriority() {
                    // IMMEDIATE makes Volley dispatch this request ahead of lower-priority
                    // requests already waiting in the shared queue.
                    return Priority.IMMEDIATE;
                }
            };

            mAppData.getNetworkRequestQueue().add(credentialLoginRequest);
        }
    }

    public void eWEBCredentialLogin() {

        // Marks the server-account type, the true branch of autoSign, and stores it before
        // sending.
        mAppData.setEWEBCredentialType(true);
        mAppData.setSignInState(true);
        mAppData.storeCredentialInfo();
        String serverURL = mAppData.constructURL();
        if (serverURL != null && serverURL.isEmpty() == false) {

            Uri.Builder builder = null;
            try {

                // Unlike the Google login, only alt=json is in the query, so any user data must
                // travel in the headers from buildLoginRequestHeader. For a base S the request is
                // S/api/auth/basiclogin?alt=json.
                String requestURL = String.format("%s/api/auth/basiclogin", serverURL);
                Uri requestURI = Uri.parse(requestURL);
                builder = requestURI.buildUpon();

                //               &alt=json
                builder.appendQueryParameter("alt", "json");

            } catch (Exception e) {
                stopProgressIndicator();
                return;
            }

            // builder is non-null here because the catch above returns on any exception.
            JsonObjectRequest credentialLoginRequest = new JsonObjectRequest(Request.Method.GET, builder.toString(), null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject responseObj) {
                            // handle the response
                            if (mAppData.handleAuthenticationResponse(responseObj)) {
                                mAppData.setDemoMode(false);
                                startRoomListIntent();
                            } else {
                                stopProgressIndicator();
                                openCredentialScreen(getResources().getString(R.string.failToAuthenticate), Toast.LENGTH_LONG);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // error details
                    handleCredentialError(error);
                }
            }) {

                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    mAppData.handleAuthenticationNetworkHeaderResponse(response);
                    return super.parseNetworkResponse(response);
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return mAppData.buildLoginRequestHeader();
                }

                @Override
                public Priority getPriority() {
                    return Priority.IMMEDIATE;
                }
            };

            mAppData.getNetworkRequestQueue().add(credentialLoginRequest);

        } else {
            // No server URL means no request, so the form is restored.
            stopProgressIndicator();
        }
    }

    private void startRoomListIntent() {
        Intent intent = new Intent(this, RoomListActivity.class);
        // finish() after startActivity removes this screen from the back stack, so Back from the
        // next screen does not return to it.
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        finish();
    }

    private void startCredentialIntent() {
        Intent intent = new Intent(this, CredentialActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        finish();
    }

    /**
     * Opens the credential screen and closes this one. The text and duration are not used.
     */
    public void openCredentialScreen(String text, int duration) {
        startCredentialIntent();
    }
    public void autoSign() {
        // Only the stored sign-in state triggers a login. The stored credential type then picks
        // the basic login or the Google login.
        if (mAppData.getSignInStatus()) {
            if (mAppData.isEWEBCredentialType()) {
                eWEBCredentialLogin();
            } else {
                // If no Google sign-in client is held, no request is sent and no screen change
                // happens from here.
                if (mAppData.getGoogleSignInClient() != null) {
                    // getLastSignedInAccount returns the cached account, or null when none is
                    // signed in; with null the credential screen opens.
                    GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
                    if (account != null) {
                        // Store user information to ApplicationData
                        mAppData.setUserName(account.getDisplayName());
                        // The cached account's name, email and photo are copied into
                        // ApplicationData, because googleCredentialLogin reads them from there.
                        mAppData.setUserEmail(account.getEmail());
                        mAppData.setUserUri(account.getPhotoUrl());

                        // Authorize with the cloud backend
                        googleCredentialLogin();
                    } else {
                        openCredentialScreen(getResources().getString(R.string.failToAuthenticate), Toast.LENGTH_LONG);
                    }
                }
            }
        }
    }

    /**
     * Shows the credential progress text, then signs in after 500 ms on the UI thread.
     */
    public void delayAutoLogin( ) {
        mProgressText.setText(getResources().getString(R.string.validatingCredential));
        showProgressIndicator();
        new Handler().postDelayed( new Runnable()
        {
            @Override
            public void run() {
                autoSign();
            }
        }, 500 );
    }

    public void handleCredentialError( VolleyError error ) {

        // handleResponseError gives a code, and any code other than HTTP_OK opens the credential
        // screen; the progress layout is hidden in every case.
        int returnCode = mAppData.handleResponseError( error );
        if (returnCode != HttpURLConnection.HTTP_OK)
            openCredentialScreen( getResources().getString( R.string.failToValidateCredentail ), Toast.LENGTH_LONG );
         stopProgressIndicator();
    }

    /**
     * Creates a handler on the caller's thread, the main thread from onResume. A short-lived
     * worker thread only posts to that handler, so validateURLAndHost still runs on the main
     * thread after the delay. Exceptions from the post and from validation are swallowed.
     */
    public void delayedStart(final int delay) {
        final Handler handler = new Handler();

        Runnable r = new Runnable() {

            public void run() {
                try {
                    handler.postDelayed(new Runnable(){
                        public void run(){
                            try {
                                validateURLAndHost();

                            }  catch(Exception e){}
                        }

                    }, delay);
                } catch(Exception e){}
            }
        };
        new Thread(r).start();
    }
}
