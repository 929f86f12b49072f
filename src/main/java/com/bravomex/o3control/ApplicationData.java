/*
 * Holds the app-wide state of a room-control client: the room list, the Bluetooth LE beacons heard
 * nearby, the current room, user credentials and the HTTP request queue. A handler task turns LE
 * scans on and off in turn. Each scan result becomes a BeaconData that goes through an observable
 * back into this object, is merged into the beacon list, and is announced to the other observers.
 * Request builders turn the stored server address and session token into REST URIs and headers,
 * and response handlers parse JSON rooms into RoomContent objects and cookie headers into a new
 * session token. The mAuthReq flag blocks room queries until a fresh token arrives, demo mode
 * swaps in canned rooms, and a persisted periodic job is scheduled at startup.
 */
package com.bravomex.o3control;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Base64;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.auth.FirebaseAuth;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * onCreate registers this object as the observer of mScanBeaconDetected, so update receives every
 * BeaconData built from a scan result. The lists and flags below are changed from the scan
 * callback, the handler task and Volley response listeners.
 */
public class ApplicationData extends Application implements Observer{
    /**
     * Also the tag that addToNetworkRequestQueue sets, so cancelAllNetworkRequest cancels only
     * requests queued through that method. The login and session requests are added straight to
     * the queue with no tag, so a cancel leaves them running.
     */
    static final String TAG = "03-" + ApplicationData.class.getSimpleName();

    private Context mContext;

    /**
     * Room the user is in or last selected. Null means none; getters such as getCurrentRoomName
     * then return an empty string because they catch the null dereference.
     */
    private RoomContent mCurrentRoomContent = null;
    /**
     * Rooms known to the app, filled from server responses or from the demo list. A full refresh
     * in handleRoomListResponse puts a new list object into this field, so a reference taken
     * earlier from getRoomList no longer sees later changes.
     */
    private ArrayList<RoomContent> mRoomContentList = null;
    /**
     * Beacons the scanner actually heard, one entry per MAC. addBeaconToList adds or refreshes
     * entries and cleanStaleBeacon removes the expired ones.
     */
    private ArrayList <BeaconData> mRoomBeaconList = null;
    /**
     * Beacons seen for the first time since the last clearNewlyAddedBeaconList. cleanStaleBeacon
     * does not touch this list, so expired beacons stay here until a caller clears it.
     */
    private ArrayList <BeaconData> mRoomNewlyAddedBeaconList = null;

    /**
     * Canned rooms and beacons, built once in onCreate. setDemoMode copies these same object
     * references into the live lists, so edits made to demo rooms last across demo toggles.
     */
    private ArrayList <RoomContent> mDemoRoomList = null;
    private ArrayList <BeaconData> mDemoBeaconList = null;
    /**
     * Display flag read through isRssiNAgeViewEnable; nothing in this class acts on it.
     */
    private boolean mEnableRssiNAge;
    /**
     * Whether a beacon of the current room was heard recently. It is set true on each such
     * sighting and in setCurrentRoomContent, and set false when such a beacon expires or a refresh
     * loses the room.
     */
    private Boolean mCurrentRoomWithinProximity;
    /**
     * Retry-policy values in milliseconds. Room queries wait up to 10 s and the periodic beacon
     * report only 1 s; NO_RETRY means neither is resent after a timeout.
     */
    static final int NO_RETRY = 0;
    static final int SOCKET_TIMEOUT = 10000;
    static final int SOCKET_TIMEOUT_FOR_PERIODIC = 1000;
    /**
     * Name of the private SharedPreferences file that holds the URL, credentials, sign-in state,
     * session token and help flags.
     */
    static final String PREFERENCE_FILE = "O3 Room Data";
    private boolean mDemo;
    /**
     * Set through setActivityRunning. When true, scans use low-latency mode and pause 5 s between
     * windows; when false, they use low-power mode and pause 5 min.
     */
    private boolean mActivityRunning;

    /**
     * Target of the periodic job. Because the job id is fixed at 0, calling scheduleJob again
     * replaces the earlier job instead of adding a second one.
     */
    private ComponentName mServiceComponent;
    private int mJobId = 0;

    /**
     * Action strings passed to observers. Receivers compare them by content, so the text itself is
     * the contract between sender and listener.
     */
    public static final String NEW_BEACON = "Add Beacon";
    public static final String UPDATE_BEACON = "Update Beacon";
    public static final String CLEAN_BEACON = "Clean Beacon";
    public static final String CURRENT_ROOM_EXPIRED = "Current Room Expired";
    public static final String CURRENT_ROOM_UPDATE = "Current Room Update";

    /**
     * Three observables: one for beacon-list changes, one for current-room changes, and one for
     * raw scan detections that this object itself observes.
     */
    private DataBroadcastObserver mBeaconUpdateObs;
    private DataBroadcastObserver mUpdateCurrentRoomDataObs;
    private BeaconDetectBroadcastObserver mScanBeaconDetected;

    private static BluetoothManager mBluetoothManager;
    /**
     * Null on devices without Bluetooth; isBLESupported checks it before any scanner work.
     */
    public BluetoothAdapter mBtAdapter = null;
    private BluetoothLeScanner mScanner;
    private ScanSettings.Builder mScanSettingsBuilder;
    private ScanSettings mSettings;
    /**
     * Holds the single service-data filter built in onCreate; getScanFilter hands out this same
     * list, not a copy.
     */
    private List<ScanFilter> mFilters;
    /**
     * Tells the next run of mScanBLERunnable what to do: true starts a scan and false stops it.
     * The runnable flips it after every run.
     */
    private boolean mScanning = false;

    /**
     * Created in onCreate, so it posts to the thread that ran onCreate, which for an Application
     * is the main thread.
     */
    private Handler mHandler;
    private SensorManager mSensorManager;
    private Sensor mSigMotion;
    private MotionTriggerEventListener mMotionListener;
    /**
     * Reset to 0 in onCreate and not changed elsewhere in this class; it is public so other
     * classes can count motion triggers.
     */
    public int mCountMotionTrigger;

    /**
     * Stored true when the user turns off the matching help screen. Reads use a default of false,
     * so help shows until it is turned off.
     */
    static final String DISABLE_ACTIVITY_HELP_PREF = "DISABLE_ACTIVITY_HELP_PREF";
    static final String DISABLE_CONTROL_HELP_PREF = "DISABLE_CONTROL_HELP_PREF";
    static final String DISABLE_ROOM_LIST_HELP_PREF = "DISABLE_ROOM_LIST_HELP_PREF";

    /**
     * Activity states; buildRoom marks the server's current activity with POINT_ENABLED.
     */
    static final int POINT_DISABLED = 0;
    static final int POINT_ENABLED = 1;

    /**
     * Service UUID whose service data the scan filter compares.
     */
    private static final ParcelUuid EDDYSTONE_SPEC = ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb");

    /**
     * Scan cycle timing in ms: scan for SCAN_DURATION (10 s), then pause for 5 s while an activity
     * runs or for 5 min otherwise. The job interval is 3 × 300000 = 900000 ms (15 min), with a
     * flex window of 300000 ms (5 min).
     */
    private static final long SCAN_DURATION = 10000;
    private static final long FIVE_SECONDS_SCAN_PERIOD = 5000;
    private static final long FIVE_MINUTES_SCAN_PERIOD = 300000;
    private static final long PERIODIC_REFRESH_FLEX_INTERVAL = (FIVE_MINUTES_SCAN_PERIOD);
    private static final long PERIODIC_REFRESH_INTERVAL = (PERIODIC_REFRESH_FLEX_INTERVAL * 3);
    /**
     * 120000 ms, two minutes; public for use by other classes.
     */
    public static final int PROXIMITY_TIMER = 120000;

    /**
     * Preference keys. USERNAME_PREF holds the server user name for password accounts and the
     * display name for Google accounts, depending on CREDENTIAL_TYPE_PREF.
     */
    static final String URL_PREF = "URL_PREF";
    static final String SIGNIN_STATUS_PREF = "ACCOUNT_STATUS";
    static final String EMAIL_PREF = "ACCOUNT_EMAIL";
    static final String CREDENTIAL_TYPE_PREF = "ACCOUNT_TYPE";
    static final String USERNAME_PREF = "ACCOUNT_USERNAME";
    static final String PASSWORD_PREF = "ACCOUNT_PASSWORD";
    static final String SESSION_ID_PREF = "SESSION_ID_PREF";

    /**
     * Codes 0 to 6 are local results for failures that have no usable HTTP status. The others
     * match HTTP status codes, and handleResponseError and handleCredentialResponseError return
     * them.
     */
    static final int NETWORK_RESP_STATUS_OK = 200;
    static final int NETWORK_RESP_TIMEOUT = 0;
    static final int NETWORK_RESP_UNKNOWN_ERR = 2;
    static final int NETWORK_RESP_SSL_ERR = 3;
    static final int NETWORK_RESP_NO_CONNECTION_ERR =4;
    static final int NETWORK_RESP_NO_API_LICENSE =5;
    static final int NETWORK_RESP_ACCOUNT_LOCKOUT = 6;

    static final int NETWORK_RESP_BAD_REQUEST = 400;
    static final int NETWORK_RESP_UNAUTHORIZED = 401;
    static final int NETWORK_RESP_NOT_FOUND = 404;
    static final int NETWORK_RESP_FOUND = 302;
    static final int NETWORK_RESP_MOVED_PERMANENTLY = 301;
    static final int NETWORK_RESP_SEE_OTHER = 303;
    static final int NETWORK_RESP_TEMPORARY_REDIRECT = 307;
    /**
     * Set true when a redirect is followed and cleared by reinitSomeApplicationData. The redirect
     * base parsed from a Location header is kept in mRedirectEWEBURL.
     */
    private boolean mSSLEnable;
    private String mEWEBURL;
    private String mRedirectEWEBURL;

    /**
     * True while a login is pending or needed. It is set in onCreate and each time
     * buildReauthenticateReq queues a login. Within this class it is cleared only when
     * setSessionToken receives a token that differs from the stored one. While it is true,
     * buildRoomQuery returns null.
     */
    private boolean mAuthReq;
    /**
     * Session id taken from the server's session cookie. It is sent back as that cookie on reads
     * and writes, and EncodeData uses it as the source of the AES IV.
     */
    private String mSessionToken;
    /**
     * Anti-forgery token taken from a login reply body. Google-account users send it as
     * X-CSRF-Token on writes.
     */
    private String mCSRFToken;

    private String mUsername;
    private String mUserPassword;
    /**
     * True for user-name/password accounts that use HTTP Basic auth; false for Google sign-in
     * accounts identified by email.
     */
    private boolean mEWEBCredentialType;

    private String mUserEmailAddress;
    /**
     * Recomputed on every getAuthorizationCode call, so a value stored with setAuthorizationCode
     * is overwritten on the next read.
     */
    private String mAuthorizationCode;
    private String mUserName;
    private Uri mUserUri;
    private GoogleSignInClient mGoogleSignInClient;
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;

    /**
     * Saved under SIGNIN_STATUS_PREF by storeSignInStatusToPref and storeCredentialInfo.
     */
    private boolean mSignInStatus;
    /**
     * Volley queue with a disk cache, created and started in onCreate.
     */
    private RequestQueue mNetworkRequestQueue;
    SharedPreferences mSharedPref;

    /**
     * Base64 text whose decoded bytes become the AES key through generateK and makeSecret.
     */
    static final String dummy = "BASE64_SECRET_KEY_PLACEHOLDER";

