package com.bravomex.o3control;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.Map;

import org.json.JSONObject;

public class LaunchScreenActivity extends AppCompatActivity {

    /**
     * Delays are in milliseconds, as Handler.postDelayed expects.
     */
    private static final int LOGIN_DELAY_TIME = 5000;
    private static final int CREDENTIAL_DELAY_TIME = 1000;
    private static final int RETRY_DELAY_TIME = 50;

    private static final String AUTHENTICATION_TEMPLATE = "%s/api/auth/appuserlogin";
    private static final String BASIC_AUTHENTICATION_TEMPLATE = "%s/api/auth/basiclogin";
    private static final String API_RESPONSE_FORMAT = "alt";
    private static final String API_ITEM_ID_TYPE = "idType";
    private static final String API_ITEM_USER_ID = "userID";
    private static final String API_ITEM_USER_NAME = "userName";
    private static final String API_ITEM_APP_ID = "appID";
    private static final String API_ITEM_AUTHENTICATION_CODE = "authCode";
    private static final String GOOGLE_SIGN_IN_TYPE = "gmail";
    private static final String DELTA_APP_ID = "YOUR_DELTA_APP_ID";

    /**
     * These are compared against the value returned by handleResponseError.
     */
    private static final int API_WITHOUT_SSL_ERROR = 3;
    private static final int NO_API_TOKEN_ERROR = 5;
    private static final int ACCOUNT_LOCKOUT_ERROR = 6;
    private static final int APPLICATION_REDIRECT_ERROR_301 = 301;
    private static final int APPLICATION_REDIRECT_ERROR_302 = 302;
    private static final int APPLICATION_REDIRECT_ERROR_303 = 303;
    private static final int APPLICATION_REDIRECT_ERROR_307 = 307;

    private ApplicationData mAppData;
    private MediaController mMediaController;
    private VideoView mVideoView;
    private int mVideoPosition;
    private FrameLayout mVideoBackground;
    // Runs the delayed steps on the UI thread; onPause drops them and onResume starts again.
    private final Handler mDelayHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Activate corresponding XML code
        setContentView(R.layout.activity_launch_screen);

        // Create an object for subclass of Application
        mAppData = ((ApplicationData) this.getApplication());

        // Set video pointer to the beginning
        mVideoPosition = 0;

        // Find the masking view that hides the video unless it is playing
        mVideoBackground = findViewById(R.id.o3_video_background);

        // Find the VideoView from XML resource ID
        mVideoView = findViewById(R.id.o3_video_view);

        if (mMediaController == null) {
            // Create an object of media controller class
            mMediaController = new MediaController(LaunchScreenActivity.this);
        }

