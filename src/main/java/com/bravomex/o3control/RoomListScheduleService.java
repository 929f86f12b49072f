/*
 * Runs the beacon scan-and-report cycle as a scheduled background job. onStartJob posts updateTask
 * on a Handler, and each run of updateTask advances jobState one step, then either posts itself
 * again five seconds later or ends the job. The Volley listeners end the job as replies arrive,
 * all through jobDone, which clears jobParams so jobFinished is called at most once per run, and
 * also cancels any pending step. A 401 reply sets the authentication flag in ApplicationData and
 * asks for the job to be rescheduled. The next run's first step then sends the reauthentication
 * request alongside its scan.
 */
package com.bravomex.o3control;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.json.JSONObject;

/**
 * Background job that runs one cycle while the app is signed in and the activity is not running.
 * It scans BLE for 5 s, stops the scan and reports the collected beacons, then waits up to 5 s for
 * the reply. Each step is a new post of updateTask, driven by jobState.
 */
public class RoomListScheduleService extends JobService {

    /**
     * Arguments for handleBTScan.
     */
    private static final boolean START_SCAN = true;
    private static final boolean STOP_SCAN = false;

    /**
     * Steps of updateTask; each post handles the current step and moves jobState on.
     */
    private static final int IDLE_STATE = 0x00;
    private static final int SCANNING_STATE = 0x01;
    private static final int SENDING_STATE = 0x02;

    private ApplicationData appData;
    private Handler jobHandler;
    /**
     * Cleared by jobDone once jobFinished is called. The listeners treat null as a job that has
     * already ended.
     */
    private JobParameters jobParams;
    private int jobState;


    @Override
    public boolean onStartJob(JobParameters params) {
        // Returning false tells the system the work is over at once; true keeps the job alive
        // until jobFinished is called. If the activity is not running but the app is not signed
        // in, a handler is created, nothing is posted and false is returned.
        boolean result = false;

        appData = (ApplicationData) getApplication();
        jobState = IDLE_STATE;
        jobParams = params;

        if (appData.isActivityRunning())
        {
            //nothing to do while the main activity is running
            result = false;
        }
        else
        {
            // Created on the thread that calls onStartJob, which for a JobService is the main
            // thread, so every post of updateTask runs there.
            jobHandler = new Handler();// handler to put job in stack task (thread)
            if(appData.getSignInStatus()) {
                jobHandler.post(updateTask);
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        appData = (ApplicationData) getApplication();
        jobState = IDLE_STATE;
        if(jobHandler != null) {
            // Drops a step that is still waiting, so nothing runs after the system stops the job.
            jobHandler.removeCallbacks(updateTask);
        }
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        if((bluetoothAdapter != null ) && (bluetoothAdapter.isEnabled()))
        {
            handleBTScan(STOP_SCAN);
        }
        // Returning true asks the system to run the job again later.
        return true;
    }

    Runnable updateTask = new Runnable() {

        public void run() {
            appData = (ApplicationData) getApplication();
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

            switch(jobState)
            {
                case IDLE_STATE:
                    // The state moves on before the checks, so the next post handles the scanning
                    // step. jobDone resets it to idle on any early exit.
                    jobState = SCANNING_STATE;
                    if(bluetoothAdapter.isEnabled()) {  //if bluetooth is off, the job ends

                        handleBTScan(START_SCAN);
                        // The reauthentication request runs at the same time as the scan; only its
                        // failure listener ends the job early.
                        if(appData.isAuthReq()) {
                            autoAuthenticate(authListener, authenticateErrorListener);
                        }
                        // The next run handles SCANNING_STATE, which makes the scan last about
                        // five seconds.
                        jobHandler.postDelayed(this, (long) 5000);    //5 sec
                    }
                    else
                    {
                        jobDone(false);
                    }
                    break;
                case SCANNING_STATE:
                    jobState = SENDING_STATE;
                    if(bluetoothAdapter.isEnabled()) {
                        handleBTScan(STOP_SCAN);

                        // Nothing was seen during the scan, so no report is sent and the job ends.
                        if (!appData.getRoomBeaconList().isEmpty())
                        {
                            if(appData.hasNetwork()) {
                                appData.reportBeacons(packetListener, errorListener);
                                // Time limit for the reply: if neither packetListener nor
                                // errorListener has ended the job by then, the SENDING_STATE step
                                // does.
                                jobHandler.postDelayed(this, (long) 5000);    //5 sec
                            }
                            else
                            {
                                jobDone(false);
                            }
                        }
                        else
                        {
                            //no beacon to send
                            jobDone(false);
                        }
                    }
                    else
                    {
                        jobDone(false);
                    }
                    break;

                case SENDING_STATE:
                    // Reached only when no reply ended the job within five seconds.
                    jobState = IDLE_STATE;
                    jobDone(false);    //No need to reschedule to next cycle
                    break;


                default:
                    break;
            }

        }
    };

    private void handleBTScan(boolean state)
    {
        // Any exception, such as a null scanner when Bluetooth is off or a refused permission, is
        // dropped, so a scan failure never ends the job by itself.
        try {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothLeScanner bleScanner = bluetoothManager.getAdapter().getBluetoothLeScanner();
            ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();

            if (state == START_SCAN)
            {
                // Stale entries are dropped before a new scan fills the beacon list that the
                // scanning step reports.
                appData.cleanStaleBeacon();
                bleScanner.startScan(appData.getScanFilter(), scanSettings, appData.getBLEScanCallback());
            }
            else
            {
                // The scan is stopped with the same callback object that startScan received, which
                // is how the right scan is matched.
                bleScanner.stopScan(appData.getBLEScanCallback());
            }
        } catch (Exception e) {

        }
    }

    Response.Listener<JSONObject> packetListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {

            appData = (ApplicationData) getApplication();

            try {

                // A successful report clears the authentication flag, so the next run's first step
                // sends no reauthentication request.
                appData.setAuthReq(false);
            } catch (Exception e) {
            }

            //All duty is done, no need to reschedule a new job next time
            jobDone(false);
        }
    };


    Response.Listener<JSONObject> authListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            appData = (ApplicationData) getApplication();

            try {
                // This listener only clears the flag; the job goes on with its scan and report.
                appData.setAuthReq(false);
            } catch (Exception e) {
            }
        }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            appData = (ApplicationData) getApplication();