    /**
     * Sets things up in a fixed order. The lists and mContext come first because the demo builders
     * and setDemoMode need them. mSessionToken becomes an empty string before loadPrefO3Info calls
     * setSessionToken, and mSharedPref is opened before that call saves the token.
     * setAuthReq(true) runs after loading, so a restored token still leaves a login required.
     */
    @Override
    public void onCreate(){
        super.onCreate();
        mDemo = false;
        mEnableRssiNAge = false;
        mRoomContentList = new ArrayList<RoomContent>();
        mRoomBeaconList = new ArrayList<BeaconData>();
        mRoomNewlyAddedBeaconList = new ArrayList<BeaconData>();
        mContext = this;

        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = mBluetoothManager.getAdapter();
        // The scan-settings builder is made only when Bluetooth is on; SetupBLEScan and the
        // runnable create it later if it is still missing.
        if(mBtAdapter !=null && mBtAdapter.isEnabled()) {
            mScanSettingsBuilder = new ScanSettings.Builder();
        }
        mFilters = new ArrayList<ScanFilter>();

        // Expected service-data bytes for the filter. Java bytes are signed, so byte values above
        // 0x7F are written as negative literals.
        byte[] serviceData = new byte[] {
                (0x00),
                (0x03),
                (-123),
                (-94),
                (-26),
                (0x4e),
                (-67),
                (-52),

                (0x11),
                (-25),
                (-84),
                (-73),
                };

        // Per-byte mask for the filter: where the mask byte is 0 the data byte is ignored, and
        // where it is -0x01 (0xFF) the advertised byte must equal the one above. Both arrays hold
        // 12 bytes, and ScanFilter.Builder rejects a mask whose length differs from the data.
        byte[]serviceDataMask = new byte[] {
                (0x00),
                (0x00),
                (-0x01),
                (-0x01),
                (-0x01),
                (-0x01),
                (-0x01),
                (-0x01),

                (-0x01),
                (-0x01),
                (-0x01),
                (-0x01),
        };

        // Only advertisements under EDDYSTONE_SPEC whose service data passes the mask reach
        // mScanCallback; the system drops the rest before any code here runs.
        ScanFilter eddystoneFilter = new ScanFilter.Builder()
                .setServiceData(EDDYSTONE_SPEC, serviceData, serviceDataMask)
                .build();

        mFilters.add(eddystoneFilter);
        mBeaconUpdateObs = new DataBroadcastObserver();
        mUpdateCurrentRoomDataObs = new DataBroadcastObserver();
        mScanBeaconDetected = new BeaconDetectBroadcastObserver();

        mCountMotionTrigger = 0;
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Null on devices without a significant-motion sensor; requestTriggerSensor checks for
        // that before arming it.
        mSigMotion = mSensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
        mMotionListener = new MotionTriggerEventListener(this);

        mHandler = new Handler();
        // Runs before any activity has reported itself as running, so the first settings use
        // low-power mode. It also sets mScanning, so the first runnable run starts a scan.
        SetupBLEScan();

        // Empty strings instead of null, so contentEquals and isEmpty calls on these fields never
        // meet null before the preferences load.
        mEWEBURL = new String();
        mRedirectEWEBURL = new String();
        mSSLEnable = false;
        mSessionToken = new String();
        mCSRFToken = new String();
        mUsername = new String();
        mUserPassword = new String();
        mEWEBCredentialType = true;

        mUserEmailAddress = new String();
        mAuthorizationCode = new String();

        mSignInStatus = false;
        mCurrentRoomWithinProximity = false;
        // The queue must exist before any request builder runs; getNetworkRequestQueue also
        // creates one if it is missing.
        setupNetworkQueue();

        mAuth = FirebaseAuth.getInstance();
        // The listener only reads the current user. It is attached and removed through
        // registerGoogleAuthListener and unregisterGoogleAuthListener.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
            firebaseAuth.getCurrentUser();
            }
        };

        // Asks for an ID token for the server client id from resources, plus the account email.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestIdToken(getString(R.string.server_id))
                            .requestEmail()
                            .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        mSharedPref = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);

        mDemoRoomList = buildDemoRoomList();
        mDemoBeaconList = buildDemoBeaconList();

        // From here on, each detection sent by broadcastScanBeaconDetected comes back to update
        // and processScanBeacon.
        mScanBeaconDetected.addObserver(this);
        loadPrefO3Info();
        // Starts in live mode: this empties the room list and leaves scanning enabled.
        setDemoMode(false);
        setAuthReq(true);

        //Set Web Service Connection Instance
        mServiceComponent = new ComponentName(this, RoomListScheduleService.class);
        // Schedules the periodic background refresh through RoomListScheduleService; scheduleJob
        // sets the interval.
        scheduleJob();
    }

    public String getURL() {
        return mEWEBURL;
    }

    /**
     * Trims surrounding spaces. A null URL is stored as null; constructURL then fails on isEmpty,
     * catches the exception and returns null.
     */
    public void setURL(String ewebUrl) {
        if(ewebUrl != null){
            mEWEBURL = ewebUrl.trim();
        }
        else{
            mEWEBURL = ewebUrl;
        }
    }

    public Boolean isSSLEnable() {
        return mSSLEnable;
    }

    public void setSSLEnable(Boolean state) {
        mSSLEnable = state;
    }

    public String getSessionToken() {
        return mSessionToken;
    }

    /**
     * Only a token that differs from the stored one is saved and clears mAuthReq, so repeated
     * cookies with the same id cause no writes. A null argument throws at contentEquals. Example:
     * at startup the field holds "" and the saved value is "abc", so "abc" is stored and the auth
     * flag drops; onCreate then sets it again.
     */
    public void setSessionToken(String session) {
        if(!session.contentEquals(mSessionToken) ){
            mSessionToken = session;
            storeSessionIDPref();
            setAuthReq(false);
        }
        mSessionToken = session;
    }

    public String getCSRFToken() {
        return mCSRFToken;
    }

    public void setCSRFToken(String token) {
        mCSRFToken = token;
    }

    public String getUsername() {
        return mUsername;
    }

    /**
     * Trims spaces around the name; null is kept as null.
     */
    public void setUsername(String username) {
        if(username != null) {
            mUsername = username.trim();
        }
        else{
            mUsername = username;
        }
    }

    public String getUserPassword() {
        return mUserPassword;
    }

    public void setUserPassword(String password) {
        mUserPassword = password;
    }

    public GoogleSignInClient getGoogleSignInClient() {
        return mGoogleSignInClient;
    }

    public void setGoogleSignInClient(GoogleSignInClient srcGoogleSignInClient) {
        mGoogleSignInClient = srcGoogleSignInClient;
    }

    public String getUserEmail() {
        return mUserEmailAddress;
    }

    public void setUserEmail(String userEmail) {
        mUserEmailAddress = userEmail;
    }

    public boolean getSignInStatus() {
        return mSignInStatus;
    }

    public void setSignInState(boolean status) {
        mSignInStatus = status;
    }

    public boolean isAuthReq() {
        return mAuthReq;
    }

    public void setAuthReq(boolean status) {
        mAuthReq = status;
    }

    /**
     * Re-encrypts the current email with the current session token on every call, so the code
     * changes whenever the token changes. It is an empty string when encryption fails, for example
     * when the token is shorter than 16 characters.
     */
    public String getAuthorizationCode() {
        encodeCredential();
        return mAuthorizationCode;
    }

    public void setAuthorizationCode(String authCode) {
        mAuthorizationCode = authCode;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String srcUserName) {
        mUserName = srcUserName;
    }

    /**
     * Google accounts use the display name from sign-in; password accounts use the trimmed server
     * user name.
     */
    public String getOccupantName() {
        String occupantName = new String();

        if(isEWEBCredentialType()){
            occupantName = getUsername();
        }
        else{
            occupantName = getUserName();
        }
        return occupantName;
    }

    /**
     * Returns the photo URI only for Google accounts; password accounts get null.
     */
    public Uri getUserPhoto() {
        Uri userUri = null;

        if(!isEWEBCredentialType()){
            userUri = mUserUri;
        }
        return userUri;
    }

    public Uri getUserUri() {
        return mUserUri;
    }

    public void setUserUri(Uri srcUserUri) {
        mUserUri = srcUserUri;
    }

    public boolean isEWEBCredentialType() {
        return mEWEBCredentialType;
    }

    public void setEWEBCredentialType(boolean mEWEBCredentialType) {
        this.mEWEBCredentialType = mEWEBCredentialType;
    }

    public SharedPreferences getSharedPref() {
        return mSharedPref;
    }

    public FirebaseAuth getGoogleAuthInstance() {
        return mAuth;
    }

    /**
     * Must be paired with unregisterGoogleAuthListener, because the same listener instance is
     * added and removed.
     */
    public void registerGoogleAuthListener()
    {
        mAuth.addAuthStateListener(mAuthListener);
    }

    public void unregisterGoogleAuthListener()
    {
        mAuth.removeAuthStateListener(mAuthListener);
    }

    /**
     * Turning demo mode on stops scanning and fills both live lists with the canned objects.
     * Turning it off only empties the room list. The demo beacons stay in the beacon list until
     * clearRoomBeaconList or cleanStaleBeacon removes them, and scanning is not restarted here.
     */
    public void setDemoMode(boolean state){
        mDemo = state;
        if(mDemo) {
            removeAllRunnable();
            mRoomContentList.clear();
            for (RoomContent roomContent : mDemoRoomList) {
                mRoomContentList.add(roomContent);
            }

            mRoomBeaconList.clear();
            for (BeaconData beaconData : mDemoBeaconList) {
                mRoomBeaconList.add(beaconData);
            }
        }
        else{
            mRoomContentList.clear();
        }
    }

    public boolean isDemoModeOn(){
        return mDemo;
    }

    /**
     * True only when an adapter exists and is switched on. getBluetoothLeScanner returns null
     * while Bluetooth is off, so stopScan, restartScan, startAllRunnable and SetupBLEScan check
     * this first.
     */
    public boolean isBLESupported() {

        if (mBtAdapter == null) {
            return false;
        }
        else if(!mBtAdapter.isEnabled()){
            return false;
        }
        return true;
    }

    /**
     * Returns the same callback instance used for every start and stop; stopping a scan needs this
     * exact instance.
     */
    public ScanCallback getBLEScanCallback() {
        return mScanCallback;
    }

    public List<ScanFilter> getScanFilter() {
        return mFilters;
    }

    /**
     * Uses only the active network; a network that exists but is not connected counts as none.
     */
    public boolean hasNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    public void setRssiNAgeViewMode(boolean state){
        mEnableRssiNAge = state;
    }

    public boolean isRssiNAgeViewEnable(){
        return mEnableRssiNAge;
    }

    public RoomContent getCurrentRoomContent() {
        return mCurrentRoomContent;
    }

    public void clearCurrentRoomContent(){
        mCurrentRoomContent = null;
    }

    /**
     * A non-null room gets the application context and marks the user as within proximity. Passing
     * null clears the room but leaves the proximity flag as it was.
     */
    public void setCurrentRoomContent(RoomContent roomContent) {
        mCurrentRoomContent = roomContent;
        if(mCurrentRoomContent != null) {
            mCurrentRoomContent.setContext(mContext);
            mCurrentRoomWithinProximity = true;
        }
    }

    /**
     * Returns the value of the first thermometer in the room's display list. With no current room,
     * no display list or no thermometer the result is 0, because the null dereference or missing
     * match is caught or skipped.
     */
    public float getCurrentRoomTemperature() {
        float temperature = (float)0;

        try {
            ArrayList<ControlPoint> controlList = mCurrentRoomContent.getDisplayPointList();
            for (ControlPoint control : controlList) {
                //Temperature Sensor
                if(control.getControlType() == ControlPoint.THERMOMETER_SENSOR){
                    SensorControlPoint temperatureSensor = (SensorControlPoint)control;
                    temperature = temperatureSensor.getValue();
                    break;
                }
            }
        }
        catch(Exception e){}
        return temperature;
    }

    /**
     * Same search as getCurrentRoomTemperature; returns false when there is no current room or no
     * thermometer.
     */
    public boolean getHideCurrentRoomTemperature() {
        boolean hideTemperature = false;

        try {
            ArrayList<ControlPoint> controlList = mCurrentRoomContent.getDisplayPointList();
            for (ControlPoint control : controlList) {
                //Temperature Sensor
                if(control.getControlType() == ControlPoint.THERMOMETER_SENSOR){
                    SensorControlPoint temperatureSensor = (SensorControlPoint)control;
                    hideTemperature = temperatureSensor.isHidden();
                    break;
                }
            }
        }
        catch(Exception e){}
        return hideTemperature;
    }

    /**
     * Returns the first control whose name equals controlName exactly, or null for a null list or
     * no match. The demo activity presets find their targets by these names.
     */
    public ControlPoint getControlByName(ArrayList<ControlPoint> controlList, String controlName){
        ControlPoint selectedControl = null;

        if(controlList != null){
            for (ControlPoint control : controlList) {
                if(control.getControlName().contentEquals(controlName)){
                    selectedControl = control;
                    break;
                }
            }
        }
        return selectedControl;
    }

    /**
     * Formatted text of the first thermometer, or an empty string when none is found.
     */
    public String getCurrentRoomTemperatureString() {
        String temperature =new String();

        try {
            ArrayList<ControlPoint> controlList = mCurrentRoomContent.getDisplayPointList();

            for (ControlPoint control : controlList) {
                //Temperature Sensor
                if(control.getControlType() == ControlPoint.THERMOMETER_SENSOR){
                    SensorControlPoint temperatureSensor = (SensorControlPoint)control;
                    temperature = temperatureSensor.getValFormattedDisplayString();
                    break;
                }
            }
        }
        catch(Exception e){}
        return temperature;
    }

    /**
     * A room matches only if its name equals the beacon's device name and one of its beacons has
     * the same MAC. Example: a scanned beacon that addBeaconToList renamed to "Room A", with MAC
     * M, finds room "Room A" if that room lists M. A beacon with the right MAC but another name
     * finds nothing.
     */
    public RoomContent getRoomContent(BeaconData beaconData) {
        RoomContent roomContent = null;
        String mac, name;

        mac = beaconData.getMAC();
        name = beaconData.getDeviceName();
        for(RoomContent roomContentListObj: mRoomContentList) {
            if (name.contentEquals(roomContentListObj.getRoomName())){
                for(BeaconData beaconDataListObj: roomContentListObj.getBeaconList()){
                    if(mac.equals(beaconDataListObj.getMAC())){
                        roomContent = roomContentListObj;
                        return roomContent;
                    }
                }
            }
        }
        return roomContent;
    }

    /**
     * Returns the room and its index in mRoomContentList, or null when no room has that id.
     * handleRoomListResponse uses the index to replace a room in place.
     */
    public RoomQuery getRoomContentById(String roomId) {
        RoomContent roomContent = null;
        RoomQuery roomQueryResult = new RoomQuery();

        int index=0, size = mRoomContentList.size();

        for(index =0; index <size; index++) {
            roomContent = mRoomContentList.get(index);

            if(roomContent!= null && roomContent.getId().contentEquals(roomId)){
                roomQueryResult.setRoomContent(roomContent);
                roomQueryResult.setIndex(index);
                return roomQueryResult;
            }
        }
        return null;
    }

    public Boolean isActivityRunning() {
        return mActivityRunning;
    }

    public void setActivityRunning(Boolean state) {
        mActivityRunning = state;
    }

    /**
     * Returns an empty string when there is no current room, because the null dereference is
     * caught.
     */
    public String getCurrentRoomName() {
        String currentRoomName =new String();
        try {
            currentRoomName = mCurrentRoomContent.getRoomName();
        }
        catch(Exception e){}
        return currentRoomName;
    }

    /**
     * Same pattern as getCurrentRoomName; buildCurrentRoomContentReq treats the empty result as
     * "no current room".
     */
    public String getCurrentRoomId() {
        String currentRoomId =new String();
        try {
            currentRoomId = mCurrentRoomContent.getId();
        }
        catch(Exception e){}
        return currentRoomId;
    }

    /**
     * Searches the current room's configured beacons, not the scan list. Returns null when no room
     * is current or the MAC is not configured for it.
     */
    public BeaconData getBeaconInCurrentRoomByMac(String mac) {
        BeaconData currentBeaconData = null;
        ArrayList<BeaconData> beaconList;
        try{
            beaconList = mCurrentRoomContent.getBeaconList();
            for(BeaconData beaconDataListObj: beaconList){
                if(beaconDataListObj.getMAC().contentEquals(mac)){
                    currentBeaconData = beaconDataListObj;
                    return currentBeaconData;
                }
            }
        }
        catch(Exception e){}
        return currentBeaconData;
    }

    /**
     * The result is true exactly when at least one of the current room's beacons is in the scan
     * list and not expired; beacons not heard at all are ignored. Example: beacons A and B are
     * configured, A was heard but has expired, and B was not heard, so the result is false; if B
     * is heard and fresh, it is true. Any exception, including having no current room, gives
     * false.
     */
    public Boolean isCurrentRoomWithinProximity() {
        Boolean isWithinProximity = false;
        Boolean atleastOneValid = false;
        Boolean atleastOneExpired = false;
        BeaconData beaconData = null;
        ArrayList<BeaconData> beaconList;

        try{
            if((beaconList = getCurrentRoomContent().getBeaconList())!=null){
                for(BeaconData beaconDataRoomListObj: beaconList){
                    beaconData = getBeaconFromBLEScanList(beaconDataRoomListObj.getMAC());
                    if(beaconData != null) {
                        if(beaconData.isBeaconExpired()){
                            atleastOneExpired = true;
                        }
                        else{
                            atleastOneValid = true;
                        }
                    }
                }

                if(atleastOneExpired == true && atleastOneValid == false){
                    isWithinProximity = false;
                }
                else if(atleastOneExpired == true && atleastOneValid == true){
                    isWithinProximity = true;
                }
                else if(atleastOneExpired == false && atleastOneValid == true){
                    isWithinProximity = true;
                }
            }
        }
        catch(Exception e){}

        return isWithinProximity;
    }

    /**
     * Returns the live list, not a copy. After a full refresh in handleRoomListResponse, a
     * reference kept from an earlier call points to the old list.
     */
    public ArrayList<RoomContent> getRoomList() {
        return mRoomContentList;
    }

    public void clearRoomList(){
        mRoomContentList.clear();
    }

    /**
     * Builds the list shown to the user from the scanned objects themselves, not copies, and
     * renames each one to the configured beacon's name. This also changes the entry in the scan
     * list. A room whose first configured beacon was not heard is left out.
     */
    public ArrayList<BeaconData> getRoomListAllowed() {
        ArrayList<BeaconData> roomListAllowedToShow = new ArrayList<BeaconData>();

        try {
            for (RoomContent roomContentListObj: mRoomContentList) {
                    for(BeaconData beaconDataListObj: roomContentListObj.getBeaconList()){
                        BeaconData beaconData = getBeaconFromBLEScanList(beaconDataListObj.getMAC());
                        if(beaconData != null) {
                            beaconData.setDeviceName(beaconDataListObj.getDeviceName());
                            roomListAllowedToShow.add(beaconData);
                        }
                        // Only the first beacon of each room is checked
                        break;
                    }
            }
        }
        catch(Exception e){}
        return roomListAllowedToShow;
    }

    /**
     * Uses String.matches, which is a regex match. A MAC made of hex digits and colons holds no
     * regex metacharacters, so this acts as an exact whole-string comparison.
     */
    public BeaconData getBeaconFromBLEScanList(String mac){
        for (BeaconData beaconData: mRoomBeaconList) {
            if (beaconData.getMAC().matches(mac)){
                return beaconData;
            }
        }
        return null;
    }

    /**
     * Live scan list; callers that change it change the scan state seen by every lookup here.
     */
    public ArrayList<BeaconData> getRoomBeaconList() {
        return mRoomBeaconList;
    }

    public void clearRoomBeaconList(){
        mRoomBeaconList.clear();
    }

    /**
     * Same lookup as getBeaconFromBLEScanList, but with a plain content comparison instead of a
     * regex.
     */
    public BeaconData getBeaconByMAC(String mac) {
        for(BeaconData beaconDataListObj: mRoomBeaconList) {
            if(beaconDataListObj.getMAC().contentEquals(mac)){
                return beaconDataListObj;
            }
        }
        return null;
    }

    public ArrayList<BeaconData> getNewlyAddedBeaconList() {
        return mRoomNewlyAddedBeaconList;
    }

    public void clearNewlyAddedBeaconList(){
        mRoomNewlyAddedBeaconList.clear();
    }

    /**
     * Maps a level to a blue value between 255 at level 0 and 100 at maxLevel, with red and green
     * at 0. Example: level 25 of 100 gives ratio 0.75 and blue 100 + round(116.25) = 216. With
     * maxLevel 0 the ratio is 0/0f, which is NaN; Math.round turns NaN into 0, so blue is 100.
     */
    public int generateShadeOfBlueColor(int level, int maxLevel) {
        int r,g,b;
        float colorRatio;
        level = Math.max(0, Math.min(maxLevel, level)); // Clamp to 0 - maxLevel
        colorRatio = (maxLevel - level) / (float)maxLevel;
        r = 0;
        g = 0;
        b = 100 + Math.round(155 * colorRatio);
        if(b > 255)b  = 255;
        return Color.rgb(r, g, b);
    }

    /**
     * commit writes synchronously; every store method here ignores its success result.
     */
    public void storeURLInfoToPref() {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(URL_PREF, getURL());
        editor.commit();
    }

    public void storeSignInStatusToPref() {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean(SIGNIN_STATUS_PREF, getSignInStatus());
        editor.commit();
    }

    public  void setActivityHelpPref(Boolean bDisableHelp) {
        SharedPreferences.Editor activityHelpEditor = mSharedPref.edit();
        activityHelpEditor.putBoolean(DISABLE_ACTIVITY_HELP_PREF, bDisableHelp);
        activityHelpEditor.commit();
    }

    public  void setControlHelpPref(Boolean bDisableHelp) {
        SharedPreferences.Editor controlHelpEditor = mSharedPref.edit();
        controlHelpEditor.putBoolean(DISABLE_CONTROL_HELP_PREF, bDisableHelp);
        controlHelpEditor.commit();
    }

    public  void setRoomListHelpPref(Boolean bDisableHelp) {
        SharedPreferences.Editor roomListHelpEditor = mSharedPref.edit();
        roomListHelpEditor.putBoolean(DISABLE_ROOM_LIST_HELP_PREF, bDisableHelp);
        roomListHelpEditor.commit();
    }

    /**
     * Saves the in-memory token; setSessionToken calls it whenever the token changes.
     */
    public void storeSessionIDPref() {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(SESSION_ID_PREF, mSessionToken);
        editor.commit();
    }

    /**
     * Reads the saved token directly, or an empty string when none is saved; it does not change
     * mSessionToken.
     */
    public String getSessionIDPref() {
        return mSharedPref.getString(SESSION_ID_PREF, new String());
    }

    /**
     * True means the help screen was turned off; the default is false until one of the setters
     * stores a value.
     */
    public Boolean getActivityHelpPref() {
        return mSharedPref.getBoolean(DISABLE_ACTIVITY_HELP_PREF, false);
    }

    public Boolean getControlHelpPref() {
        return mSharedPref.getBoolean(DISABLE_CONTROL_HELP_PREF, false);
    }

    public Boolean getRoomListHelpPref() {
        return mSharedPref.getBoolean(DISABLE_ROOM_LIST_HELP_PREF, false);
    }

    /**
     * Restores the saved URL, the credential type and the fields for that type, then the sign-in
     * state and the session token. setSessionToken saves a restored token again and clears
     * mAuthReq when it differs from the current one; onCreate undoes that right after.
     */
    public void loadPrefO3Info() {
        String defaultString = new String();

        setURL(mSharedPref.getString(URL_PREF, defaultString));
        setEWEBCredentialType(mSharedPref.getBoolean(CREDENTIAL_TYPE_PREF, true));
        if(isEWEBCredentialType()){
            setUsername(mSharedPref.getString(USERNAME_PREF, defaultString));
            setUserPassword(mSharedPref.getString(PASSWORD_PREF, defaultString));
        }
        else{
            setUserEmail(mSharedPref.getString(EMAIL_PREF, defaultString));
            setUserName(mSharedPref.getString(USERNAME_PREF, defaultString));
        }

        setSignInState(mSharedPref.getBoolean(SIGNIN_STATUS_PREF, false));
        setSessionToken(mSharedPref.getString(SESSION_ID_PREF, new String()));
    }

    /**
     * Saves only the fields of the active credential type and blanks the other type's fields, so
     * storing after switching types erases the old account. Sign-in status is saved in the same
     * commit.
     */
    public void storeCredentialInfo() {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean(CREDENTIAL_TYPE_PREF, isEWEBCredentialType());
        if(isEWEBCredentialType()){
            editor.putString(USERNAME_PREF, getUsername());
            editor.putString(PASSWORD_PREF, getUserPassword());
            editor.putString(EMAIL_PREF, "");
        }
        else{
            editor.putString(USERNAME_PREF, "");
            editor.putString(PASSWORD_PREF, "");
            editor.putString(EMAIL_PREF,getUserEmail());
        }

        editor.putBoolean(SIGNIN_STATUS_PREF, getSignInStatus());
        editor.commit();
    }

    /**
     * Clears the user name, password and email in memory and in preferences. It keeps the
     * credential type and the saved sign-in status, and leaves the in-memory Google display name
     * in mUserName unchanged.
     */
    public void clearCredentialInfo() {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean(CREDENTIAL_TYPE_PREF, isEWEBCredentialType());

        setUsername("");
        setUserPassword("");
        setUserEmail("");
        editor.putString(USERNAME_PREF, getUsername());
        editor.putString(PASSWORD_PREF, getUserPassword());
        editor.putString(EMAIL_PREF,getUserEmail());
        editor.commit();
    }

    /**
     * Decodes the Base64 argument and copies its first 32 bytes, one character each, through %c. k
     * is assigned only after the loop, so any exception, such as fewer than 32 decoded bytes or a
     * byte that %c cannot format, returns an empty string.
     */
    private static String generateK(String dummy) {
        String k = new String();
        byte [] manpha;
        StringBuilder builder = new StringBuilder();

        int charNum  = 32, //total bytes required = 32
                numOmitted1 = 0x02,
                numOmitted2 = 0x03,
                omitPos1 = 20,
                omitPos2 = 31,
                omitPos3 = 32;
        try {
            //Obtain manpha from the base64 secret word
            manpha = Base64.decode(dummy.getBytes(), Base64.NO_WRAP);
            for (int countMPCHAPos =0; countMPCHAPos < charNum; countMPCHAPos ++) {
                // This condition always holds, so every byte is kept
                if (countMPCHAPos != numOmitted1 ||
                        countMPCHAPos != numOmitted2 ||
                        countMPCHAPos != omitPos1 ||
                        countMPCHAPos != omitPos2 ||
                        countMPCHAPos != omitPos3) {
                    builder.append(String.format("%c",manpha[countMPCHAPos]));
                }
            }
            k = builder.toString();
        }
        catch(Exception e){
            return k;
        }
        return k;
    }

    /**
     * If generateK returns fewer than 32 characters, substring throws and the exception reaches
     * the catch in EncodeData.
     */
    private static String makeSecret() {
        String secret = new String();

        secret = generateK(dummy);
        secret = secret.substring(0, 32); //Extract first set of 32 bytes
        return secret;
    }

    /**
     * Base64-encodes the UTF-8 text, encrypts that with AES in CBC mode with PKCS5 padding, and
     * returns lowercase hex. The key is the UTF-8 form of makeSecret, 32 bytes when all its
     * characters are below 128. The IV is the token's first 16 characters, 16 bytes for ASCII. Any
     * failure, including a token shorter than 16 characters, returns an empty string.
     */
    private static String EncodeData(String text, String sessionToken) {
        String cipherData = new String();
        try {
            byte[] textData = text.getBytes("utf-8");
            String secret = makeSecret();
            byte[] keyData = secret.getBytes("utf-8");

            String hashKey = new String(sessionToken.substring(0, 16)); //First 16 characters of SessionID
            byte[] hashKeyData = hashKey.getBytes("utf-8");

            textData = Base64.encode(textData, Base64.NO_WRAP);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec k1 = new SecretKeySpec(keyData, "AES");
            IvParameterSpec iv1 = new IvParameterSpec(hashKeyData);

            cipher.init(Cipher.ENCRYPT_MODE, k1, iv1);

            byte[] output = cipher.doFinal(textData);
            // Each byte becomes two hex digits, and a negative Byte prints as its unsigned value,
            // so -1 gives "ff". Example: a 13-byte email Base64-encodes to 20 bytes, is padded to
            // 32, and yields 64 hex characters.
            for(byte c: output){
                cipherData += String.format("%02x", c);
            }
        }
        catch(Exception e){
        }

        return cipherData;
    }

    /**
     * Stores the result in mAuthorizationCode, which Google-account requests send as authCode.
     */
    public void encodeCredential() {
        mAuthorizationCode = EncodeData(mUserEmailAddress, mSessionToken);
    }

    public DataBroadcastObserver getBeaconUpdateObs(){
        return mBeaconUpdateObs;
    }

    /**
     * Every action, NEW_BEACON included, is forwarded to the observers of mBeaconUpdateObs.
     */
    public void broadcastBeaconUpdate(String action){
        if(action.contentEquals(NEW_BEACON)){
            //do nothing
        }
        mBeaconUpdateObs.triggerObservers(action);
    }

    public DataBroadcastObserver getCurrentRoomDataObs(){
        return mUpdateCurrentRoomDataObs;
    }

    public void broadcastCurrentRoomUpdate(String action){
        mUpdateCurrentRoomDataObs.triggerObservers(action);
    }

    /**
     * Hands a freshly scanned beacon to mScanBeaconDetected; onCreate registered this object as
     * its observer, so update then merges it.
     */
    public void broadcastScanBeaconDetected(BeaconData beaconDataScan){
        mScanBeaconDetected.triggerObservers(beaconDataScan);
    }

    /**
     * Only stops the scan loop; the periodic job keeps running.
     */
    public  void removeAllRunnable() {
        stopScan();
    }

    /**
     * Restarts the loop from a clean state. It stops any scan and pending run, rebuilds the
     * settings and sets mScanning so the first run starts a scan, then posts that run at once. It
     * does nothing when Bluetooth is off or in demo mode.
     */
    public void startAllRunnable() {
        if(isBLESupported()) {
            if(!isDemoModeOn()) {
                stopScan();
                SetupBLEScan();
                mHandler.post(mScanBLERunnable);
            }
        }
    }

    /**
     * Returns NEW_BEACON for a first sighting, UPDATE_BEACON for a known MAC, or an empty string
     * for null input or a missing list. A known beacon keeps its existing object; only its
     * averaged RSSI and its timer change.
     */
    public String addBeaconToList(BeaconData bdatScan){
        String action = new String();
        String beaconMAC;
        int beaconRSSI;
        boolean beaconExisting = false;
        if(bdatScan == null){
            return(action);
        }
        if(mRoomBeaconList == null){
            return(action);
        }

        beaconMAC = bdatScan.getMAC();
        beaconRSSI = bdatScan.getRSSI();

        //Check if the beacon is already in the received Beacon List
        // If yes, update the count timer
        for(BeaconData beaconDataListObj: mRoomBeaconList) {
            if(beaconDataListObj.getMAC().matches(beaconMAC)){
                //restart existing beacon countdown
                beaconRSSI = (beaconRSSI + beaconDataListObj.getRSSI())/2;
                beaconDataListObj.restartCountDownTimer(beaconRSSI);

                beaconExisting = true;
                action = UPDATE_BEACON;

                // Copies the configured beacon name onto the scanned entry. The break leaves only
                // the inner loop, so every room is searched and the last room that lists the MAC
                // supplies the name.
                for (RoomContent roomContentObj: mRoomContentList) {
                    //Find if this is a known beacon
                    for(BeaconData beaconDataRoomListObj: roomContentObj.getBeaconList()){
                        if(beaconDataRoomListObj.getMAC().matches(beaconMAC)){
                            beaconDataListObj.setDeviceName(beaconDataRoomListObj.getDeviceName());
                            break;
                        }
                    }
                }
                break;
            }
        }

        // If the beacon is not in the received Beacon List yet, add it
        if(beaconExisting == false){
            // The same object goes into both lists, so later RSSI and name updates show in both.
            mRoomBeaconList.add(bdatScan);
            mRoomNewlyAddedBeaconList.add(bdatScan);
            action = NEW_BEACON;
        }

        // Each sighting of a current-room beacon, new or repeated, sets proximity again and
        // notifies the current-room observers.
        if(getBeaconInCurrentRoomByMac(beaconMAC) !=  null) {
            mCurrentRoomWithinProximity = true;
            broadcastCurrentRoomUpdate(CURRENT_ROOM_UPDATE);
        }
        return(action);
    }

    /**
     * Walks the list from the end so that removing an entry does not shift any entry still to be
     * visited. Example: with three beacons where index 1 has expired, indices 2, 1 and 0 are
     * checked and only index 1 is removed. One CLEAN_BEACON broadcast follows any removals. Each
     * expired current-room beacon clears proximity and sends CURRENT_ROOM_EXPIRED, even if another
     * beacon of that room is still fresh.
     */
    public void cleanStaleBeacon(){
        boolean cleanupPerformed = false;


        if(mRoomBeaconList.isEmpty()){
            return;
        }

        //If any of the beacon in the list has been expired, remove!
        int index = mRoomBeaconList.size();
        for(index--; index>=0; index--){
            BeaconData currentBeaconData;
            currentBeaconData = mRoomBeaconList.get(index);
            if(currentBeaconData.isBeaconExpired()){
                if(getBeaconInCurrentRoomByMac(currentBeaconData.getMAC()) !=  null) {
                    mCurrentRoomWithinProximity = false;
                    broadcastCurrentRoomUpdate(CURRENT_ROOM_EXPIRED);
                }
                mRoomBeaconList.remove(index);
                cleanupPerformed = true;
            }
        }

        //If any of the beacon in the list has been expired, broadcast an update.
        if(cleanupPerformed) {
            broadcastBeaconUpdate(CLEAN_BEACON);
        }
    }

    /**
     * Prepares the scanner and settings and sets mScanning to true, so the next run of the
     * runnable starts scanning. It does not post the runnable itself.
     */
    private void SetupBLEScan() {
        if(isBLESupported()) {
            mScanner = mBtAdapter.getBluetoothLeScanner();
            if(mScanSettingsBuilder == null) {
                mScanSettingsBuilder = new ScanSettings.Builder();
            }
            // Reads the activity state at call time; a later change is picked up when the runnable
            // rebuilds the settings.
            if(isActivityRunning()) {
                mScanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            }
            else {
                mScanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
            }
            mSettings = mScanSettingsBuilder.build();
            mScanning = true;
        }
    }

    /**
     * Unlike startAllRunnable it keeps the current settings builder, but the runnable rebuilds the
     * settings on each run anyway. mScanning is forced true so the posted run starts a scan.
     */
    public void restartScan() {
        try {
            if (isBLESupported()) {
                if (!isDemoModeOn()) {
                    stopScan();
                    mScanning = true;
                    mHandler.post(mScanBLERunnable);
                }
            }
        }
        catch(Exception e){}
    }

    /**
     * Stops the active scan and removes any pending run of the runnable; errors are ignored.
     */
    public void stopScan() {
        try {
            if (isBLESupported()) {
                stopBLEScan();
                mHandler.removeCallbacks(mScanBLERunnable);
            }
        }
        catch(Exception e){}
    }

    /**
     * The device name may be null. The RSSI comes from this single advertisement, and the last
     * constructor argument is 0.
     */
    private void addBeaconDetectedFromScan(ScanResult result) {
        try{
            BluetoothDevice device = result.getDevice();
            String  deviceMAC = device.getAddress();
            String  deviceName = device.getName();
            int  deviceRSSI = result.getRssi();
            broadcastScanBeaconDetected(new BeaconData(deviceMAC, deviceName, deviceRSSI, 0));
        }
        catch(Exception e){}
    }

    /**
     * Casts the payload to BeaconData, matching what broadcastScanBeaconDetected sends.
     */
    @Override
    public void update(Observable obs, Object obj) {
        processScanBeacon((BeaconData)obj);
    }

    private void processScanBeacon(BeaconData bdatScan) {
        String action = new String();

        if(bdatScan == null) {
            return;
        }

        // The action is never null here, so it is passed to the beacon-update observers.
        action = addBeaconToList(bdatScan);
        try {
            if (action == null && action.isEmpty()) {
            }
            else {
                broadcastBeaconUpdate(action);
            }
        }
        catch(Exception e){}
    }

    /**
     * Runs the scan cycle by posting itself again. With mScanning true it starts a scan and, after
     * the flip, returns after SCAN_DURATION. With mScanning false it stops the scan and returns
     * after 5 s or 5 min. Stale beacons are cleaned at both starts and stops.
     */
    private Runnable mScanBLERunnable = new Runnable() {
        @Override
        public void run() {
            // Fetched again on every run. It is null while Bluetooth is off; the start or stop
            // below then throws, and the catch absorbs it.
            mScanner = mBtAdapter.getBluetoothLeScanner();

            if(mScanSettingsBuilder == null) {
                mScanSettingsBuilder = new ScanSettings.Builder();
            }

            // Settings are rebuilt on every run, so a change in activity state takes effect at the
            // next scan window.
            if(isActivityRunning()) {
                mScanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            }
            else {
                mScanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
            }

            mSettings = mScanSettingsBuilder.build();

            try {
                if (mScanning) {
                    cleanStaleBeacon();
                    mScanner.startScan(mFilters, mSettings, mScanCallback);
                } else {
                    mScanner = mBtAdapter.getBluetoothLeScanner();
                    stopBLEScan();
                    cleanStaleBeacon();
                }
                if (mScanner == null) {
                }
            } catch (Exception e) {
            }

            // Flipped even when the start or stop failed, so the cycle keeps going.
            mScanning = !mScanning;

            if (mScanning) {
                if (mActivityRunning) {
                    mHandler.postDelayed(this, FIVE_SECONDS_SCAN_PERIOD);
                } else {
                    //Trigger Sensor Initialized Here -
                    //to help with waking the cpu and
                    //trigger scan during wake state with screen off
                    requestTriggerSensor();
                    // Long pause while no activity is in the foreground.
                    mHandler.postDelayed(this, FIVE_MINUTES_SCAN_PERIOD);
                }
            } else {
                // Length of the scan window; when it ends, the next run stops the scan.
                mHandler.postDelayed(this, SCAN_DURATION);
            }
        }

    };

    /**
     * Each result, single or batched, goes through addBeaconDetectedFromScan; scan failures are
     * only passed to the superclass.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
            super.onScanResult(callbackType, result);

            BluetoothDevice device = result.getDevice();
            try {
                addBeaconDetectedFromScan(result);
            }
            catch(Exception e){}
        }

        @Override
        public void onBatchScanResults(List<android.bluetooth.le.ScanResult> results) {
            for(android.bluetooth.le.ScanResult result : results) {
                addBeaconDetectedFromScan(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    /**
     * The callback must be the same instance that was passed to startScan for the stop to take
     * effect.
     */
    private void stopBLEScan() {
        if(isBLESupported()) {
            mScanner.stopScan(mScanCallback);
        }
    }

    /**
     * Significant motion is a one-shot trigger sensor: the listener fires once and must be armed
     * again. The scan loop arms it again at each background pause.
     */
    public void requestTriggerSensor() {
        if(mSigMotion != null){
            mSensorManager.requestTriggerSensor(mMotionListener, mSigMotion);
        }
    }

    /**
     * Uses a 1 MiB (1024*1024 bytes) disk cache in the app cache directory, over HttpURLConnection
     * through HurlStack. The queue starts immediately so that queued requests run.
     */
    private void setupNetworkQueue() {
        DiskBasedCache cache = new DiskBasedCache(getCacheDir(), 1024*1024);
        BasicNetwork network = new BasicNetwork(new HurlStack());
        mNetworkRequestQueue = new RequestQueue(cache, network);
        mNetworkRequestQueue.start();
    }

    /**
     * Falls back to Volley's default queue if the custom one is missing.
     */
    public RequestQueue getNetworkRequestQueue() {
        if (mNetworkRequestQueue == null) {
            mNetworkRequestQueue = Volley.newRequestQueue(mContext);
        }
        return mNetworkRequestQueue;
    }

    /**
     * Tagging lets cancelAllNetworkRequest find this request later.
     */
    public void addToNetworkRequestQueue(JsonObjectRequest req) {
        req.setTag(TAG);
        getNetworkRequestQueue().add(req);
    }

    public void cancelAllNetworkRequest() {
        if (mNetworkRequestQueue != null) {
            mNetworkRequestQueue.cancelAll(TAG);
        }
    }

    /**
     * Builds text of the form {{"id":"M1","signal":"-70"},{"id":"M2","signal":"-80"}}: each beacon
     * object is joined with commas and the whole is wrapped in one pair of braces. An empty beacon
     * list gives an empty string.
     */
    public String getBeaconsJSONObj() {
        String jsonStringBeaconList = new String();
        String jsonStringBeaconInfo = new String();
        ArrayList<BeaconData> beaconList = mRoomBeaconList;
        if(!beaconList.isEmpty()) {
            for (BeaconData obj : beaconList) {
                JSONObject jsonObjBeaconInfo = new JSONObject();
                try {
                    jsonObjBeaconInfo.put("id", obj.getMAC());
                    jsonObjBeaconInfo.put("signal", Integer.toString(obj.getRSSI()));
                } catch (Exception e) {
                }
                jsonStringBeaconInfo += (jsonStringBeaconInfo.isEmpty() ? "" : ",") + jsonObjBeaconInfo.toString();
            }
            jsonStringBeaconList = "{" + jsonStringBeaconInfo + "}";
        }
        return jsonStringBeaconList;
    }

    public String constructURL() {
        String ewebURL = null;
        try{
            String  rootURL = getURL();
            if(rootURL.isEmpty()) {
                return ewebURL;
            }
            ewebURL = rootURL.toLowerCase();
            if(URLUtil.isHttpUrl(ewebURL)){
                ewebURL = null;
            } else if(!URLUtil.isHttpsUrl(ewebURL)) {
                ewebURL = "https://"+ewebURL;
            }

            if(ewebURL != null){
                // An address that already contains the path anywhere is left as it is.
                if(!ewebURL.contains("/enteliweb")){
                    ewebURL = ewebURL+ "/enteliweb";
                }
            }
        }
        catch(Exception e){ }
        return ewebURL;
    }

    /**
     * Drops server-derived state before a URL or account change: it cancels tagged requests and
     * clears the redirect base, the SSL flag, the rooms, the current room and the scanned beacons.
     * Credentials and the session token are kept.
     */
    public void reinitSomeApplicationData() {
        cancelAllNetworkRequest();
        mRedirectEWEBURL = "";
        mSSLEnable = false;
        clearRoomList();
        clearCurrentRoomContent();
        clearRoomBeaconList();
    }

    /* ========================== Build Query Methods =========================*/
    /* Build Room Query - Report Beacon and Refresh Method*/
    public Uri.Builder buildRoomQuery(String roomId, ArrayList<BeaconData> beaconList) {
        // Returns null in demo mode, while a login is pending, or without a usable server URL. A
        // non-null roomId targets /api/rooms/{id}, and an empty id targets the list endpoint. A
        // null roomId targets the list and adds one beacon[] parameter per beacon, using the scan
        // list when none is given.
        JSONObject jsonObjBeaconInfo = new JSONObject();
        String rootURL = null;
        String ewebURL = null;
        Uri.Builder builder = null;

        if(isDemoModeOn()) {
            return builder;
        }
        if(isAuthReq()) {
            return builder;
        }

        rootURL = constructURL();
        try {
            // A null root from constructURL throws here, and the outer catch returns null.
            if (rootURL.isEmpty()) {
                return builder;
            }
            ewebURL = String.format("%s/api/rooms", rootURL);
            if (roomId != null) {
                if (!roomId.isEmpty()) {
                    ewebURL = String.format("%s/%s", ewebURL, roomId);
                }
                builder = Uri.parse(ewebURL).buildUpon();
            } else {
                builder = Uri.parse(ewebURL).buildUpon();
                if (beaconList == null) {
                    beaconList = mRoomBeaconList;
                }
                if (!beaconList.isEmpty()) {
                    builder = Uri.parse(ewebURL).buildUpon();
                    // One JSONObject is reused; put replaces both keys each time, so each
                    // parameter holds the current beacon's values.
                    for (BeaconData obj : beaconList) {
                        try {
                            jsonObjBeaconInfo.put("id", obj.getMAC());
                            jsonObjBeaconInfo.put("signal", Integer.toString(obj.getRSSI()));
                            builder.appendQueryParameter("beacon[]", jsonObjBeaconInfo.toString());
                        } catch (Exception e) {
                        }
                    }
                }
            }

            // Google-account requests carry the identity fields and a freshly computed authCode;
            // password accounts rely only on the session cookie header.
            if(!isEWEBCredentialType()){
                builder.appendQueryParameter("idType", "gmail");
                builder.appendQueryParameter("userID", this.getUserEmail());
                builder.appendQueryParameter("userName", this.getUserName());
                builder.appendQueryParameter("appID", "APP_ID_PLACEHOLDER");
                builder.appendQueryParameter("authCode", this.getAuthorizationCode());
            }

            builder.appendQueryParameter("alt", "json");
        }
        catch (Exception e) {
            return null;
        }
        return builder;
    }

    /* Querying the report beacon data */
    public void reportBeacons(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Reports scanned beacons to the room list endpoint with a 1 s timeout and no retry.
        // Nothing is sent when buildRoomQuery returns null, and the listeners are then never
        // called. Response headers may carry a new session cookie.
        JsonObjectRequest beaconsReport;
        Uri.Builder builder = null;
        builder = buildRoomQuery(null, getRoomBeaconList());
        if(builder == null) {
            return;
        }
        beaconsReport =new JsonObjectRequest(Request.Method.GET, builder.toString(), null,
                listener, errorListener) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // The cookie header is read before the body is parsed, so the token is updated
                // even if the body fails to parse.
                handleNetworkHeaderResponse(response);
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return buildReadRequestHeader();
            }
        };

        beaconsReport.setRetryPolicy(new DefaultRetryPolicy(
                SOCKET_TIMEOUT_FOR_PERIODIC,
                NO_RETRY,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        addToNetworkRequestQueue(beaconsReport);
    }

    /* Building activity request query */
    public Uri.Builder buildActivityReq() {
        // Targets the current room's activity resource. Unlike buildRoomQuery it does not check
        // mAuthReq. It returns null in demo mode, without a current room, or when constructURL
        // yields null and the resulting exception is caught.
        String rootURL = null;
        String ewebURL = null;
        Uri.Builder builder = null;
        RoomContent roomContent = getCurrentRoomContent();

        if(isDemoModeOn()) {
            return builder;
        }
        if(roomContent == null) {
            return builder;
        }
        rootURL = constructURL();
        try {
            String roomId = roomContent.getId();
            if(!rootURL.isEmpty()) {
                ewebURL = String.format("%s/api/rooms/" + roomId +
                        "/currentactivity", rootURL);
                builder = Uri.parse(ewebURL).buildUpon();
                builder.appendQueryParameter("alt", "json");
            }
        }
        catch (Exception e) { }
        return builder;
    }

    /* Building setpoint request query */
    public Uri.Builder buildSetpointControlReq(ControlPointTemperatureSetpoint ctlSetPoint) {
        // The path ends in offset or in temp+sp, because URLEncoder form-encodes the space as a
        // plus sign. Any other setpoint type, or a missing component id, returns null.
        String rootURL = null;
        String ewebURL = null;
        Uri.Builder builder = null;
        RoomContent roomContent = getCurrentRoomContent();
        String setpointType = new String();
        int controlType = 0;

        if(isDemoModeOn()) {
            return builder;
        }
        if(ctlSetPoint == null || roomContent == null) {
            return builder;
        }

        try {
            rootURL = constructURL();
            if (rootURL.isEmpty()) {
                return builder;
            }

            String componentId = ctlSetPoint.getId();
            if (componentId == null || componentId.isEmpty()) {
                return null;
            }

            controlType = ctlSetPoint.getTemperatureSetpointType();
            switch (controlType) {
                // Offset control
                case ControlPointTemperatureSetpoint.OFFSET_SETPOINT: {
                    setpointType = "offset";
                }
                break;

                // Setpoint control
                case ControlPointTemperatureSetpoint.ACTUAL_SETPOINT: {
                    setpointType = URLEncoder.encode("temp sp");
                }
                break;

                default:
                    return null;
            }

            String roomId = roomContent.getId();
            ewebURL = String.format("%s/api/rooms/" + roomId +
                    "/components/" + componentId +
                    "/controlpoints" + "/" + setpointType, rootURL);
            builder = Uri.parse(ewebURL).buildUpon();
            builder.appendQueryParameter("alt", "json");
        }
        catch (Exception e) { }
        return builder;
    }

    /* Building light request query */
    public Uri.Builder buildLightControlReq(ControlPointLight ctlLight) {
        // Targets the component's controlpoints resource with no subtype segment; returns null
        // without a room, a control, a URL or a component id.
        String rootURL = null;
        String ewebURL = null;
        Uri.Builder builder = null;
        RoomContent roomContent = getCurrentRoomContent();

        if(isDemoModeOn()) {
            return builder;
        }
        if(ctlLight == null || roomContent == null) {
            return builder;
        }

        try {
            rootURL = constructURL();
            if (rootURL.isEmpty()) {
                return builder;
            }

            String componentId = ctlLight.getId();
            if (componentId == null || componentId.isEmpty()) {
                return null;
            }
            String roomId = roomContent.getId();
            ewebURL = String.format("%s/api/rooms/" + roomId +
                    "/components/" + componentId +
                    "/controlpoints", rootURL);
            builder = Uri.parse(ewebURL).buildUpon();
            builder.appendQueryParameter("alt", "json");
        }
        catch (Exception e) { }
        return builder;
    }

    /* Building Fan request query */
    public Uri.Builder buildFanControlReq(ControlPoint ctlFan) {
        // Same checks as the light builder, with a fan segment added to the path.
        String rootURL = null;
        String ewebURL = null;
        Uri.Builder builder = null;
        RoomContent roomContent = getCurrentRoomContent();

        if(isDemoModeOn()) {
            return builder;
        }
        if(roomContent == null || ctlFan == null) {
            return builder;
        }

        rootURL = constructURL();
        try {
            if (rootURL.isEmpty()) {
                return builder;
            }
            String componentId = ctlFan.getId();
            if (componentId == null || componentId.isEmpty()) {
                return null;
            }

            String roomId = roomContent.getId();
            ewebURL = String.format("%s/api/rooms/" + roomId +
                    "/components/" + componentId +
                    "/controlpoints" + "/fan", rootURL);
            builder = Uri.parse(ewebURL).buildUpon();
            builder.appendQueryParameter("alt", "json");
        }
        catch (Exception e) { }
        return builder;
    }

    /* Building Blind Position and Angle request query */
    public Uri.Builder buildBlindControlReq(ControlPointBlind ctlBlind) {
        // Roller blinds get the position segment and slat blinds the angle segment. Combined and
        // unknown types get an empty segment, which leaves a trailing slash after controlpoints.
        String rootURL = null;
        String ewebURL = null;
        String blindType = new String();
        Uri.Builder builder = null;
        RoomContent roomContent = getCurrentRoomContent();

        if(isDemoModeOn()) {
            return builder;
        }
        if(roomContent == null || ctlBlind == null) {
            return builder;
        }
        try {
            rootURL = constructURL();
            if (rootURL.isEmpty()) {
                return builder;
            }
            String componentId = ctlBlind.getId();
            if (componentId == null || componentId.isEmpty()) {
                return null;
            }

            String roomId = roomContent.getId();
            int controlType = ctlBlind.getBlindType();
            switch (controlType) {
                // Position control
                case ControlPointBlind.ROLLER_BLIND: {
                    blindType = "position";
                }
                break;

                // Angle control
                case ControlPointBlind.SLAT_BLIND: {
                    blindType = "angle";
                }
                break;

                // Position and angle control
                case ControlPointBlind.POSITION_WITH_ANGLE_BLIND:
                default:
                    blindType = "";
            }

            ewebURL = String.format("%s/api/rooms/" + roomId +
                    "/components/" + componentId +
                    "/controlpoints" + "/" + blindType, rootURL);
            builder = Uri.parse(ewebURL).buildUpon();
            builder.appendQueryParameter("alt", "json");
        }
        catch (Exception e) { }
        return builder;
    }

    /* ========================== Network Operation Methods =========================*/
    /* Setup Login Request */
    public void buildReauthenticateReq(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        // Queues a login: Basic login for password accounts, app-user login with Google identity
        // parameters otherwise. Null listeners are replaced by defaults that store the CSRF token
        // or ignore errors. mAuthReq is set just before queueing, so room queries stay blocked
        // until a new session cookie arrives. The request has immediate priority, a 2.5 s timeout
        // and no tag.
        String rootURL = null;
        String ewebURL = null;
        JsonObjectRequest re_authenticateReq = null;
        Uri.Builder builder = null;
        if(isDemoModeOn()) {
            return;
        }
        if(listener == null) {
            listener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    handleAuthenticationResponse(response);
                }
            };
        }

        if(errorListener == null) {
            errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    String errStr;
                    NetworkResponse response = error.networkResponse;
                    try {
                        errStr = new String(response.data, "UTF-8");
                    } catch (Exception e){
                    }
                }
            };
        }

        rootURL = constructURL();
        try {
            if (rootURL.isEmpty()) {
                return;
            }
            // The endpoint depends on the credential type; the header built by
            // buildLoginRequestHeader changes to match.
            if (isEWEBCredentialType()){
                ewebURL = String.format("%s/api/auth/basiclogin", rootURL);
            }
            else{
                ewebURL = String.format("%s/api/auth/appuserlogin", rootURL);
            }
            builder = Uri.parse(ewebURL).buildUpon();

            if(!isEWEBCredentialType()){
                builder.appendQueryParameter("idType", "gmail");
                builder.appendQueryParameter("userID", this.getUserEmail());
                builder.appendQueryParameter("userName", this.getUserName());
                builder.appendQueryParameter("appID", "APP_ID_PLACEHOLDER");
                builder.appendQueryParameter("authCode", this.getAuthorizationCode());
            }

            builder.appendQueryParameter("alt", "json");
        }
        catch(Exception e){
            return;
        }

        re_authenticateReq =new JsonObjectRequest(Request.Method.GET, builder.toString(), null,
                listener, errorListener)
        {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                handleAuthenticationNetworkHeaderResponse(response);
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return buildLoginRequestHeader();
            }

            @Override
            public Request.Priority getPriority() {
                return Request.Priority.IMMEDIATE;
            }
        };

        mAuthReq = true;
        re_authenticateReq.setRetryPolicy(new DefaultRetryPolicy(
                2500,
                NO_RETRY,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        getNetworkRequestQueue().add(re_authenticateReq);
    }

    /* Setup Refresh SessionID Request */
    public void buildRefreshSessionIDReq(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){

        if(isDemoModeOn()) {
            return;
        }
        String rootURL = null;
        String ewebURL = null;
        JsonObjectRequest refreshSessionIDReq = null;
        Uri.Builder builder = null;
        if(listener == null) {
            listener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    handleURLValidationResponse(response);
                    // The login is queued whatever the validation result, so any successful reply
                    // moves on to login.
                    buildReauthenticateReq(null, null);
                }
            };
        }

        if(errorListener == null) {
            errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse response = error.networkResponse;
                }
            };
        }

        rootURL = constructURL();
        try {
            if (rootURL.isEmpty()) {
                return;
            }
            ewebURL = String.format("%s/api/auth/appuserlogin", rootURL);

            builder = Uri.parse(ewebURL).buildUpon();
            builder.appendQueryParameter("alt", "json");
        }
        catch(Exception e){
            return;
        }

        refreshSessionIDReq =new JsonObjectRequest(Request.Method.GET, builder.toString(), null, listener, errorListener)
        {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                handleAuthenticationNetworkHeaderResponse(response);
                return super.parseNetworkResponse(response);
            }

            @Override
            public Request.Priority getPriority() {
                return Request.Priority.IMMEDIATE;
            }
        };
        refreshSessionIDReq.setRetryPolicy(new DefaultRetryPolicy(2500, NO_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getNetworkRequestQueue().add(refreshSessionIDReq);
    }

    /* Do a dummy GET request to obtain sessionID upon server reliaunch */
    public void buildGetSessionIDReq(){

        // Same probe as buildRefreshSessionIDReq but without a follow-up: its listeners only
        // validate or ignore the reply, and no login is queued.
        if(isDemoModeOn()) {
            return;
        }
        String rootURL = null;
        String ewebURL = null;
        JsonObjectRequest getSessionIDReq = null;
        Uri.Builder builder = null;
        rootURL = constructURL();
        try {
            if (rootURL.isEmpty()) {
                return;
            }
            ewebURL = String.format("%s/api/auth/appuserlogin", rootURL);

            builder = Uri.parse(ewebURL).buildUpon();
            builder.appendQueryParameter("alt", "json");
        }
        catch (Exception e) {
            return;
        }

        getSessionIDReq =new JsonObjectRequest(Request.Method.GET, builder.toString(), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handleURLValidationResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) { }
                })
        {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                handleAuthenticationNetworkHeaderResponse(response);
                return super.parseNetworkResponse(response);
            }

            @Override
            public Request.Priority getPriority() {
                return Request.Priority.IMMEDIATE;
            }
        };
        getSessionIDReq.setRetryPolicy(new DefaultRetryPolicy(2500, NO_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getNetworkRequestQueue().add(getSessionIDReq);
    }

    /* Static room query method */
    public boolean buildCurrentRoomContentReq(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        // Returns true only when a request was queued. It returns false in demo mode, without a
        // current room id, or when buildRoomQuery declines, for example while mAuthReq is set. The
        // default listener applies the reply through handleRoomIDResponse.
        Uri.Builder builder = null;
        JsonObjectRequest roomQueryRequest = null;

        String currentRoomID = getCurrentRoomId();
        if(isDemoModeOn()) {
            return false;
        }
        if (!currentRoomID.isEmpty()) {
            if(listener == null) {
                listener = new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handleRoomIDResponse(response);
                    }
                };
            }

            if(errorListener == null) {
                errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                };
            }

            builder = buildRoomQuery(currentRoomID, null);
            if(builder == null) {
                return false;
            }

            roomQueryRequest =new JsonObjectRequest(Request.Method.GET, builder.toString(), null,
                    listener, errorListener) {
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    handleNetworkHeaderResponse(response);
                    return super.parseNetworkResponse(response);
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return buildReadRequestHeader();
                }

                @Override
                public Request.Priority getPriority() {
                    return Request.Priority.IMMEDIATE;
                }
            };

            // Longer 10 s timeout than the periodic beacon report, still with no retry.
            roomQueryRequest.setRetryPolicy(new DefaultRetryPolicy(
                    SOCKET_TIMEOUT,
                    NO_RETRY,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            addToNetworkRequestQueue(roomQueryRequest);
        }
        else {
            Log.d(TAG, "Current Room expired");
            return false;
        }
        return true;
    }

    /* Header setting for Room Read query OR Report Beacon */
    public Map<String, String> buildReadRequestHeader() {
        // Sends the session token as the session cookie.
        Map headers = new HashMap<String, String>();
        headers.put("Cookie", "enteliWebID=" + getSessionToken());
        return headers;
    }

    /* Header setting for Login Request */
    public Map<String, String> buildLoginRequestHeader() {
        // Example: user "a" with password "b" sends "Basic YTpi", which is the Base64 of "a:b".
        // Google accounts send the session cookie instead.
        Map headers = new HashMap<String, String>();
        if(isEWEBCredentialType()){
            String userName = getUsername();
            String password = getUserPassword();
            try{
                headers.put("Authorization", "Basic " +
                        Base64.encodeToString((userName + ":" + password).getBytes("UTF-8"),
                                Base64.NO_WRAP));
            }
            catch(Exception e) {
            }
        }
        else{
            headers.put("Cookie", "enteliWebID=" + getSessionToken());
        }
        return headers;
    }

    /* Header setting for WriteControl Request */
    public Map<String, String> buildWriteRequestHeader() {
        // Password accounts send Basic credentials and the cookie; Google accounts send the cookie
        // and the CSRF token from the last login reply.
        Map headers = new HashMap<String, String>();
        if(isEWEBCredentialType()){
            String userName = getUsername();
            String password = getUserPassword();
            try {
                headers.put("Authorization", "Basic " +
                        Base64.encodeToString((userName + ":" + password).getBytes("UTF-8"),
                                Base64.NO_WRAP));
                headers.put("Cookie", "enteliWebID=" + getSessionToken());
            }
            catch(Exception e) {
            }
        }
        else{
            headers.put("Cookie", "enteliWebID=" + getSessionToken());
            headers.put("X-CSRF-Token", getCSRFToken());
        }
        return headers;
    }

    /* Response handling for building query */
    public void handleNetworkHeaderResponse(NetworkResponse response) {

        // Scans the headers for a Set-Cookie that holds the session cookie, then takes the text
        // after the first = in the matching segment. Example: a value shaped like "<session
        // cookie>=abc123; path=/; secure" splits on semicolons and yields "abc123". Only the first
        // such header is used.
        for(Header header: response.allHeaders){
            String headerName = header.getName();
            if (headerName.contains("Set-Cookie")) {
                String headerKeyValue = header.getValue();
                // headerKey should have a cookie header to collect
                if (headerKeyValue.contains("enteliWebID")) {
                    //e.g. enteliWebID=<session id>; path=/enteliWeb; secure; HttpOnly
                    String[] cookieValuesList = headerKeyValue.split(";");
                    for(String cookieValues:cookieValuesList) {
                        if(cookieValues.contains("enteliWebID")) {
                            int startIndexToTrim = cookieValues.indexOf("=")+1; // place after equal sign
                            setSessionToken(cookieValues.substring(startIndexToTrim));
                            break;
                        }
                    }
                    break; //There shouldn't be more than one cookie header identifier for enteliWeb
                }
            }
        }
    }

    /* Response handling for Get SessionID */
    public Boolean handleURLValidationResponse(JSONObject response) {
        // True only when the reply's errorText is the missing-parameter rejection. The probe sends
        // no parameters beyond the format, so that error shows the endpoint answered. Any other
        // reply gives false.
        Boolean urlValidationResult = false;
        String errorcode = new String();

        try {
            //Expecting ErrorCode
            errorcode = getElementVal(response, "errorText");
            if(errorcode.contentEquals("QERR_CLASS_COMMUNICATION::QERR_CODE_REJECT_MISSING_PARAMETER")) {
                urlValidationResult = true;
            }
        } catch (Exception e) {
        }
        return urlValidationResult;
    }

    /* Response handling for Login Request */
    public Boolean handleAuthenticationResponse(JSONObject response) {
        // Stores the first _csrfToken member and returns true; returns false when the reply has
        // none.
        Iterator<String> keys;
        String objKey;
        keys = response.keys();
        while (keys.hasNext()) {
            objKey = keys.next();

            if (objKey.contentEquals("_csrfToken")){
                try{
                    setCSRFToken(response.getString(objKey));
                    return true;
                } catch (Exception e){
                }
            }
        }
        return false;
    }

    /* Response handling for Login Request to obtain the session ID */
    public void handleAuthenticationNetworkHeaderResponse(NetworkResponse response) {
        // Same cookie extraction as handleNetworkHeaderResponse, applied to login and probe
        // replies.
        for(Header header: response.allHeaders){
            String headerName = header.getName();
            if (headerName.contains("Set-Cookie")) {
                String headerKeyValue = header.getValue();
                // headerKey should have a cookie header to collect
                if (headerKeyValue.contains("enteliWebID")) {
                    //e.g. enteliWebID=<session id>; path=/enteliWeb; secure; HttpOnly
                    String[] cookieValuesList = headerKeyValue.split(";");
                    for(String cookieValues:cookieValuesList) {
                        if(cookieValues.contains("enteliWebID")) {
                            int startIndexToTrim = cookieValues.indexOf("=")+1; // place after equal sign
                            setSessionToken(cookieValues.substring(startIndexToTrim));
                            break;
                        }
                    }
                    break; //There shouldn't be more than one cookie header identifier for enteliWeb
                }
            }
        }
    }

    /* Response handling for Room List query */
    public void handleRoomListResponse(JSONObject response, Boolean isUpdate) {
        // Accepts only a reply whose first key is $base with the value List, relying on the keys
        // coming back in the order the reply lists them. Every other member is parsed with
        // buildRoom, and rooms that fail to parse are dropped.
        Iterator<String> keys;
        String objKey;
        keys = response.keys();
        ArrayList<RoomContent> newRoomList = new ArrayList<RoomContent>();
        RoomContent roomContent = null;
        RoomContent newCurrentRoomContent = null;

        String currentRoomID = getCurrentRoomId();
        RoomQuery roomQueryResult =  new RoomQuery();

        if (keys.hasNext()) {
            objKey = keys.next();
            if (objKey.contentEquals("$base")) {
                try {
                    objKey = response.getString(objKey);
                    if (objKey.contentEquals("List")) {
                        while (keys.hasNext()) {
                            objKey = keys.next();
                            if (objKey.contentEquals("$base")) {
                                continue;
                            }
                            //Extracts each rooms data
                            try {
                                JSONObject obj = response.getJSONObject(objKey);
                                roomContent = buildRoom(obj);
                                if (roomContent != null) {
                                    newRoomList.add(roomContent);
                                    if (currentRoomID != null) {
                                        if (roomContent.getId().contentEquals(currentRoomID) && !currentRoomID.isEmpty()) {
                                            newCurrentRoomContent = roomContent;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }

                        }
                    }
                } catch (Exception e) {
                }
            }
        }

        // An empty or unparsable reply leaves the list and the current room unchanged.
        if(!newRoomList.isEmpty()) {
            // An update merges by id: known ids are replaced at their index, new ids are appended,
            // and rooms missing from the reply are kept. A full refresh replaces the whole list
            // instead.
            if(isUpdate){
                for(RoomContent roomContentNew : newRoomList){
                    roomQueryResult = getRoomContentById(roomContentNew.getId());
                    if(roomQueryResult !=null){
                        if (roomQueryResult.getRoom() == null) {
                            mRoomContentList.add(roomContentNew);
                        }
                        else{
                            mRoomContentList.set(roomQueryResult.getIndex(), roomContentNew);
                        }
                    }
                    else{
                        mRoomContentList.add(roomContentNew);
                    }
                }

            }
            else{
                mRoomContentList.clear();
                mRoomContentList = (ArrayList<RoomContent>) newRoomList.clone();
                Log.d(TAG, "RoomList Update from eWEB!");
            }
            // Proximity is judged on the old room's beacons before setCurrentRoomContent, which
            // forces the flag true; if those beacons were not in range, the flag is set back to
            // false. In both cases observers get CURRENT_ROOM_UPDATE, and the new object replaces
            // the old current room.
            if(newCurrentRoomContent != null){
                if(isCurrentRoomWithinProximity()) {
                    setCurrentRoomContent(newCurrentRoomContent);
                }
                else{
                    setCurrentRoomContent(newCurrentRoomContent);
                    mCurrentRoomWithinProximity = false;
                }
                broadcastCurrentRoomUpdate(CURRENT_ROOM_UPDATE);
            }
            else {
                // The current room is missing from the reply, so observers are told it expired;
                // the room object itself stays set.
                if(getCurrentRoomContent() != null) {
                    mCurrentRoomWithinProximity = false;
                    broadcastCurrentRoomUpdate(CURRENT_ROOM_EXPIRED);
                }
            }
        }
    }

    /* Response handling for Specific Room ID query */
    public void handleRoomIDResponse(JSONObject response) {
        //Extracts each rooms data
        RoomContent roomContent = null;
        // Parses a single-room reply and accepts it only if its id equals the current room's.
        // Otherwise, including on a parse failure, proximity is cleared and CURRENT_ROOM_EXPIRED
        // is broadcast. Proximity is handled the same way as in handleRoomListResponse.
        RoomContent currentRoomContent = null;
        String currentRoomID = getCurrentRoomId();
        try {
            if (!currentRoomID.isEmpty()) {
                roomContent = buildRoom(response);
                if (currentRoomID != null) {
                    if (roomContent != null && roomContent.getId().contentEquals(currentRoomID)) {
                        currentRoomContent = roomContent;
                    }
                }
            }

        } catch (Exception e) {}
        if(currentRoomContent != null) {
            if(isCurrentRoomWithinProximity()) {
                setCurrentRoomContent(currentRoomContent);
            }
            else{
                setCurrentRoomContent(currentRoomContent);
                mCurrentRoomWithinProximity = false;
            }
            broadcastCurrentRoomUpdate(CURRENT_ROOM_UPDATE);
        }
        else {
            mCurrentRoomWithinProximity = false;
            broadcastCurrentRoomUpdate(CURRENT_ROOM_EXPIRED);
        }
    }

    /* Response handling for PUT changes */
    public int handlePutResponse(JSONObject response) {
        // Reads the error member as an integer. A missing member gives "" and a
        // NumberFormatException, which shows the exception toast and returns 0. Any value other
        // than -1 shows the failure toast.
        int errorCode = 0;

        try {
            errorCode = Integer.parseInt(getElementVal(response, "error"));
            // -1 means the control was set without error
            if (errorCode != -1) {
                Toast.makeText(getApplicationContext(), this.getResources().
                        getString(R.string.set_control_fail), Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception e) {
            Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.fail_with_exception), Toast.LENGTH_LONG).show();
        }
        return errorCode;
    }

    /* Response handling when the error is being detected */
    public int handleResponseError(VolleyError error) {
        // Without an HTTP response, the error is classified by its text: a timeout gives 0, an SSL
        // problem 3, and other no-connection errors 4. Example: a NoConnectionError wrapping a
        // ConnectException that says "Connection refused" but not "Network is unreachable" returns
        // 3. Any other error without a response also returns 0.
        String errStr = new String();

        NetworkResponse response = error.networkResponse;

        if (response == null) {
            errStr = error.toString();
            // Catches exception due to timeout
            if (errStr.contains("com.android.volley.TimeoutError")) {
                return NETWORK_RESP_TIMEOUT;
            }
            // Catches exception due to a suspected invalid SSL Certificate
            if (errStr.contains("com.android.volley.NoConnectionError")) {
                if (errStr.contains("javax.net.ssl")) {
                    return NETWORK_RESP_SSL_ERR;
                } else if (errStr.contains("java.net.ConnectException")){
                    if(errStr.contains("Network is unreachable") ||
                            !errStr.contains("Connection refused")){
                        // ENETUNREACH error will have no response
                        return NETWORK_RESP_NO_CONNECTION_ERR;
                    }
                    return NETWORK_RESP_SSL_ERR;
                }
                return NETWORK_RESP_NO_CONNECTION_ERR;
            }
            return NETWORK_RESP_TIMEOUT;
        }

        int statusCode = response.statusCode;
        switch (statusCode) {
            // A 400 whose body mentions the API license becomes code 5; other 400s keep their
            // status and fall through to the body check below.
            case NETWORK_RESP_BAD_REQUEST: {
                if(response.data != null){
                    try {
                        errStr = new String(response.data, "UTF-8");
                        if(errStr.contains("APPS license")) {
                            statusCode = NETWORK_RESP_NO_API_LICENSE;
                        }
                    } catch (Exception e){ }
                 }
            }
            break;

            // Starts a login only if none is pending. For password accounts buildReauthenticateReq
            // sets mAuthReq at once, so later 401 replies do not queue another login until a new
            // token clears it. The status stays 401 unless the body reports a lockout.
            case NETWORK_RESP_UNAUTHORIZED:
                if (!isAuthReq()){
                    if(isEWEBCredentialType()){
                        buildReauthenticateReq(null, null);
                    }
                    else{
                        buildRefreshSessionIDReq(null, null);
                    }
                }
                break;

            // For redirects, the Location value loses its ?alt=json, is cut before the fixed path
            // to keep only the base, SSL is marked enabled, and the status is returned at once
            // without the body check.
            case NETWORK_RESP_FOUND:
            case NETWORK_RESP_MOVED_PERMANENTLY:
            case NETWORK_RESP_SEE_OTHER:
            case NETWORK_RESP_TEMPORARY_REDIRECT:
                try {
                    if (response.allHeaders != null && !response.allHeaders.isEmpty()) {
                        for (Header header : response.allHeaders) {
                            String headerName = header.getName();
                            if (headerName.contains("Location")) {
                                String redirectURL = header.getValue();
                                if (!redirectURL.isEmpty()) {
                                    redirectURL = redirectURL.replace("?alt=json", "");
                                    redirectURL.toLowerCase();
                                    if (redirectURL.contains("enteliweb")) {
                                        mRedirectEWEBURL = redirectURL.split("/enteliweb")[0];
                                    } else {
                                        mRedirectEWEBURL = redirectURL;
                                    }
                                    setSSLEnable(true);
                                    return statusCode;
                                }
                            }
                        }
                    }
                } catch (Exception e) {}
                return statusCode;

            default:
                break;
        }
        // Body check: a JSON body with error "1" and the lockout value turns the result into 6. A
        // body that is not JSON throws and is ignored, and a missing member gives "", which
        // matches no case.
        if(response.data != null){
            try {
                errStr = new String(response.data, "UTF-8");
                JSONObject jsonObject = new JSONObject(errStr);
                String errorCode = getElementVal(jsonObject, "error");
                switch(errorCode){
                    case "1": {
                        String errorMessageCode = getElementVal(jsonObject, "value");
                        if(errorMessageCode.contentEquals("QERR_CLASS_SECURITY::QERR_CODE_ACCOUNT_LOCKED_OUT")){
                            statusCode = NETWORK_RESP_ACCOUNT_LOCKOUT;
                        }
                    }

                }
            }
            catch(Exception e){}
        }
        return statusCode;
    }

    /* Response handling when the error is being detected during credential verification*/
    public int handleCredentialResponseError(VolleyError error) {
        // Used while checking entered credentials. Unlike handleResponseError, it reports unknown
        // hosts and any ConnectException as 3, checks them before NoConnectionError, and does not
        // start a login on 401.
        String errStr = new String();

        NetworkResponse response = error.networkResponse;

        if (response == null) {
            errStr = error.toString();
            // Catches exception due to timeout
            if (errStr.contains("com.android.volley.TimeoutError")) {
                return NETWORK_RESP_TIMEOUT;
            }
            if (errStr.contains("java.net.UnknownHostException")) {
                return NETWORK_RESP_SSL_ERR;
            }
            if (errStr.contains("javax.net.ssl")) {
                return NETWORK_RESP_SSL_ERR;
            }
            if (errStr.contains("java.net.ConnectException")) {
                return NETWORK_RESP_SSL_ERR;
            }
            if (errStr.contains("com.android.volley.NoConnectionError")) {
                return NETWORK_RESP_NO_CONNECTION_ERR;
            }
            return NETWORK_RESP_TIMEOUT;
        }

        int statusCode = response.statusCode;
        switch (statusCode){
            case NETWORK_RESP_BAD_REQUEST:{
                if(response.data != null){
                    try {
                        errStr = new String(response.data, "UTF-8");
                        if(errStr.contains("APPS license")){
                            statusCode = NETWORK_RESP_NO_API_LICENSE;
                        }
                    } catch (Exception e){ }
                }
            }
            break;

            case NETWORK_RESP_FOUND:
            case NETWORK_RESP_MOVED_PERMANENTLY:
            case NETWORK_RESP_SEE_OTHER:
            case NETWORK_RESP_TEMPORARY_REDIRECT:
                try {
                    if (response.allHeaders != null && !response.allHeaders.isEmpty()) {
                        for (Header header : response.allHeaders) {
                            String headerName = header.getName();
                            if (headerName.contains("Location")) {
                                String redirectURL = header.getValue();
                                if (!redirectURL.isEmpty()) {
                                    redirectURL = redirectURL.replace("?alt=json", "");
                                    redirectURL.toLowerCase();
                                    if (redirectURL.contains("enteliweb")) {
                                        mRedirectEWEBURL = redirectURL.split("/enteliweb")[0];
                                    } else {
                                        mRedirectEWEBURL = redirectURL;
                                    }
                                    setSSLEnable(true);
                                    return statusCode;
                                }
                            }
                        }
                    }
                } catch (Exception e) {}
                return statusCode;

            default:
                break;
        }
        if(response.data != null){
            try {
                errStr = new String(response.data, "UTF-8");
                JSONObject jsonObject = new JSONObject(errStr);
                String errorCode = getElementVal(jsonObject, "error");
                switch(errorCode){
                    case "1": {
                        String errorMessageCode = getElementVal(jsonObject, "value");
                        if(errorMessageCode.contentEquals("QERR_CLASS_SECURITY::QERR_CODE_ACCOUNT_LOCKED_OUT")){
                            statusCode = NETWORK_RESP_ACCOUNT_LOCKOUT;
                        }
                    }

                }
            }
            catch(Exception e){}
        }
        return statusCode;
    }

    /* Authentication Failure handling */
    public void handleReauthentication(){
        /* Reinitialize the authetication sequence*/
        if(isAuthReq()) {
            // Runs only while mAuthReq is set, the opposite condition to the 401 path in
            // handleResponseError. Password accounts log in directly; Google accounts first probe
            // for a session cookie.
            if(isEWEBCredentialType()){
                buildReauthenticateReq(null,null);
            }
            else{
                buildRefreshSessionIDReq(null, null);
            }
        }
    }

    /* Request an update of the current room content */
    public boolean handleUpdateRoomContent(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Same result as buildCurrentRoomContentReq: true only if a request was queued.
        return buildCurrentRoomContentReq(listener, errorListener);
    }

    /* Helper function to extract the value within a json object */
    public String getElementVal(JSONObject json, String name) {
        // Returns the named member as text, or an empty string when it is absent. Android's
        // JSONObject.getString coerces numbers, so {"error": -1} yields "-1".
        String json_string_value = new String();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String objKey = keys.next();
            if (objKey.contentEquals(name)) {
                try {
                    json_string_value = json.getString(objKey);
                    break;
                } catch (Exception e) {
                }
            }
        }
        return json_string_value;
    }

    /* Helper function to extract the json object within a json object */
    public JSONObject getElementObj(JSONObject json, String name) {
        // Returns the named member if it is a JSON object, otherwise null.
        JSONObject json_obj = null;
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String objKey = keys.next();
            if (objKey.contentEquals(name)) {
                try {
                    json_obj = json.getJSONObject(objKey);
                    break;
                } catch (Exception e) {
                }
            }
        }
        return json_obj;
    }

    /* Building Room Data from JSON Object */
    public RoomContent buildRoom(JSONObject obj) {
        // Builds a room from a server object. id.value and name.value must be non-empty or the
        // result is null. Photo, beacons, current activity, activities and components are each
        // parsed in their own try, so a bad section loses only that section; items added before a
        // failure inside a section are kept.
        String roomID = "";
        String roomName = "";
        String currentActivityID = new String();
        JSONObject obj_value;
        JSONObject obj_base;

        ArrayList<ActivityPoint> activityList = new ArrayList<ActivityPoint>();
        ArrayList<ControlPoint> controlList = new ArrayList<ControlPoint>();
        ArrayList<ControlPoint> sensorList = new ArrayList<ControlPoint>();
        ArrayList<BeaconData> beaconDataList = new ArrayList<BeaconData>();

        String photoURL = "";
        Boolean hasTempSetpoint = false;
        Boolean hasTemperatureSensor = false;

        try {
            obj_value = obj.getJSONObject("id");
            roomID = obj_value.getString("value");
            if(roomID.isEmpty()){
                return null;
            }
        }
        catch (Exception e){
            return null;
        }

        try {
            // The photo is optional; without it the URL stays an empty string.
            obj_value = obj.getJSONObject("photo");
            obj_base = obj_value.getJSONObject("url");
            photoURL = obj_base.getString("value");
            if(photoURL.isEmpty()){
            }
        }
        catch (Exception e){
        }

        try {
            obj_value = obj.getJSONObject("name");
            roomName = obj_value.getString("value");
            if(roomName.isEmpty()){
                return null;
            }
        }
        catch (Exception e){
            return null;
        }

        // Beacons get the room name as their device name, which getRoomContent later compares with
        // scanned names. An empty deviceHubs object throws on keys.next() and leaves the beacon
        // list empty.
        try {
            obj_value = obj.getJSONObject("deviceHubs");

            Iterator<String> keys = obj_value.keys();
            String objKey = keys.next();
            if (objKey.contentEquals("$base")) {
                String obj_base_value = obj_value.getString(objKey);
                if (obj_base_value.contentEquals("List")) {
                    while (keys.hasNext()) {
                        objKey = keys.next();
                        if (objKey.contentEquals("$base")) {
                            continue;
                        }
                        //Extracts each beacon data
                        BeaconData beaconData = buildBeacon(obj_value.getJSONObject(objKey), roomName);
                        if (beaconData != null) {
                            beaconDataList.add(beaconData);
                        }
                    }
                }
            }
        }
        catch (Exception e){
        }


        try{
            // Without a currentActivity member the id stays empty; buildActivityPoint rejects
            // empty ids, so no activity is then marked enabled.
            obj_value = obj.getJSONObject("currentActivity");
            currentActivityID = getElementVal(obj_value, "value");
        }
        catch (Exception e){
        }

        try {
            obj_value = obj.getJSONObject("activities");

            Iterator<String> keys = obj_value.keys();
            String objKey = keys.next();
            if (objKey.contentEquals("$base")) {
                String obj_base_value = obj_value.getString(objKey);
                if (obj_base_value.contentEquals("List")) {
                    while (keys.hasNext()) {
                        objKey = keys.next();
                        if (objKey.contentEquals("$base")) {
                            continue;
                        }
                        //Extracts each activities data
                        ActivityPoint activityPoint = buildActivity(obj_value.getJSONObject(objKey));
                        if (activityPoint != null) {
                            if (activityPoint.getId().contentEquals(currentActivityID)) {
                                activityPoint.setActivityState(POINT_ENABLED);
                            }
                            activityList.add(activityPoint);
                        }
                    }
                }
            }
        }
        catch (Exception e){
        }

        try {
            obj_value = obj.getJSONObject("components");
            Iterator <String> keys = obj_value.keys();
            String objKey = keys.next();
            if (objKey.contentEquals("$base")) {
                String obj_base_value = obj_value.getString(objKey);
                if (obj_base_value.contentEquals("List")) {
                    while (keys.hasNext()) {
                        objKey = keys.next();
                        if (objKey.contentEquals("$base")) {
                            continue;
                        }
                        //Extracts each component data
                        ControlPoint controlPoint = buildControl(obj_value.getJSONObject(objKey));
                        // Controllable points go to the control list and the rest to the sensor
                        // list; the two flags record whether a setpoint and a thermometer were
                        // seen.
                        if (controlPoint != null) {
                            if (controlPoint.isControlable()){
                                // Temperature setpoint
                                if(controlPoint.getControlType()==ControlPoint.CONTROL_TEMP_SETPOINT){
                                    hasTempSetpoint = true;
                                }
                                controlList.add(controlPoint);
                            }
                            else{
                                // Temperature sensor
                                if(controlPoint.getControlType()==ControlPoint.THERMOMETER_SENSOR){
                                    hasTemperatureSensor = true;
                                }
                                sensorList.add(controlPoint);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e){
        }

        // Return null if it does not have valid Room Settings
        try {
            if (roomID.isEmpty() || roomName.isEmpty()) {
                return null;
            }

            //If the room has a temperature setpoint but no temperature sensor, remove the first setpoint
            if(hasTempSetpoint && !hasTemperatureSensor){
                ControlPoint controlPoint;
                int index = 0;
                // Stops after one removal, so only the first setpoint is dropped and the index
                // shift caused by remove never matters.
                for(index = 0; index < controlList.size(); index ++){
                    controlPoint = controlList.get(index);
                    if(controlPoint != null){
                        if(controlPoint.getControlType()==ControlPoint.CONTROL_TEMP_SETPOINT){
                            controlList.remove(index);
                            break;
                        }
                    }
                }
            }

            return new RoomContent(roomID, roomName, activityList, controlList, sensorList, beaconDataList, photoURL);
        }
        catch (Exception e){
            return null;
        }
    }

    // Build ControlPoint according to the type of Controlpooint,
    private ControlPoint buildControl(JSONObject obj) {
        // Collects the id, name, type, light control type, hidden flag and controlPoints object in
        // any key order, then dispatches on type. humidity, temp and co2 make sensors, temp sp a
        // setpoint, and light, blind and fan their own controls. An unknown or missing type gives
        // null. Only the value "1" in hideControl hides a control.
        Boolean hideControl = false;
        String controlID = new String();
        String controlName = new String();
        String controlType = new String();
        String lightControlType = new String();
        String str;
        JSONObject obj_input;
        JSONObject obj_control_points = null;

        Iterator <String> keys = obj.keys();
        while(keys.hasNext()) {
            String objKey = keys.next();
            if (objKey.contentEquals("$base")) {
                continue;
            }
            try {
                if (objKey.contentEquals("id")) {
                    obj_input = obj.getJSONObject(objKey);
                    controlID = getElementVal(obj_input, "value");
                } else if (objKey.contentEquals("name")) {
                    obj_input = obj.getJSONObject(objKey);
                    controlName = getElementVal(obj_input, "value");
                } else if (objKey.contentEquals("type")) {
                    obj_input = obj.getJSONObject(objKey);
                    controlType = getElementVal(obj_input, "value");
                } else if (objKey.contentEquals("controlType")) {
                    obj_input = obj.getJSONObject(objKey);
                    lightControlType = getElementVal(obj_input, "value");
                }
                else if (objKey.contentEquals("hideControl")) {
                    obj_input = obj.getJSONObject(objKey);
                    str = getElementVal(obj_input, "value");
                    if(str.contentEquals("1")){
                        hideControl = true;
                    }
                }
                else if (objKey.contentEquals("controlPoints")) {
                    obj_control_points = obj.getJSONObject(objKey);
                }
            }
            catch (Exception e){
            }
        }

        if(!controlType.isEmpty()) {
            if (controlType.contentEquals("humidity") || controlType.contentEquals("temp") || controlType.contentEquals("co2")){
                return buildSensorPoint(obj_control_points, controlType, controlID, controlName, hideControl);
            }
            else if (controlType.contentEquals("temp sp")){
                return buildTempSetpoint(obj_control_points, controlID, controlName);
            }
            else if (controlType.contentEquals("light")){
                return buildLightPoint(obj_control_points, lightControlType, controlID, controlName);
            }
            else if (controlType.contentEquals("blind")){
                return buildBlindPoint(obj_control_points, controlID, controlName);
            }
            else if (controlType.contentEquals("fan")){
                return buildFanPoint(obj_control_points, controlID, controlName);
            }
        }
        return null;
    }

    // Build Activity Point
    private ActivityPoint buildActivity(JSONObject obj){
        return buildActivityPoint(obj);
    }

    // Populating Activity information for one room
    private ActivityPoint buildActivityPoint(JSONObject obj) {
        // Any exception while reading a key, such as a colour that does not parse, stops reading
        // further keys. Colours go through Color.parseColor, so "#ff8d00" becomes an opaque ARGB
        // int.
        String activityID = null;
        String activityName = null;
        String activityColorInfo = null;
        String activityAltName = new String();
        int activityColor = 0;
        JSONObject obj_value;

        Iterator<String> keys;
        String objKey;
        keys = obj.keys();
        while(keys.hasNext()){
            objKey = keys.next();
            if(objKey.contentEquals("$base")){
                continue;
            }
            try {
                if(objKey.contentEquals("id")) {
                    obj_value = obj.getJSONObject(objKey);
                    activityID = getElementVal(obj_value,"value");
                }
                else if(objKey.contentEquals("appLabel")){
                    obj_value = obj.getJSONObject(objKey);
                    activityAltName = getElementVal(obj_value,"value");
                }
                else if(objKey.contentEquals("name")){
                    obj_value = obj.getJSONObject(objKey);
                    activityName = getElementVal(obj_value, "value");
                }
                else if(objKey.contentEquals("color")){
                    obj_value = obj.getJSONObject(objKey);
                    activityColorInfo = getElementVal(obj_value,"value");
                    activityColor = Color.parseColor(activityColorInfo);
                }
            }
            catch (Exception e){
                break;
            }
        }

        try {
            // The app label is preferred over the name when it is set
            if(!activityAltName.isEmpty() || activityName.isEmpty()){
                activityName = activityAltName;
            }

            // A missing id, name or colour member leaves the variable null, so an isEmpty call
            // throws into the catch and the result is null. An empty label together with an empty
            // name fails this check.
            if (activityID.isEmpty() || activityName.isEmpty() || activityColorInfo.isEmpty()){
                return null;
            }

            return (new ActivityPoint(activityID, activityName, activityColor, null));
        }
        catch(Exception e){
            return null;
        }
    }

    // Beacon Point Information for each beacon within a room
    private BeaconData buildBeacon(JSONObject obj, String inRoomName) {
        // Needs both the id member and the MAC in the beacondId member, spelled exactly so. The
        // room name becomes the device name, and the RSSI starts at 0.
        String beaconID = new String();
        String beaconMAC = new String();
        Iterator <String> keys;
        String objKey;
        JSONObject obj_value;

        keys = obj.keys();
        while(keys.hasNext()) {
            objKey = keys.next();
            if (objKey.contentEquals("$base")) {
                continue;
            }
            try {
                if (objKey.contentEquals("id")) {
                    obj_value = obj.getJSONObject(objKey);
                    beaconID = getElementVal(obj_value, "value");
                    continue;
                }
                if (objKey.contentEquals("beacondId")) {
                    obj_value = obj.getJSONObject(objKey);
                    beaconMAC = getElementVal(obj_value, "value");
                }
            }
            catch (Exception e) {
            }
        }

        try {
            if (beaconID.isEmpty() || beaconMAC.isEmpty() || inRoomName.isEmpty()){
                return null;
            }
            return (new BeaconData(beaconMAC, inRoomName, 0, 0));
        }
        catch (Exception e){
            return null;
        }
    }

    // Sensor Point Information
    private ControlPoint buildSensorPoint(
            JSONObject obj,
            String sensorType,
            String sensorID,
            String labelName,
            boolean hideable) {
        // Takes the reading from the humidity, co2 or temp member, with the last one present
        // winning, plus optional units. A value that does not parse as a float, or any member that
        // is not an object, makes the whole sensor null. Example: temp "21.5" with type temp gives
        // a thermometer reading of 21.5.
        String sensorVal = new String();
        String sensorValUnits = new String();

        Iterator <String> keys;
        String objKey;
        JSONObject obj_input;
        keys = obj.keys();
        float sensor_value = 0;
        SensorControlPoint returnSensorObject = null;

        while (keys.hasNext()) {
            objKey = keys.next();
            if (objKey.contentEquals("$base")) {
                continue;
            }
            try {
                obj_input = obj.getJSONObject(objKey);
                if (objKey.contentEquals("humidity")) {
                    sensorVal = getElementVal(obj_input, "value");
                    if (sensorVal != null && !sensorVal.isEmpty()) {
                        sensor_value = Float.parseFloat(sensorVal);
                    }
                }
                else if(objKey.contentEquals("co2")) {
                    sensorVal = getElementVal(obj_input, "value");
                    if (sensorVal != null && !sensorVal.isEmpty()) {
                        sensor_value = Float.parseFloat(sensorVal);
                    }
                }
                else if(objKey.contentEquals("temp")) {
                    sensorVal = getElementVal(obj_input, "value");
                    if (sensorVal != null && !sensorVal.isEmpty()) {
                        sensor_value = Float.parseFloat(sensorVal);
                    }
                }
                else if(objKey.contentEquals("units")) {
                    sensorValUnits = getElementVal(obj_input, "value");
                }
            }
            catch (Exception e){
                return null;
            }
        }


        // An empty value, type, label or id gives null.
        if (sensorVal.isEmpty() || sensorType.isEmpty() || labelName.isEmpty() || sensorID.isEmpty()) {
            return null;
        }

        // Type-to-kind mapping; a type outside these three leaves the result null, though
        // buildControl only sends these three.
        if (sensorType.contentEquals("temp")) {
            returnSensorObject = (new SensorControlPoint(sensorID, ControlPoint.THERMOMETER_SENSOR,
                    sensor_value, sensorValUnits, labelName, hideable));
        }
        if (sensorType.contentEquals("co2")) {
            returnSensorObject = (new SensorControlPoint(sensorID, ControlPoint.CO2_SENSOR,
                    sensor_value, sensorValUnits, labelName, hideable));
        }
        if (sensorType.contentEquals("humidity")) {
            returnSensorObject = (new SensorControlPoint(sensorID, ControlPoint.HUMIDITY_SENSOR,
                    sensor_value, sensorValUnits, labelName, hideable));
        }
        return returnSensorObject;

    }

    // Temperature setpoint Information
    private ControlPoint buildTempSetpoint(
            JSONObject obj,
            String extractedId,
            String extractedName) {
        // Reads the setpoint or offset, base, units and range members; a parse error loses only
        // that member. An actual setpoint takes precedence over an offset, and an offset also
        // needs a base.
        String objKey;
        String controlValStr = new String();
        String offsetValStr = new String();
        String baseRefStr = new String();
        String minRefStr = new String();
        String maxRefStr = new String();
        String minValStr = new String();
        String maxValStr = new String();
        String controlValUnits = new String();
        JSONObject obj_input;
        Iterator<String> keys;

        float controlVal = (float) 0;
        float offsetVal = (float) 0;
        float baseRef = 0;
        float minRef = 0;
        float maxRef = 0;
        float minVal = 0;
        float maxVal = 0;

        keys = obj.keys();
        while (keys.hasNext()) {
            objKey = keys.next();
            if(objKey.contentEquals("$base")){
                continue;
            }
            try {
                obj_input = obj.getJSONObject(objKey);
                if(objKey.contentEquals("temp sp")){
                    controlValStr = getElementVal(obj_input, "value");
                    if (controlValStr != null && !controlValStr.isEmpty()) {
                        controlVal = Float.parseFloat(controlValStr);
                    }
                } else if (objKey.contentEquals("base")) {
                    baseRefStr = getElementVal(obj_input, "value");
                    if (baseRefStr != null && !baseRefStr.isEmpty()) {
                        baseRef = Float.parseFloat(baseRefStr);
                    }
                } else if (objKey.contentEquals("offset")) {
                    offsetValStr = getElementVal(obj_input, "value");
                    if (offsetValStr != null && !offsetValStr.isEmpty()) {
                        offsetVal = Float.parseFloat(offsetValStr);
                    }
                } else if (objKey.contentEquals("units")) {
                    controlValUnits = getElementVal(obj_input, "value");
                    if(controlValUnits == null){
                        controlValUnits = "";
                    }
                } else if (objKey.contentEquals("minVal")) {
                    minValStr = getElementVal(obj_input, "value");
                    if (minValStr != null && !minValStr.isEmpty()) {
                        minVal = Float.parseFloat(minValStr);
                    }
                } else if (objKey.contentEquals("maxVal")) {
                    maxValStr = getElementVal(obj_input, "value");
                    if (maxValStr != null && !maxValStr.isEmpty()) {
                        maxVal = Float.parseFloat(maxValStr);
                    }
                } else if (objKey.contentEquals("minRef")) {
                    minRefStr = getElementVal(obj_input, "value");
                    if (minRefStr != null && !minRefStr.isEmpty()) {
                        minRef = Float.parseFloat(minRefStr);
                    }
                } else if (objKey.contentEquals("maxRef")) {
                    maxRefStr = getElementVal(obj_input, "value");
                    if (maxRefStr != null && !maxRefStr.isEmpty()) {
                        maxRef = Float.parseFloat(maxRefStr);
                    }
                }
            }
            catch (Exception e){
            }
        }

        // Range rule: an explicit ref member wins, then the val member, then 0 and 100. Example:
        // with only minVal "18" and maxVal "28" the range is 18 to 28; with none of them it is 0
        // to 100.
        if (minRefStr.isEmpty() && minValStr.isEmpty()) {
            minRef = (float) 0;
        } else if (minRefStr.isEmpty()) {
            minRef = minVal;
        }

        if (maxRefStr.isEmpty() && maxValStr.isEmpty()) {
            maxRef = (float) 100;
        } else if (maxRefStr.isEmpty()) {
            maxRef = maxVal;
        }

        if (!controlValStr.isEmpty() &&
                !extractedId.isEmpty() &&
                !extractedName.isEmpty()) {
            /* Return a Setpoint Control */
            return new ControlPointTemperatureSetpoint(extractedId,
                    ControlPointTemperatureSetpoint.ACTUAL_SETPOINT,
                    controlVal, minRef, maxRef, controlValUnits, extractedName);
        } else if (!offsetValStr.isEmpty() &&
                !baseRefStr.isEmpty() &&
                !extractedId.isEmpty() &&
                !extractedName.isEmpty()) {
            /* Return an Offset Control */
            return new ControlPointTemperatureSetpoint(extractedId,
                    ControlPointTemperatureSetpoint.OFFSET_SETPOINT,
                    offsetVal, minRef, maxRef, baseRef, controlValUnits, extractedName);
        }
        return null;
    }

    // Light Controlpoint Information
    private ControlPoint buildLightPoint(JSONObject obj,
                                         String controlType,
                                         String controlId,
                                         String controlName) {
        // Reads the dimmer level, state, on, off and units, then builds by controlType. Dimmer
        // needs a level, Dimmer OnOff needs a level and a state, and OnOff needs a state plus on
        // and off. Any other type gives null.
        String objKey;
        String lightLevelStr = new String();
        String lightableStateStr = new String();
        String lightableLightOnState = new String();
        String lightableLightOffState = new String();
        String lightUnits = new String();
        JSONObject obj_input;
        Iterator<String> keys;
        keys = obj.keys();

        float dimmerValue = 0;
        int  lightLevel = 0;
        int  lightableState = 0;
        Boolean lightableLightOn = false;
        Boolean lightableLightOff = false;

        while (keys.hasNext()) {
            objKey = keys.next();
            if(objKey.contentEquals("$base")){
                continue;
            }
            try {
                obj_input = obj.getJSONObject(objKey);
                if(objKey.contentEquals("dimmer")) {
                    lightLevelStr = getElementVal(obj_input, "value");
                    if (lightLevelStr != null && !lightLevelStr.isEmpty()) {
                        dimmerValue = Float.parseFloat(lightLevelStr);
                        // Math.round on a float rounds half up, so "62.5" gives 63.
                        lightLevel = Math.round(dimmerValue);
                    }
                } else if (objKey.contentEquals("state")) {
                    lightableStateStr = getElementVal(obj_input, "value");
                    // Only inactive (0) and active (100) are recognised. Any other text leaves the
                    // state at 0, while the state still counts as present.
                    if (lightableStateStr != null && !lightableStateStr.isEmpty()) {
                        if (lightableStateStr.contentEquals("inactive")) {
                            lightableState = 0;
                        } else if (lightableStateStr.contentEquals("active")) {
                            lightableState = 100;
                        }
                    }
                } else if (objKey.contentEquals("on")) {
                    lightableLightOnState = getElementVal(obj_input, "value");
                    if (lightableLightOnState != null && !lightableLightOnState.isEmpty()) {
                        if (lightableLightOnState.contentEquals("inactive")) {
                            lightableLightOn = false;
                        } else if (lightableLightOnState.contentEquals("active")) {
                            lightableLightOn = true;
                        }
                    }
                } else if (objKey.contentEquals("off")) {
                    lightableLightOffState = getElementVal(obj_input, "value");
                    if (lightableLightOffState != null && !lightableLightOffState.isEmpty()) {
                        if (lightableLightOffState.contentEquals("inactive")) {
                            lightableLightOff = false;
                        } else if (lightableLightOffState.contentEquals("active")) {
                            lightableLightOff = true;
                        }
                    }
                }
                else if(objKey.contentEquals("units")) {
                    lightUnits = getElementVal(obj_input, "value");
                }
            }
            catch (Exception e){
            }
        }

        if (controlType.isEmpty() || controlName.isEmpty() || controlId.isEmpty()) {
            return null;
        }

        /* LIGHT TYPE - DIMMER */
        if (controlType.contentEquals("Dimmer")) {
            if (!lightLevelStr.isEmpty()) {
                return new ControlPointLight(controlId,
                        ControlPointLight.DIMMER_SWITCH,
                        lightLevel, lightLevel, lightUnits, controlName);

            }
        }

        /* LIGHT TYPE - DIMMER ON/OFF */
        if (controlType.contentEquals("Dimmer OnOff")) {
            if (!lightLevelStr.isEmpty() && !lightableStateStr.isEmpty()) {
                int switchLightLevel = lightLevel;
                // An inactive switch reports level 0 while the dimmer level is kept. Example:
                // dimmer 75 with state inactive gives level 75 and switch level 0.
                if (lightableState <= 0) {
                    switchLightLevel = 0;
                }
                return new ControlPointLight(controlId, ControlPointLight.ON_OFF_DIMMER_SWITCH,
                        lightableLightOn, lightableLightOff,
                        lightLevel, switchLightLevel, lightUnits, controlName);
            }
        }

        if (controlType.contentEquals("OnOff")) {
            if (!lightableLightOnState.isEmpty() &&
                    !lightableLightOffState.isEmpty() &&
                    !lightableStateStr.isEmpty()) {

                /* LIGHT TYPE - LIGHT ON/OFF */
                return new ControlPointLight(controlId,
                        ControlPointLight.ON_OFF_SWITCH,
                        lightableLightOn, lightableLightOff,
                        lightableState, controlName);
            }
        }
        return null;
    }

    // Blind Point Information
    private ControlPoint buildBlindPoint(JSONObject obj,
                                         String controlId,
                                         String controlName) {
        // Picks the blind type from which readings are present: position and angle make a combined
        // blind, position alone a roller, angle alone a slat, and neither gives null. Combined and
        // roller blinds carry the position units, the slat blind the angle units. Values are
        // rounded, so "49.5" becomes 50.
        String blindLevelStr = new String();
        String angleLevelStr = new String();
        String blindPositionValUnits = new String();
        String blindAngleValUnits = new String();
        Iterator<String> keys;
        String objKey;
        JSONObject obj_input;
        keys = obj.keys();

        int blindLevel = 0;
        int angleLevel = 0;

        while(keys.hasNext()) {
            objKey = keys.next();
            if (objKey.contentEquals("$base")) {
                continue;
            }
            try {
                obj_input = obj.getJSONObject(objKey);
                if (objKey.contentEquals("position")) {
                    blindLevelStr = getElementVal(obj_input, "value");
                    if (blindLevelStr != null && !blindLevelStr.isEmpty()) {
                        float val = Float.parseFloat(blindLevelStr);
                        blindLevel = Math.round(val);
                    }
                    continue;
                } else if (objKey.contentEquals("angle")) {
                    angleLevelStr = getElementVal(obj_input, "value");
                    if (angleLevelStr != null && !angleLevelStr.isEmpty()) {
                        float val = Float.parseFloat(angleLevelStr);
                        angleLevel = Math.round(val);
                    }
                } else if(objKey.contentEquals("units")) {
                    blindPositionValUnits = getElementVal(obj_input, "value");
                }
                else if(objKey.contentEquals("angleUnits")) {
                    blindAngleValUnits = getElementVal(obj_input, "value");
                }
            }
            catch (Exception e){
            }
        }

        if (controlName.isEmpty() || controlId.isEmpty()) {
            return null;
        } else if (!blindLevelStr.isEmpty() && !angleLevelStr.isEmpty()) {
            return new ControlPointBlind(controlId, ControlPointBlind.POSITION_WITH_ANGLE_BLIND, blindLevel, angleLevel, blindPositionValUnits, controlName);
        } else if (!blindLevelStr.isEmpty() && angleLevelStr.isEmpty()) {
            return new ControlPointBlind(controlId, ControlPointBlind.ROLLER_BLIND, blindLevel, blindPositionValUnits, controlName);
        } else if (blindLevelStr.isEmpty() && !angleLevelStr.isEmpty()) {
            return new ControlPointBlind(controlId, ControlPointBlind.SLAT_BLIND, angleLevel, blindAngleValUnits, controlName);
        }
        return null;
    }

    // Fan Information
    private ControlPoint buildFanPoint(JSONObject obj,
                                       String controlId,
                                       String controlName) {
        // Requires the fan and stateTexts members. The fan value is the index of the state text
        // equal to the current fan text. Example: states Off, Low, High with fan Low give 1. No
        // match, or a missing member, gives null. The state order follows the order of the
        // stateTexts keys.
        String fanStr = new String();
        JSONObject obj_input;
        JSONObject obj_base;

        String stateText;
        ArrayList<String> fanState = new ArrayList<String>();

        try {
            obj_input = obj.getJSONObject("fan");
            fanStr = getElementVal(obj_input, "value");

            obj_base = obj.getJSONObject("stateTexts");
            Iterator<String> keys;
            String objKey;
            keys = obj_base.keys();

            while (keys.hasNext()) {
                objKey = keys.next();
                if (objKey.contentEquals("$base")) {
                    continue;
                }
                try {
                    JSONObject objKeyVal = obj_base.getJSONObject(objKey);
                    if (!objKey.isEmpty()) {
                        stateText = getElementVal(objKeyVal, "value");
                        if (!stateText.isEmpty()) {
                            fanState.add(stateText);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
        catch(Exception e){
            return null;
        }

        /* FAN CONTROL TYPE */
        if (!fanStr.isEmpty() &&
                !fanState.isEmpty() &&
                !controlId.isEmpty() &&
                !controlName.isEmpty()) {
            for (int count = 0; count < fanState.size(); count ++) {
                if (fanState.get(count).contentEquals(fanStr)) {
                    return new ControlPointFan(controlId, ControlPointFan.VARIABLE_FAN, count, fanState, controlName);
                }
            }
        }
        return null;
    }

    /* Scheduler Job for Calling Background Services */
    public void scheduleJob() {
        // Needs any network. On API 24 and newer it runs every 900000 ms (15 min) within a 300000
        // ms flex window; older versions get a plain 15 min period. The job is kept across
        // reboots. Any scheduling error is swallowed, so a failure is silent.
        JobInfo.Builder builder = new JobInfo.Builder(mJobId, mServiceComponent);

        try {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setPeriodic(PERIODIC_REFRESH_INTERVAL, PERIODIC_REFRESH_FLEX_INTERVAL);
            }
            else{
                builder.setPeriodic(PERIODIC_REFRESH_INTERVAL);
            }

            builder.setPersisted(true);
            ((JobScheduler)getSystemService(JOB_SCHEDULER_SERVICE)).schedule(builder.build());
        }
        catch(Exception e){}
    }

    /**
     * Cancels every job this app scheduled, not only the one with mJobId.
     */
    public void cancelAllScheduleJobs(){
        ((JobScheduler)getSystemService(JOB_SCHEDULER_SERVICE)).cancelAll();
    }

    /* Helper Class for Building the Objects to be sent and reconstructed locally */
    public ArrayList<BeaconData> buildDemoBeaconList(){

        // Returns a new list on every call: nine beacons with varied RSSI, whose names include
        // long, symbol-heavy and non-Latin text. Three of the MACs match the demo rooms' beacons.
        ArrayList<BeaconData> beaconDataList = new ArrayList<BeaconData>();

        BeaconData beaconData = new BeaconData("E5:B1:F7:F0:22:07", "Blue Sky Meeting",-50,0);
        beaconDataList.add(beaconData);

        beaconData = new BeaconData("E3:77:08:63:26:BD", "Fresh Brew Room _!@#$%^&*()-=+<>?`~,.asdasdasd",-88,0);
        beaconDataList.add(beaconData);

        beaconData = new BeaconData("E8:4A:5D:27:DB:EF", "War Room 1234567890",-69,0);
        beaconDataList.add(beaconData);

        beaconData = new BeaconData("D4:CA:6E:B0:52:45", "wwwwwwwwwwwwwwwwwwwwwwww",-81,0);
        beaconDataList.add(beaconData);

        beaconData = new BeaconData("D4:CA:6E:B0:52:4B", "wwwwwwwwwwwwwwwwwwwwwww",-99,0);
        beaconDataList.add(beaconData);

        beaconData = new BeaconData("D4:CA:6E:B0:52:4C", "я_хочу_печенье",-70,0);
        beaconDataList.add(beaconData);

        beaconData = new BeaconData("D4:CA:6E:B0:52:4D", "Haluanevästeen",-70,0);
        beaconDataList.add(beaconData);

        beaconData = new BeaconData("D4:CA:6E:B0:52:4E", "나는_쿠키를_워하는",-90,0);
        beaconDataList.add(beaconData);

        beaconData = new BeaconData("E3:77:08:63:26:BC", "网络会议室",-68,0);
        beaconDataList.add(beaconData);

        return beaconDataList;
    }

    /* Helper Class for Building the Objects to be sent and reconstructed locally */
    public ArrayList<RoomContent> buildDemoRoomList(){
        // Three demo rooms, each with the same setpoint of 23.5 within 20.0 to 24.5. Light
        // arguments follow the parsed layout of on, off, level and switch level, so a light that
        // is off has switch level 0. Each room's beacon MAC also appears in the demo beacon list,
        // so MAC lookups such as getRoomListAllowed find it once demo mode copies the lists.
        ArrayList<BeaconData> beaconList = buildDemoBeaconList();

        String fanOff = mContext.getString(R.string.fanOff);
        String fanLow = mContext.getString(R.string.fanLow);
        String fanMedium = mContext.getString(R.string.fanMedium);
        String fanHigh = mContext.getString(R.string.fanHigh);
        // Fan texts in index order, so the first fan's value 2 selects the third text.
        String [] fanState = new String [4];
        fanState[0] = fanOff;
        fanState[1] = fanLow;
        fanState[2] =fanMedium;
        fanState[3] = fanHigh;

        ControlPoint[] controlPointList1 = new ControlPoint[] {
                new ControlPointTemperatureSetpoint("1", ControlPointTemperatureSetpoint.ACTUAL_SETPOINT, (float)23.5, (float)20.0, (float)24.5, "\u00b0C", mContext.getString(R.string.setpointName)),
                new ControlPointLight("1", ControlPointLight.ON_OFF_DIMMER_SWITCH, false, true,75,0,"%", mContext.getString(R.string.light1Name)),
                new ControlPointLight("2", ControlPointLight.ON_OFF_DIMMER_SWITCH, true, false,26,26,"%", mContext.getString(R.string.light2Name)),
                new ControlPointBlind("3", ControlPointBlind.POSITION_WITH_ANGLE_BLIND, 50, 80, "%", mContext.getString(R.string.blind1Name)),
                new ControlPointBlind("4", ControlPointBlind.POSITION_WITH_ANGLE_BLIND, 90, 30, "%",  mContext.getString(R.string.blind2Name)),
                new ControlPointBlind("5", ControlPointBlind.ROLLER_BLIND, 10, "%",  mContext.getString(R.string.blind3Name)),
                new ControlPointFan("6", ControlPointFan.VARIABLE_FAN, 2, fanState,  mContext.getString(R.string.fan1Name))
        };

        ControlPoint[] controlPointList2 = new ControlPoint[] {
                new ControlPointTemperatureSetpoint("1", ControlPointTemperatureSetpoint.ACTUAL_SETPOINT, (float)23.5, (float)20.0, (float)24.5, "\u00b0C", mContext.getString(R.string.setpointName)),
                new ControlPointLight("8", ControlPointLight.ON_OFF_DIMMER_SWITCH, true, false, 60, 60, "%", mContext.getString(R.string.light1Name)),
                new ControlPointLight("9", ControlPointLight.ON_OFF_DIMMER_SWITCH, false, true, 50, 0, "%", mContext.getString(R.string.light2Name)),
                new ControlPointBlind("10", ControlPointBlind.POSITION_WITH_ANGLE_BLIND, 10, 50,  "%",  mContext.getString(R.string.blind4Name))
        };

        ControlPoint[] controlPointList3 = new ControlPoint[] {
                new ControlPointTemperatureSetpoint("1", ControlPointTemperatureSetpoint.ACTUAL_SETPOINT, (float)23.5, (float)20.0, (float)24.5, "\u00b0C", mContext.getString(R.string.setpointName)),
                new ControlPointLight("11", ControlPointLight.ON_OFF_DIMMER_SWITCH, false, true, 30, 0, "%", mContext.getString(R.string.light3Name)),
                new ControlPointLight("12", ControlPointLight.ON_OFF_DIMMER_SWITCH, true, false, 90, 90, "%", mContext.getString(R.string.light4Name)),
                new ControlPointLight("13", ControlPointLight.ON_OFF_SWITCH, false, true, 0, mContext.getString(R.string.light5Name)),
                new ControlPointBlind("14", ControlPointBlind.POSITION_WITH_ANGLE_BLIND, 60, 100, "%", mContext.getString(R.string.blind4Name))
        };

        ActivityPoint[] activityPointList1 = new ActivityPoint[] {
                new ActivityPoint(mContext.getString(R.string.activity1Name), Color.parseColor("#ff8d00"), null),
                new ActivityPoint(mContext.getString(R.string.activity2Name), Color.parseColor("#9b9b9b"), null),
                new ActivityPoint(mContext.getString(R.string.activity3Name), Color.parseColor("#00aee7"), null),
                new ActivityPoint(mContext.getString(R.string.activity4Name), Color.parseColor("#ad005f"), null),
                new ActivityPoint(mContext.getString(R.string.activity5Name), Color.parseColor("#4a4a4a"), null)
        };

        ActivityPoint[] activityPointList2 = new ActivityPoint[] {
                new ActivityPoint(mContext.getString(R.string.activity3Name), Color.parseColor("#00aee7"), null),
                new ActivityPoint(mContext.getString(R.string.activity6Name), Color.parseColor("#7ed321"), null),
                new ActivityPoint(mContext.getString(R.string.activity1Name), Color.parseColor("#ff8d00"), null),
                new ActivityPoint(mContext.getString(R.string.activity4Name), Color.parseColor("#ad005f"), null),
                new ActivityPoint(mContext.getString(R.string.activity5Name), Color.parseColor("#4a4a4a"), null)
        };

        ActivityPoint[] activityPointList3 = new ActivityPoint[] {
                new ActivityPoint(mContext.getString(R.string.activity1Name), Color.parseColor("#ff8d00"), null),
                new ActivityPoint(mContext.getString(R.string.activity7Name), Color.parseColor("#50e3c2"), null),
                new ActivityPoint(mContext.getString(R.string.activity2Name), Color.parseColor("#9b9b9b"), null),
                new ActivityPoint(mContext.getString(R.string.activity3Name), Color.parseColor("#00aee7"), null),
                new ActivityPoint(mContext.getString(R.string.activity5Name), Color.parseColor("#4a4a4a"), null),
        };

        SensorControlPoint[] sensorControlPointList1 = new SensorControlPoint[] {
            new SensorControlPoint("1", ControlPoint.THERMOMETER_SENSOR, (float) 23.5, "\u2103", "Room Temp", false),
            new SensorControlPoint("2", ControlPoint.CO2_SENSOR, (float) 607.8, "ppm", "Carbon Dioxide", false),
            new SensorControlPoint("3", ControlPoint.HUMIDITY_SENSOR, (float) 60.0, "%", "Room Humidity", false)
        };

        SensorControlPoint[] sensorControlPointList2 = new SensorControlPoint[] {
                new SensorControlPoint("1", ControlPoint.THERMOMETER_SENSOR, (float) 23.5, "\u2103", "Room Temp", false),
                new SensorControlPoint("3", ControlPoint.HUMIDITY_SENSOR, (float) 60.0, "%", "Room Humidity", false)
        };

        BeaconData [] beaconDataList1 = new BeaconData[] {
                new BeaconData("E5:B1:F7:F0:22:07",mContext.getString(R.string.room1Name), 0, 0)
        };

        BeaconData [] beaconDataList2 = new BeaconData[] {
                new BeaconData("D4:CA:6E:B0:52:4D",mContext.getString(R.string.room2Name), 0, 0)
        };

        BeaconData [] beaconDataList3 = new BeaconData[] {
                new BeaconData("E3:77:08:63:26:BD",mContext.getString(R.string.room3Name), 0, 0)
        };

        ArrayList <RoomContent> roomContentList = new ArrayList<RoomContent>();
        // The third room reuses the first sensor array. Photos are drawable resources here, unlike
        // the URL that server rooms carry.
        roomContentList.add(new RoomContent("1", mContext.getString(R.string.room1Name), activityPointList1, controlPointList1, sensorControlPointList1, beaconDataList1, R.drawable.roomphoto10));
        roomContentList.add(new RoomContent("2", mContext.getString(R.string.room2Name), activityPointList2, controlPointList2, sensorControlPointList2, beaconDataList2, R.drawable.roomphoto19));
        roomContentList.add(new RoomContent("3",mContext.getString(R.string.room3Name), activityPointList3, controlPointList3, sensorControlPointList1, beaconDataList3, R.drawable.roomphoto9));
        return roomContentList;
    }

    /* Room Diagnostic #1 - Desk Work*/
    public void setDeskWorkActivity(RoomContent roomContent) {
        // Applies a desk-work preset to the room's objects in memory only: setpoint 21.0, the
        // dimmable lights at 80 and on, light 5 off, blinds at position 0 and angle 50 except
        // blind 3 at 100, and fan value 1. Controls are found by their resource names and cast by
        // type, matching the layout built in buildDemoRoomList.
        if(roomContent == null){
            return;
        }
        ArrayList<ControlPoint> controlPointList = roomContent.getControlList();
        String roomName = roomContent.getRoomName();

        //Setpoint Activity
        ControlPointTemperatureSetpoint temperatureSetpoint = (ControlPointTemperatureSetpoint)getControlByName(
                controlPointList,
                this.getResources().getString(R.string.setpointName));

        if(temperatureSetpoint != null){
            temperatureSetpoint.setTemperatureSetpoint((float)21.0);
        }

        // Rooms 1 and 2 hold lights 1 and 2 and room 3 holds lights 3 to 5, as in the demo layout.
        if(roomName.contentEquals(this.getResources().getString(R.string.room1Name))||
                roomName.contentEquals(this.getResources().getString(R.string.room2Name))){

            // Light Activities
            ControlPointLight lightControl = (ControlPointLight)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.light1Name));

            // The dimmer is set before the switch is turned on, and setLightState copies the
            // switch state read after the trigger, so the stored state matches the new switch
            // setting.
            if(lightControl != null) {
                lightControl.setDimmerSwitch(80);
                lightControl.triggerOnOffSwitch(true);
                lightControl.setLightState(lightControl.getLightSwitchState());
            }

            // Light Activities
            lightControl = (ControlPointLight)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.light2Name));

            if(lightControl != null) {
                lightControl.setDimmerSwitch(80);
                lightControl.triggerOnOffSwitch(true);
                lightControl.setLightState(lightControl.getLightSwitchState());
            }
        }
        else if(roomName.contentEquals(this.getResources().getString(R.string.room3Name))){
            // Light Activities
            ControlPointLight lightControl = (ControlPointLight)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.light3Name));

            if(lightControl != null) {
                lightControl.setDimmerSwitch(80);
                lightControl.triggerOnOffSwitch(true);
                lightControl.setLightState(lightControl.getLightSwitchState());
            }

            // Light Activities
            lightControl = (ControlPointLight)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.light4Name));

            if(lightControl != null) {
                lightControl.setDimmerSwitch(80);
                lightControl.triggerOnOffSwitch(true);
                lightControl.setLightState(lightControl.getLightSwitchState());
            }

            // Light Activities
            lightControl = (ControlPointLight)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.light5Name));

            if(lightControl != null) {
                lightControl.triggerOnOffSwitch(false);
                lightControl.setLightState(lightControl.getLightSwitchState());
            }
        }

        // Blind Activities
        if(roomName.contentEquals(this.getResources().getString(R.string.room1Name))) {
            // Room 1 has blinds 1 to 3; rooms 2 and 3 share the name of blind 4.
            ControlPointBlind blind1Control = (ControlPointBlind)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.blind1Name));

            if(blind1Control != null){
                blind1Control.setBlindPosition(0);
                blind1Control.setBlindAnglePosition(50);
            }

            ControlPointBlind blind2Control = (ControlPointBlind)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.blind2Name));

            if(blind2Control != null){
                blind2Control.setBlindPosition(0);
                blind2Control.setBlindAnglePosition(50);
            }

            ControlPointBlind blind3Control = (ControlPointBlind)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.blind3Name));

            if(blind3Control != null){
                blind3Control.setBlindPosition(100);
                blind3Control.setBlindAnglePosition(50);
            }
        }
        else if(roomName.contentEquals(this.getResources().getString(R.string.room2Name)) ||
                roomName.contentEquals(this.getResources().getString(R.string.room3Name))){
            ControlPointBlind blind4Control = (ControlPointBlind)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.blind4Name));

            if(blind4Control != null){
                blind4Control.setBlindPosition(0);
                blind4Control.setBlindAnglePosition(50);
            }
        }

        //Fan Activity
        ControlPointFan fanControl = (ControlPointFan)getControlByName(
                controlPointList,
                this.getResources().getString(R.string.fan1Name));

        // The fan value is an index into the fan's state texts; in the demo rooms, 1 selects the
        // second text.
        if(fanControl != null){
            fanControl.setFanValue(1);
        }
    }

    /* Room Diagnostic #2 - Work*/
    public void setDetailedWorkActivity(RoomContent roomContent) {
        // Same structure as setDeskWorkActivity, with setpoint 21.0, the dimmable lights at 100
        // and on, light 5 on, every blind at position 100 and angle 50, and fan value 1.
        if(roomContent == null){
            return;
        }
        ArrayList<ControlPoint> controlPointList = roomContent.getControlList();
        String roomName = roomContent.getRoomName();

        //Setpoint Activity
        ControlPointTemperatureSetpoint temperatureSetpoint = (ControlPointTemperatureSetpoint)getControlByName(
                controlPointList,
                this.getResources().getString(R.string.setpointName));
        if(temperatureSetpoint != null){
            temperatureSetpoint.setTemperatureSetpoint((float)21.0);
        }

        if(roomName.contentEquals(this.getResources().getString(R.string.room1Name))||
                roomName.contentEquals(this.getResources().getString(R.string.room2Name))){

            // Light Activities
            ControlPointLight lightControl = (ControlPointLight)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.light1Name));

            if(lightControl != null) {
                lightControl.setDimmerSwitch(100);
                lightControl.triggerOnOffSwitch(true);
                lightControl.setLightState(lightControl.getLightSwitchState());
            }

            // Light Activities
            lightControl = (ControlPointLight)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.light2Name));

            if(lightControl != null) {
                lightControl.setDimmerSwitch(100);
                lightControl.triggerOnOffSwitch(true);
                lightControl.setLightState(lightControl.getLightSwitchState());
            }
        }
        else if(roomName.contentEquals(this.getResources().getString(R.string.room3Name))){
            // Light Activities
            ControlPointLight lightControl = (ControlPointLight)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.light3Name));

            if(lightControl != null) {
                lightControl.setDimmerSwitch(100);
                lightControl.triggerOnOffSwitch(true);
                lightControl.setLightState(lightControl.getLightSwitchState());
            }

            // Light Activities
            lightControl = (ControlPointLight)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.light4Name));

            if(lightControl != null) {
                lightControl.setDimmerSwitch(100);
                lightControl.triggerOnOffSwitch(true);
                lightControl.setLightState(lightControl.getLightSwitchState());
            }

            // Light Activities
            lightControl = (ControlPointLight)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.light5Name));

            if(lightControl != null) {
                lightControl.triggerOnOffSwitch(true);
                lightControl.setLightState(lightControl.getLightSwitchState());
            }
        }

        // Blind Activities
        if(roomName.contentEquals(this.getResources().getString(R.string.room1Name))) {
            ControlPointBlind blind1Control = (ControlPointBlind)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.blind1Name));

            if(blind1Control != null){
                blind1Control.setBlindPosition(100);
                blind1Control.setBlindAnglePosition(50);
            }

            ControlPointBlind blind2Control = (ControlPointBlind)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.blind2Name));

            if(blind2Control != null){
                blind2Control.setBlindPosition(100);
                blind2Control.setBlindAnglePosition(50);
            }

            ControlPointBlind blind3Control = (ControlPointBlind)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.blind3Name));

            if(blind3Control != null){
                blind3Control.setBlindPosition(100);
                blind3Control.setBlindAnglePosition(50);
            }
        }
        else if(roomName.contentEquals(this.getResources().getString(R.string.room2Name)) ||
                roomName.contentEquals(this.getResources().getString(R.string.room3Name))){
            ControlPointBlind blind4Control = (ControlPointBlind)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.blind4Name));

            if(blind4Control != null){
                blind4Control.setBlindPosition(100);
                blind4Control.setBlindAnglePosition(50);
            }
        }

        //Fan Activity
        ControlPointFan fanControl = (ControlPointFan)getControlByName(
                controlPointList,
                this.getResources().getString(R.string.fan1Name));

        if(fanControl != null){
            fanControl.setFanValue(1);
        }
    }

    /* Room Diagnostic - Blackout*/
    public void setBlackoutActivity(RoomContent roomContent) {
        // Same structure, with setpoint 21.0 and every light switched off. Blinds 1, 2 and 4 go to
        // position 0 and angle 100, blind 3 to 0 and 50, and the fan to value 1.
        if(roomContent == null){
            return;
        }
        ArrayList<ControlPoint> controlPointList = roomContent.getControlList();
        String roomName = roomContent.getRoomName();

        //Setpoint Activity
        ControlPointTemperatureSetpoint temperatureSetpoint = (ControlPointTemperatureSetpoint)getControlByName(
                controlPointList,
                this.getResources().getString(R.string.setpointName));
        if(temperatureSetpoint != null){
            temperatureSetpoint.setTemperatureSetpoint((float)21.0);
        }

        if(roomName.contentEquals(this.getResources().getString(R.string.room1Name))||
                roomName.contentEquals(this.getResources().getString(R.string.room2Name))){

            // Light Activities
            ControlPointLight lightControl = (ControlPointLight)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.light1Name));

            if(lightControl != null) {
                lightControl.triggerOnOffSwitch(false);
                lightControl.setLightState(lightControl.getLightSwitchState());
            }

            // Light Activities
            lightControl = (ControlPointLight)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.light2Name));

            if(lightControl != null) {
                lightControl.triggerOnOffSwitch(false);
                lightControl.setLightState(lightControl.getLightSwitchState());
            }
        }
        else if(roomName.contentEquals(this.getResources().getString(R.string.room3Name))){
            // Light Activities
            ControlPointLight lightControl = (ControlPointLight)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.light3Name));

            if(lightControl != null) {
                lightControl.triggerOnOffSwitch(false);
                lightControl.setLightState(lightControl.getLightSwitchState());
            }

            // Light Activities
            lightControl = (ControlPointLight)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.light4Name));

            if(lightControl != null) {
                lightControl.triggerOnOffSwitch(false);
                lightControl.setLightState(lightControl.getLightSwitchState());
            }

            // Light Activities
            lightControl = (ControlPointLight)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.light5Name));

            if(lightControl != null) {
                lightControl.triggerOnOffSwitch(false);
                lightControl.setLightState(lightControl.getLightSwitchState());
            }
        }

        // Blind Activities
        if(roomName.contentEquals(this.getResources().getString(R.string.room1Name))) {
            ControlPointBlind blind1Control = (ControlPointBlind)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.blind1Name));

            if(blind1Control != null){
                blind1Control.setBlindPosition(0);
                blind1Control.setBlindAnglePosition(100);
            }

            ControlPointBlind blind2Control = (ControlPointBlind)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.blind2Name));

            if(blind2Control != null){
                blind2Control.setBlindPosition(0);
                blind2Control.setBlindAnglePosition(100);
            }

            ControlPointBlind blind3Control = (ControlPointBlind)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.blind3Name));

            if(blind3Control != null){
                blind3Control.setBlindPosition(0);
                blind3Control.setBlindAnglePosition(50);
            }
        }
        else if(roomName.contentEquals(this.getResources().getString(R.string.room2Name)) ||
                roomName.contentEquals(this.getResources().getString(R.string.room3Name))){
            ControlPointBlind blind4Control = (ControlPointBlind)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.blind4Name));

            if(blind4Control != null){
                blind4Control.setBlindPosition(0);
                blind4Control.setBlindAnglePosition(100);
            }
        }

        //Fan Activity
        ControlPointFan fanControl = (ControlPointFan)getControlByName(
                controlPointList,
                this.getResources().getString(R.string.fan1Name));

        if(fanControl != null){
            fanControl.setFanValue(1);
        }
    }

    /* Room Diagnostic #3 - Presentation*/
    public void setPresentationActivity(RoomContent roomContent) {
        // Setpoint 19.0. In rooms 1 and 2, light 1 is off and light 2 is dimmed to 50 and on; in
        // room 3 all lights are off. Blinds 1, 2 and 4 go to 0 and 100, blind 3 to 100 and 50, and
        // the fan to value 2.
        if(roomContent == null){
            return;
        }
        ArrayList<ControlPoint> controlPointList = roomContent.getControlList();
        String roomName = roomContent.getRoomName();

        //Setpoint Activity
        ControlPointTemperatureSetpoint temperatureSetpoint = (ControlPointTemperatureSetpoint)getControlByName(
                controlPointList,
                this.getResources().getString(R.string.setpointName));
        if(temperatureSetpoint != null){
            temperatureSetpoint.setTemperatureSetpoint((float)19.0);
        }

        if(roomName.contentEquals(this.getResources().getString(R.string.room1Name))||
                roomName.contentEquals(this.getResources().getString(R.string.room2Name))){

            // Light Activities
            ControlPointLight lightControl = (ControlPointLight)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.light1Name));

            if(lightControl != null) {
                lightControl.triggerOnOffSwitch(false);
                lightControl.setLightState(lightControl.getLightSwitchState());
            }

            // Light Activities
            lightControl = (ControlPointLight)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.light2Name));

            if(lightControl != null) {
                lightControl.setDimmerSwitch(50);
                lightControl.triggerOnOffSwitch(true);
                lightControl.setLightState(lightControl.getLightSwitchState());
            }
        }
        else if(roomName.contentEquals(this.getResources().getString(R.string.room3Name))){
            // Light Activities
            ControlPointLight lightControl = (ControlPointLight)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.light3Name));

            if(lightControl != null) {
                lightControl.triggerOnOffSwitch(false);
                lightControl.setLightState(lightControl.getLightSwitchState());
            }

            // Light Activities
            lightControl = (ControlPointLight)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.light4Name));

            if(lightControl != null) {
                lightControl.triggerOnOffSwitch(false);
                lightControl.setLightState(lightControl.getLightSwitchState());
            }

            // Light Activities
            lightControl = (ControlPointLight)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.light5Name));

            if(lightControl != null) {
                lightControl.triggerOnOffSwitch(false);
                lightControl.setLightState(lightControl.getLightSwitchState());
            }
        }

        // Blind Activities
        if(roomName.contentEquals(this.getResources().getString(R.string.room1Name))) {
            ControlPointBlind blind1Control = (ControlPointBlind)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.blind1Name));

            if(blind1Control != null){
                blind1Control.setBlindPosition(0);
                blind1Control.setBlindAnglePosition(100);
            }

            ControlPointBlind blind2Control = (ControlPointBlind)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.blind2Name));

            if(blind2Control != null){
                blind2Control.setBlindPosition(0);
                blind2Control.setBlindAnglePosition(100);
            }

            ControlPointBlind blind3Control = (ControlPointBlind)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.blind3Name));

            if(blind3Control != null){
                blind3Control.setBlindPosition(100);
                blind3Control.setBlindAnglePosition(50);
            }
        }
        else if(roomName.contentEquals(this.getResources().getString(R.string.room2Name)) ||
                roomName.contentEquals(this.getResources().getString(R.string.room3Name))){
            ControlPointBlind blind4Control = (ControlPointBlind)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.blind4Name));

            if(blind4Control != null){
                blind4Control.setBlindPosition(0);
                blind4Control.setBlindAnglePosition(100);
            }
        }

        //Fan Activity
        ControlPointFan fanControl = (ControlPointFan)getControlByName(
                controlPointList,
                this.getResources().getString(R.string.fan1Name));

        if(fanControl != null){
            fanControl.setFanValue(2);
        }
    }

    /* Room Diagnostic #4 - Meeting*/
    public void setMeetingActivity(RoomContent roomContent) {
        // Setpoint 19.0, the dimmable lights at 80 and on, and light 5 off. Blinds 1, 2 and 4 go
        // to position 0 and angle 0, blind 3 to 100 and 50, and the fan to value 2.
        if(roomContent == null){
            return;
        }
        ArrayList<ControlPoint> controlPointList = roomContent.getControlList();
        String roomName = roomContent.getRoomName();

        //Setpoint Activity
        ControlPointTemperatureSetpoint temperatureSetpoint = (ControlPointTemperatureSetpoint)getControlByName(
                controlPointList,
                this.getResources().getString(R.string.setpointName));
        if(temperatureSetpoint != null){
            temperatureSetpoint.setTemperatureSetpoint((float)19.0);
        }

        if(roomName.contentEquals(this.getResources().getString(R.string.room1Name))||
                roomName.contentEquals(this.getResources().getString(R.string.room2Name))){

            // Light Activities
            ControlPointLight lightControl = (ControlPointLight)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.light1Name));

            if(lightControl != null) {
                lightControl.setDimmerSwitch(80);
                lightControl.triggerOnOffSwitch(true);
                lightControl.setLightState(lightControl.getLightSwitchState());
            }

            // Light Activities
            lightControl = (ControlPointLight)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.light2Name));

            if(lightControl != null) {
                lightControl.setDimmerSwitch(80);
                lightControl.triggerOnOffSwitch(true);
                lightControl.setLightState(lightControl.getLightSwitchState());
            }
        }
        else if(roomName.contentEquals(this.getResources().getString(R.string.room3Name))){
            // Light Activities
            ControlPointLight lightControl = (ControlPointLight)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.light3Name));

            if(lightControl != null) {
                lightControl.setDimmerSwitch(80);
                lightControl.triggerOnOffSwitch(true);
                lightControl.setLightState(lightControl.getLightSwitchState());
            }

            // Light Activities
            lightControl = (ControlPointLight)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.light4Name));

            if(lightControl != null) {
                lightControl.setDimmerSwitch(80);
                lightControl.triggerOnOffSwitch(true);
                lightControl.setLightState(lightControl.getLightSwitchState());
            }

            // Light Activities
            lightControl = (ControlPointLight)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.light5Name));

            if(lightControl != null) {
                lightControl.triggerOnOffSwitch(false);
                lightControl.setLightState(lightControl.getLightSwitchState());
            }
        }

        // Blind Activities
        if(roomName.contentEquals(this.getResources().getString(R.string.room1Name))) {
            ControlPointBlind blind1Control = (ControlPointBlind)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.blind1Name));

            if(blind1Control != null){
                blind1Control.setBlindPosition(0);
                blind1Control.setBlindAnglePosition(0);
            }

            ControlPointBlind blind2Control = (ControlPointBlind)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.blind2Name));

            if(blind2Control != null){
                blind2Control.setBlindPosition(0);
                blind2Control.setBlindAnglePosition(0);
            }

            ControlPointBlind blind3Control = (ControlPointBlind)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.blind3Name));

            if(blind3Control != null){
                blind3Control.setBlindPosition(100);
                blind3Control.setBlindAnglePosition(50);
            }
        }
        else if(roomName.contentEquals(this.getResources().getString(R.string.room2Name)) ||
                roomName.contentEquals(this.getResources().getString(R.string.room3Name))){
            ControlPointBlind blind4Control = (ControlPointBlind)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.blind4Name));

            if(blind4Control != null){
                blind4Control.setBlindPosition(0);
                blind4Control.setBlindAnglePosition(0);
            }
        }

        //Fan Activity
        ControlPointFan fanControl = (ControlPointFan)getControlByName(
                controlPointList,
                this.getResources().getString(R.string.fan1Name));

        if(fanControl != null){
            fanControl.setFanValue(2);
        }
    }

    /* Room Diagnostic #5 - Privacy*/
    public void setPrivacyActivity(RoomContent roomContent) {
        // Same lights and blinds as setMeetingActivity, but with setpoint 21.0 and fan value 1.
        if(roomContent == null){
            return;
        }
        ArrayList<ControlPoint> controlPointList = roomContent.getControlList();
        String roomName = roomContent.getRoomName();

        //Setpoint Activity
        ControlPointTemperatureSetpoint temperatureSetpoint = (ControlPointTemperatureSetpoint)getControlByName(
                controlPointList,
                this.getResources().getString(R.string.setpointName));
        if(temperatureSetpoint != null){
            temperatureSetpoint.setTemperatureSetpoint((float)21.0);
        }

        if(roomName.contentEquals(this.getResources().getString(R.string.room1Name))||
                roomName.contentEquals(this.getResources().getString(R.string.room2Name))){

            // Light Activities
            ControlPointLight lightControl = (ControlPointLight)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.light1Name));

            if(lightControl != null) {
                lightControl.setDimmerSwitch(80);
                lightControl.triggerOnOffSwitch(true);
                lightControl.setLightState(lightControl.getLightSwitchState());
            }

            // Light Activities
            lightControl = (ControlPointLight)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.light2Name));

            if(lightControl != null) {
                lightControl.setDimmerSwitch(80);
                lightControl.triggerOnOffSwitch(true);
                lightControl.setLightState(lightControl.getLightSwitchState());
            }
        }
        else if(roomName.contentEquals(this.getResources().getString(R.string.room3Name))){
            // Light Activities
            ControlPointLight lightControl = (ControlPointLight)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.light3Name));

            if(lightControl != null) {
                lightControl.setDimmerSwitch(80);
                lightControl.triggerOnOffSwitch(true);
                lightControl.setLightState(lightControl.getLightSwitchState());
            }

            // Light Activities
            lightControl = (ControlPointLight)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.light4Name));

            if(lightControl != null) {
                lightControl.setDimmerSwitch(80);
                lightControl.triggerOnOffSwitch(true);
                lightControl.setLightState(lightControl.getLightSwitchState());
            }

            // Light Activities
            lightControl = (ControlPointLight)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.light5Name));

            if(lightControl != null) {
                lightControl.triggerOnOffSwitch(false);
                lightControl.setLightState(lightControl.getLightSwitchState());
            }
        }

        // Blind Activities
        if(roomName.contentEquals(this.getResources().getString(R.string.room1Name))) {
            ControlPointBlind blind1Control = (ControlPointBlind)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.blind1Name));

            if(blind1Control != null){
                blind1Control.setBlindPosition(0);
                blind1Control.setBlindAnglePosition(0);
            }

            ControlPointBlind blind2Control = (ControlPointBlind)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.blind2Name));

            if(blind2Control != null){
                blind2Control.setBlindPosition(0);
                blind2Control.setBlindAnglePosition(0);
            }

            ControlPointBlind blind3Control = (ControlPointBlind)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.blind3Name));

            if(blind3Control != null){
                blind3Control.setBlindPosition(100);
                blind3Control.setBlindAnglePosition(50);
            }
        }
        else if(roomName.contentEquals(this.getResources().getString(R.string.room2Name)) ||
                roomName.contentEquals(this.getResources().getString(R.string.room3Name))){
            ControlPointBlind blind4Control = (ControlPointBlind)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.blind4Name));

            if(blind4Control != null){
                blind4Control.setBlindPosition(0);
                blind4Control.setBlindAnglePosition(0);
            }
        }

        //Fan Activity
        ControlPointFan fanControl = (ControlPointFan)getControlByName(
                controlPointList,
                this.getResources().getString(R.string.fan1Name));

        if(fanControl != null){
            fanControl.setFanValue(1);
        }
    }

    /* Room Diagnostic #6 - Yoga*/
    public void setYogaActivity(RoomContent roomContent) {
        // Setpoint 24.0, the dimmable lights at 50 and on, and light 5 on. Blinds match
        // setMeetingActivity, and the fan goes to value 1.
        if(roomContent == null){
            return;
        }
        ArrayList<ControlPoint> controlPointList = roomContent.getControlList();
        String roomName = roomContent.getRoomName();

        //Setpoint Activity
        ControlPointTemperatureSetpoint temperatureSetpoint = (ControlPointTemperatureSetpoint)getControlByName(
                controlPointList,
                this.getResources().getString(R.string.setpointName));
        if(temperatureSetpoint != null){
            temperatureSetpoint.setTemperatureSetpoint((float)24.0);
        }

        if(roomName.contentEquals(this.getResources().getString(R.string.room1Name))||
                roomName.contentEquals(this.getResources().getString(R.string.room2Name))){

            // Light Activities
            ControlPointLight lightControl = (ControlPointLight)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.light1Name));

            if(lightControl != null) {
                lightControl.setDimmerSwitch(50);
                lightControl.triggerOnOffSwitch(true);
                lightControl.setLightState(lightControl.getLightSwitchState());
            }

            // Light Activities
            lightControl = (ControlPointLight)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.light2Name));

            if(lightControl != null) {
                lightControl.setDimmerSwitch(50);
                lightControl.triggerOnOffSwitch(true);
                lightControl.setLightState(lightControl.getLightSwitchState());
            }
        }
        else if(roomName.contentEquals(this.getResources().getString(R.string.room3Name))){
            // Light Activities
            ControlPointLight lightControl = (ControlPointLight)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.light3Name));

            if(lightControl != null) {
                lightControl.setDimmerSwitch(50);
                lightControl.triggerOnOffSwitch(true);
                lightControl.setLightState(lightControl.getLightSwitchState());
            }

            // Light Activities
            lightControl = (ControlPointLight)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.light4Name));

            if(lightControl != null) {
                lightControl.setDimmerSwitch(50);
                lightControl.triggerOnOffSwitch(true);
                lightControl.setLightState(lightControl.getLightSwitchState());
            }

            // Light Activities
            lightControl = (ControlPointLight)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.light5Name));

            if(lightControl != null) {
                lightControl.triggerOnOffSwitch(true);
                lightControl.setLightState(lightControl.getLightSwitchState());
            }
        }

        // Blind Activities
        if(roomName.contentEquals(this.getResources().getString(R.string.room1Name))) {
            ControlPointBlind blind1Control = (ControlPointBlind)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.blind1Name));

            if(blind1Control != null){
                blind1Control.setBlindPosition(0);
                blind1Control.setBlindAnglePosition(0);
            }

            ControlPointBlind blind2Control = (ControlPointBlind)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.blind2Name));

            if(blind2Control != null){
                blind2Control.setBlindPosition(0);
                blind2Control.setBlindAnglePosition(0);
            }

            ControlPointBlind blind3Control = (ControlPointBlind)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.blind3Name));

            if(blind3Control != null){
                blind3Control.setBlindPosition(100);
                blind3Control.setBlindAnglePosition(50);
            }
        }
        else if(roomName.contentEquals(this.getResources().getString(R.string.room2Name)) ||
                roomName.contentEquals(this.getResources().getString(R.string.room3Name))){
            ControlPointBlind blind4Control = (ControlPointBlind)getControlByName(
                    controlPointList,
                    this.getResources().getString(R.string.blind4Name));

            if(blind4Control != null){
                blind4Control.setBlindPosition(0);
                blind4Control.setBlindAnglePosition(0);
            }
        }

        //Fan Activity
        ControlPointFan fanControl = (ControlPointFan)getControlByName(
                controlPointList,
                this.getResources().getString(R.string.fan1Name));

        if(fanControl != null){
            fanControl.setFanValue(1);
        }
    }
}