        try {
            // Set the absolute path of the video file which is going to be played
            mVideoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.o3video));

            // Set an event for completion of video start. MediaPlayer function
            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                // Start video when the MediaPlayer is prepared
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Playback starts only from position 0. Looping is set on each preparation.
                    if (mp.getCurrentPosition() == 0) {
                        // Start video from begining.
                        mp.start();
                    }
                    mp.setLooping(true);
                }
            });

            mVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                // Hide the "masking" view that hides the video unless it is playing.
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    // Monitoring progress of video loading. Activate the code below
                    // when "what" information is equal to "3".
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        // Only rendering start hides the mask. Returning true marks that event as
                        // handled.
                        mVideoBackground.setVisibility(View.GONE);
                        return true;
                    }
                    return false;
                }
            });

        } catch (Exception e) {

            // Video playback is optional; ignore failures
        }

        // Assume playback in normal mode
        mAppData.setDemoMode(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Check server URL was previously used
        if (mAppData.getURL().isEmpty()) {
            // Close this and send to login
            delayValidation(LOGIN_DELAY_TIME);
        } else {
            // Validate stored URL
            validateServer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mDelayHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Routine that determines if we have a valid server address.
     */
    private void validateServer() {
        // Initiate a service to verify the server.
        Uri.Builder uriBuilder;
        String constructedURL;

        // URL info is stored before the URL is built, on every attempt, including redirect
        // retries.
        mAppData.storeURLInfoToPref();
        constructedURL = mAppData.constructURL();
        // A null or empty URL returns without sending a request or starting another screen. The
        // launch screen then stays up with its looping video.
        if (constructedURL == null) {
            return;
        }
        try {
            if (constructedURL.isEmpty()) {
                return;
            }
            // Test for a valid SSL site
            if (URLUtil.isHttpsUrl(constructedURL)) {
                String preParsedURL= String.format(AUTHENTICATION_TEMPLATE, constructedURL);
                uriBuilder = Uri.parse(preParsedURL).buildUpon();
                uriBuilder.appendQueryParameter(API_RESPONSE_FORMAT,"json");
            } else {
                // not a valid secure site.
                startLoginIntent(getResources().getString(R.string.no_ssl_certificate));
                return;
            }
        } catch (Exception e) {
            return;
        }

        // Volley delivers these listeners on the main thread, where starting activities and
        // reading resources take place.
        JsonObjectRequest serverValidationRequest = new JsonObjectRequest
                (Request.Method.GET, uriBuilder.toString(), null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Only a URL that handleURLValidationResponse accepts moves on to
                        // credential checks. Any other response opens the login screen.
                        if (mAppData.handleURLValidationResponse(response))
                        {
                            // Now that we have a verified URL we can verify user credentials.
                            autoSign();
                        }
                        else
                        {
                            startLoginIntent(getResources().getString(R.string.failToConnect));
                        }
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        int resString = R.string.failToConnect;
                        int errorCode = mAppData.handleResponseError(error);

                        // handleResponseError returns either app codes (3, 5, 6) or HTTP redirect
                        // statuses (301, 302, 303, 307), so one switch covers both kinds. Any
                        // other code falls through to the generic failToConnect message.
                        switch (errorCode)
                        {
                            case API_WITHOUT_SSL_ERROR:
                                resString = R.string.no_ssl_certificate;
                                break;

                            case NO_API_TOKEN_ERROR:
                                resString = R.string.no_api_license;
                                break;

                            case APPLICATION_REDIRECT_ERROR_301:
                            case APPLICATION_REDIRECT_ERROR_302:
                            case APPLICATION_REDIRECT_ERROR_303:
                            case APPLICATION_REDIRECT_ERROR_307:
                                // A redirect status is not shown to the user as a failure.
                                // Validation runs again after RETRY_DELAY_TIME (50 ms), which
                                // stores the URL info and rebuilds the URL from mAppData each
                                // time.
                                delayServerValidation(RETRY_DELAY_TIME);
                                return;

                            default:
                                break;
                        }

                        startLoginIntent(getResources().getString(resString));
                    }
                }) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Let the application data inspect the response headers.
                mAppData.handleAuthenticationNetworkHeaderResponse(response);

                return super.parseNetworkResponse(response);
            }
        };

        // add the request to the RequestQueue.
        mAppData.getNetworkRequestQueue().add(serverValidationRequest);
    }

    /**
     * Scheduler used to retry server validation after a redirect.
     */
    private void delayServerValidation(int iTime) {
        // The retry runs on the UI thread.
        Runnable timerTask = new Runnable() {
            @Override
            public void run() {
                // Validate the server again.
                validateServer();
            }
        };

        mDelayHandler.postDelayed(timerTask, iTime);
    }

    /**
     * Delayed launching of server validation or the login screen.
     */
    private void delayValidation(int iTime) {
        //Timer to fake delay
        Runnable timerTask = new Runnable() {
            @Override
            public void run() {
                // Sign-in status is read when the timer fires, not when it is scheduled. So a
                // stored sign-in still leads to server validation even when the URL was empty at
                // resume.
                if (mAppData.getSignInStatus())
                {
                    validateServer();
                }
                else
                {
                    // Abandon this and start the login screen.
                    startLoginIntent("");
                }
            }
        };

        mDelayHandler.postDelayed(timerTask, iTime);
        }

    /**
     * Delayed launching of the credential screen.
     */
    private void delayCredentialScreen(int iTime) {
        //Timer to fake delay
        Runnable timerTask = new Runnable() {
            @Override
            public void run() {
                // Abandon this and start the credential screen.
                startCredentialIntent("");
            }
        };

        mDelayHandler.postDelayed(timerTask, iTime);
    }


    /**
     * Based on parameters sent determines what autologin should be done if any.
     */
    public void autoSign() {
                // When not signed in, the credential screen is shown after a short delay.
                // Otherwise eWEB credentials are used unless Google sign-in was chosen.
                boolean bGoogleOption = !mAppData.isEWEBCredentialType();
                boolean bSignedIn = mAppData.getSignInStatus();

                if (bSignedIn) {
                    if (bGoogleOption) {
                        // If there is no Google client or no last signed-in account, the
                        // credential screen asks for a new sign-in.
                        if (mAppData.getGoogleSignInClient() != null) {
                            // Verify that stored Google credentials are good
                            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
                            if (account != null) {
                                // Update ApplicationData with last value
                                mAppData.setUserName(account.getDisplayName());
                                mAppData.setUserEmail(account.getEmail());
                                mAppData.setUserUri(account.getPhotoUrl());

                                // There had to be a valid account
                                googleCredentialLogin();
                            } else {
                                startCredentialIntent("");
                            }
                        } else {
                            startCredentialIntent("");
                        }
                    } else {
                        // Assume the eWEB was active
                        eWEBCredentialLogin();
                    }
                } else {
                    // When not signed in, the server is already validated, so only credentials are
                    // asked for, after CREDENTIAL_DELAY_TIME (1000 ms).
                    delayCredentialScreen(CREDENTIAL_DELAY_TIME);
                }
    }

    /**
     * Verifies that the user's stored google credentials are good and
     * will be accepted by the Delta servers.
     */
    public void googleCredentialLogin() {
        Uri.Builder uriBuilder;
        String constructedURL;
        // Since this is stored Google values.
        mAppData.setEWEBCredentialType(false);
        mAppData.setSignInState(true);
        mAppData.storeCredentialInfo();
        constructedURL = mAppData.constructURL();

        if (constructedURL == null) {
            return;
        }
        try {
            // An empty stored email returns without a request, and no other screen is started.
            if (constructedURL.isEmpty() || mAppData.getUserEmail().isEmpty()) {
                return;
            }

            uriBuilder= Uri.parse(String.format(AUTHENTICATION_TEMPLATE, constructedURL)).buildUpon();

            uriBuilder.appendQueryParameter(API_ITEM_ID_TYPE, GOOGLE_SIGN_IN_TYPE);
            uriBuilder.appendQueryParameter(API_ITEM_USER_ID, mAppData.getUserEmail());
            uriBuilder.appendQueryParameter(API_ITEM_USER_NAME, mAppData.getUserName());
            uriBuilder.appendQueryParameter(API_ITEM_APP_ID, DELTA_APP_ID);
            // With base URL B the request becomes
            // B/api/auth/appuserlogin?idType=gmail&userID=<email>&userName=<name>&appID=...&authCode=...&alt=json.
            // Uri.Builder encodes each value.
            uriBuilder.appendQueryParameter(API_ITEM_AUTHENTICATION_CODE, mAppData.getAuthorizationCode());
            uriBuilder.appendQueryParameter(API_RESPONSE_FORMAT,"json");
        } catch (Exception e) {
            return;
        }

        JsonObjectRequest credentialRequest = new JsonObjectRequest
                (Request.Method.GET, uriBuilder.toString(), null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (mAppData.handleAuthenticationResponse(response)) {
                            // Signed in again; leave demo mode.
                            mAppData.setDemoMode(false);
                            startRoomListIntent();
                        }
                        else
                            startCredentialIntent(getResources().getString(R.string.failToValidateCredentail));
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any error from the Google login goes to the credential screen. No error
                        // code is inspected on this path.
                        startCredentialIntent(getResources().getString(R.string.failToValidateCredentail));
                    }
                }) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Let the application data inspect the response headers.
                mAppData.handleNetworkHeaderResponse(response);

                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Both login requests take their headers from buildLoginRequestHeader.
                return mAppData.buildLoginRequestHeader();
            }

        };

        // add the request to the RequestQueue.
        mAppData.getNetworkRequestQueue().add(credentialRequest);
    }

    /**
     * Verifies that the user's stored eWEB credentials are good and
     * will be accepted by the Delta servers.
     */
    public void eWEBCredentialLogin() {
        Uri.Builder uriBuilder;
        String constructedURL;
        // Since this is stored eWEB values.
        mAppData.setEWEBCredentialType(true);
        mAppData.setSignInState(true);
        mAppData.storeCredentialInfo();
        constructedURL = mAppData.constructURL();

        // Null and empty are checked before the try, unlike the other two builders, which check
        // empty inside it.
        if (constructedURL == null || constructedURL.isEmpty()) {
            return;
        }
        try {
            // Check for a valid site
            uriBuilder=Uri.parse(String.format(BASIC_AUTHENTICATION_TEMPLATE, constructedURL)).buildUpon();
            uriBuilder.appendQueryParameter(API_RESPONSE_FORMAT,"json");
        } catch (Exception e) {
            return;
        }

        JsonObjectRequest credentialRequest = new JsonObjectRequest
                (Request.Method.GET, uriBuilder.toString(), null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (mAppData.handleAuthenticationResponse(response)) {
                            // Signed in again; leave demo mode.
                            mAppData.setDemoMode(false);
                            startRoomListIntent();
                        }
                        else
                            startCredentialIntent(getResources().getString(R.string.failToValidateCredentail));
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        int errorCode = mAppData.handleResponseError(error);
                        String strAlert;

                        // Check for lockOut reason
                        if (errorCode == ACCOUNT_LOCKOUT_ERROR)
                        {
                            strAlert = getResources().getString(R.string.accountLockOut);
                            startCredentialIntent(strAlert);
                        }
                        else
                        {
                            strAlert = getResources().getString(R.string.failToValidateCredentail);
                            startCredentialIntent(strAlert);

                        }
                    }
                }) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Let the application data inspect the response headers.
                mAppData.handleNetworkHeaderResponse(response);

                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return mAppData.buildLoginRequestHeader();
            }

        };

        // add the request to the RequestQueue.
        mAppData.getNetworkRequestQueue().add(credentialRequest);
    }


    /**
     * Start main screen intent.
     */
    private void startRoomListIntent() {

        // Start main screen intent
        Intent intent = new Intent(LaunchScreenActivity.this, RoomListActivity.class);

        startActivity(intent);
        // finish() removes the launch screen, so Back does not return to it.
        finish();
    }

    /**
     * Start login screen intent passing with error message.
     */
    private void startLoginIntent(String description) {

        // Start login screen intent
        Intent intent = new Intent(LaunchScreenActivity.this, LoginActivity.class);
        // The target screen reads the "ERROR" extra. An empty string means there is no error to
        // show.
        intent.putExtra("ERROR", description);

        startActivity(intent);
        // Every path out of this screen calls finish() after starting the next activity.
        finish();

    }

    /**
     * Start credential screen intent.
     */
    private void startCredentialIntent(String description) {

        // Start credential screen intent
        Intent intent = new Intent(LaunchScreenActivity.this, CredentialActivity.class);
        intent.putExtra("ERROR", description);

        startActivity(intent);
        finish();
    }
}