            // With no job parameters the job has already ended, and jobDone then only cancels any
            // pending step.
            if((appData == null)||(jobParams == null))
            {
                jobDone(false);
                return;
            }

            if(error.networkResponse != null)
            {
                // Only a 401 asks for a reschedule, with the flag set so the next run
                // reauthenticates first. Other HTTP errors, and errors with no response such as
                // timeouts, end the job without a reschedule.
                if(error.networkResponse.statusCode == ApplicationData.NETWORK_RESP_UNAUTHORIZED)
                {
                    appData.setAuthReq(true);                        //received -> 401, need of authentication
                    jobDone(true);
                }
                else
                {
                    jobDone(false);
                }
            }
            else
            {
                jobDone(false);
            }
        }
    };


    Response.ErrorListener authenticateErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if(jobParams == null)  //job already finished
            {
                return;
            }

            // The scan started in the idle step is still on, so it is stopped before the job ends.
            handleBTScan(STOP_SCAN); //turn off BT

            jobDone(false);   //Authentication failed, retry in next occurrence
        }
    };


    //Used for reauthentication after a Google sign-in session refresh
    Response.Listener<JSONObject> sessionIDReqListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            appData = (ApplicationData) getApplication();

            try {
                // A fresh session ID leads to a second request that uses the same reauthentication
                // listeners; if building that request throws, the job ends.
                appData.buildReauthenticateReq(authListener, authenticateErrorListener);
            } catch (Exception e) {
                jobDone(false);
            }
        }
    };

    /**
     * Chooses how to reauthenticate. EWEB credentials rebuild the request from cached credentials.
     * Other sign-ins first ask for a new session ID, which needs both a Google sign-in client and
     * a last signed-in account. Without those, no request is sent and the job keeps running.
     */
    public void autoAuthenticate(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener )
    {
        if(appData.getSignInStatus()) {
            // For EWEB login, build HTTP request using cache credential
            if (appData.isEWEBCredentialType())
            {
                appData.buildReauthenticateReq(listener, errorListener);
            }
            else
            {
                // Otherwise a new session ID is needed to login again
                if((appData.getGoogleSignInClient()!= null) &&(GoogleSignIn.getLastSignedInAccount(appData) != null)) {
                    appData.buildRefreshSessionIDReq(sessionIDReqListener, authenticateErrorListener);
                }
            }
        }
        else  //the application is not signed in, no credential to build the http request
        {
            jobDone(false);
        }
    }

    /**
     * Can be reached twice in one run, for example by a reply and by the timeout step. Clearing
     * jobParams makes the second call skip jobFinished, and removing updateTask cancels any step
     * still waiting.
     */
    private void jobDone(boolean updateScheduler) {
        jobState = IDLE_STATE;
        if(jobParams != null) {
            jobFinished(jobParams, updateScheduler);
            jobParams = null;
        }

        jobHandler.removeCallbacks(updateTask);
    }
}
