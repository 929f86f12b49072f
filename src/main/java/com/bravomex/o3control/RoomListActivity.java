/*
 * Shows the list of rooms found by Bluetooth beacon scanning, ordered by signal strength and how
 * recently each beacon was seen, and opens the main screen for the room the user taps. Beacon
 * events arrive through the observer callback, a handler loop reruns every few seconds, and both
 * feed a server query for room content; the JSON reply goes to the shared application data, and
 * the visible list is rebuilt from that data's allowed-room list. In demo mode the list is filled
 * once from the application data, and scanning updates and server queries are skipped. The screen
 * also offers sign-out, demo exit and a help overlay that opens by itself only on the first visit.
 */
package com.bravomex.o3control;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Registered with the application data's beacon observable only between onResume and onPause, or
 * until it leaves for the room screen.
 */
public class RoomListActivity extends AppCompatActivity implements Observer {
    static final String TAG = "RoomListActivity";
    ApplicationData mAppData;
    ArrayList<BeaconData> mRoomList;
    View mHelpView;
    Button mHelpButton;
    ViewGroup mHelpViewGroup;
    LayoutInflater mInflater;
    Boolean mDisableRoomListHelp;
    /**
     * Upper bound on beacons sent in one room query; larger sets are cut to the strongest this
     * many after dropping expired ones.
     */
    private final static int MAX_BEACONS = 15;
    /**
     * Delay in milliseconds between runs of the list update loop; it also sets mUpdatePeriod in
     * onResume.
     */
    private final static long UPDATE_DURATION = 5000;
    private final static long LATEST_UPDATE_DURATION = 5000;
    /**
     * Request code used for both the enable-Bluetooth activity result and the Bluetooth runtime
     * permission requests.
     */
    private final static int REQUEST_ENABLE_BT = 1;
    private final static int PERMISSION_REQUEST_FINE_LOCATION = 1;
    /**
     * The empty-list text reads "looking for rooms" for this many milliseconds after each restart
     * before it switches to the empty message.
     */
    static final long COUNT_DOWN_PERIOD = 5000;
    static final long COUNT_DOWN_INTERVAL = 1000;

    /**
     * RSSI limits in dBm: a beacon must be stronger than STRONG_RSSI to be in the near group on
     * the first grouping pass, or stronger than FAIR_RSSI on the second. Anything at or below
     * WEAK_RSSI is left out of the list.
     */
    private final static int STRONG_RSSI = -75;
    private final static int WEAK_RSSI = -100;
    private final static int FAIR_RSSI = -90;


    /**
     * Age limits passed to sortListTo3Groups: AGE_NEW on the first pass, AGE_OLDER on the second,
     * when it regroups the beacons that missed the first cut.
     */
    private final static int AGE_NEW = 15;
    private final static int AGE_OLDER = 30;
    private final static int AGE_LIMIT = 60;

    SwipeRefreshLayout mRoom_list_swipe_refresh_layout;
    TextView mEmptyListText;
    LinearLayout mEmptyListView;
    RecyclerView mRoomListView;
    ProgressDialog pRefreshDiag;
    CustomRecyclerViewAdapter mRoomViewAdapter;
    private CountDownTimer mCountDownTimer;
    /**
     * Scratch output of sortListTo3Groups, shared by every call and overwritten on each one, so
     * its contents are only valid right after that call.
     */
    private ArrayList<BeaconData> mRoomListNew;
    private ArrayList<BeaconData> mRoomListOld;
    private ArrayList<BeaconData> mRoomListNonProximity;
    /**
     * Beacons whose room content has not been fetched yet; filled by beacon events and
     * findBeaconWithNoRoomName, and emptied once a query is built from it.
     */
    private ArrayList<BeaconData> mRoomListNewBeacon;

    Handler mUpdateListHandler;
    long mUpdatePeriod;

    private static final long UPDATE_DURATION_INCREMENT = 1000;

    /* Task to trigger request to get room content list */
    private Runnable updateListRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mAppData.isDemoModeOn()) {
                if (!mRoomListNewBeacon.isEmpty()) {
                    triggerRequestToGetNewRooms();
                } else {
                    updateRoomListView(null);
                }
            }
            // Reposts itself even in demo mode, so the loop keeps running until removeCallbacks is
            // called in onPause, onStop or goToRoomContentActivity.
            mUpdateListHandler.postDelayed(this, mUpdatePeriod);
        }
    };

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_list);
        setTitle(getResources().getString(R.string.select_room));
        mAppData = (ApplicationData) getApplication();
        Toolbar toolbar = findViewById(R.id.secondary_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        pRefreshDiag = new ProgressDialog(this);
        mRoomListNew = new ArrayList<BeaconData>();
        mRoomListOld = new ArrayList<BeaconData>();
        mRoomListNonProximity = new ArrayList<BeaconData>();

        mRoomListNewBeacon = new ArrayList<BeaconData>();
        mRoomList = new ArrayList<BeaconData>();
        ArrayList<BeaconData> tmpRoomList = new ArrayList<BeaconData>();

        //set pull down to reload list
        mRoom_list_swipe_refresh_layout = findViewById(R.id.room_list_swipe_refresh_layout);
        mRoom_list_swipe_refresh_layout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        mRoom_list_swipe_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull refresh outside demo mode restarts the "looking" message and queries
                // every room beacon; in demo mode it just stops the spinner, since there is
                // nothing to fetch.
                if (!mAppData.isDemoModeOn()) {
                    restartCountDownTimer();
                    requestRoomContent(null);
                } else {
                    mRoom_list_swipe_refresh_layout.setRefreshing(false);
                }
            }
        });

        //initialize list of rooms
        mRoomListView = findViewById(R.id.room_list_recyclerView);
        mRoomListView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mRoomListView.setItemAnimator(new DefaultItemAnimator());
        // Touch positions index mRoomList, which updateRoomListView keeps equal to the adapter's
        // list so a tap maps to the row shown.
        mRoomListView.addOnItemTouchListener(new CustomRecyclerViewTouchListener(
                getApplicationContext(), mRoomListView,
                new CustomRecyclerViewTouchListener.ClickListener() {

                    @Override
                    public void onClick(View view, final int position) {
                        // Any exception, for example a position outside mRoomList after a list
                        // change, is caught and the tap is ignored.
                        try {
                            BeaconData clickedBeacon = mRoomList.get(position);
                            if (clickedBeacon != null) {
                                // Only a room whose content the application data already holds can
                                // be opened; otherwise a failure toast is shown and the screen
                                // stays.
                                RoomContent roomContent = mAppData.getRoomContent(clickedBeacon);
                                if (roomContent != null) {
                                    mAppData.setCurrentRoomContent(roomContent);
                                    goToRoomContentActivity();
                                } else {
                                    Toast.makeText(getApplicationContext(),
                                            getResources().getString(R.string.fail_with_exception),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (Exception ex){
                        }
                    }
                }));

        // Starts with no rows; the list stays hidden and the empty logo visible until
        // updateRoomListVisibility finds items.
        mRoomViewAdapter = new CustomRecyclerViewAdapter(null, mAppData, this);
        mRoomListView.setAdapter(mRoomViewAdapter);
        mRoomListView.setVisibility(View.INVISIBLE);

        //show logo if no room list
        mEmptyListView = findViewById(R.id.room_list_empty_view_layout);
        mEmptyListView.setVisibility(View.VISIBLE);

        //Show different message before Scan complete
        mEmptyListText = findViewById(R.id.empty_list_text);
        mEmptyListText.setText(getResources().getString(R.string.looking_for_rooms));
        //Initialize update list runnable
        mUpdateListHandler = new Handler();

        // Demo mode fills the list once from the allowed rooms; updateRoomListView returns early
        // in demo mode, so this copy is what the screen shows.
        if (mAppData.isDemoModeOn()) {
            tmpRoomList.clear();
            for (BeaconData beaconData : mAppData.getRoomListAllowed()) {
                tmpRoomList.add(beaconData);
            }
            mRoomList = tmpRoomList;
            mRoomViewAdapter.updateRoomList(tmpRoomList);
        }
        updateRoomListVisibility();

        //Initialize help view
        mInflater = (LayoutInflater) getApplicationContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mHelpViewGroup = findViewById(android.R.id.content);
        // The help overlay is inflated once with full-screen params and later added to or removed
        // from the content root, never rebuilt.
        mHelpView = mInflater.inflate(R.layout.activity_room_list_help, null);
        mHelpView.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        );
        mHelpButton = mHelpView.findViewById(R.id.got_it_button);
        mHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHelpViewGroup.removeView(mHelpView);
            }
        });
        // True once the first-visit help has been shown; onResume flips and stores it the first
        // time.
        mDisableRoomListHelp = mAppData.getRoomListHelpPref();

        //show message
        mCountDownTimer = new CountDownTimer(COUNT_DOWN_PERIOD, COUNT_DOWN_INTERVAL) {
            public void onTick(long millisecondUntilDone) { }

            public void onFinish() {
                mEmptyListText.setText(getResources().getString(R.string.empty_list));
                if (mRoomList.isEmpty()) mAppData.restartScan();
            }
        };
        //cancel count down first
        mCountDownTimer.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reauthentication is handled each time the screen comes back, before scanning and the
        // list fetch restart.
        mAppData.handleReauthentication();
        if (mRoom_list_swipe_refresh_layout.isRefreshing())
            mRoom_list_swipe_refresh_layout.setRefreshing(false);

        // check runtime permissions in Android 12 and above devices
        if (!mAppData.isDemoModeOn()) {
            // On API 31 and above, Bluetooth connect and scan are runtime permissions and are
            // requested separately. Fine location is requested on every version, because BLE
            // positioning needs it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                            REQUEST_ENABLE_BT
                    );
                }

                // BLE scan
                if (ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.BLUETOOTH_SCAN},
                            REQUEST_ENABLE_BT
                    );
                }
            }

            //BLE position
            if (ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSION_REQUEST_FINE_LOCATION
                );
            }

            // When BLE is reported unsupported, the user is asked to turn Bluetooth on;
            // onActivityResult starts the scan runnables if that succeeds.
            if (!mAppData.isBLESupported()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }

        mAppData.setActivityRunning(true);
        // Registering here and deregistering in onPause keeps beacon events from reaching the
        // screen while it is not in the foreground.
        mAppData.getBeaconUpdateObs().addObserver(this);
        mAppData.restartScan();

        try {
            // Removing before posting keeps a single update chain running, even if onResume runs
            // again without an onPause in between.
            mUpdateListHandler.removeCallbacks(updateListRunnable);
            mUpdatePeriod = UPDATE_DURATION;
            mUpdateListHandler.postDelayed(updateListRunnable, UPDATE_DURATION);
        } catch (Exception ex) {
        }

        /* Initiate the online room list fetch */
        if (!mAppData.isDemoModeOn()) {
            // Each resume outside demo mode shows the spinner and fetches room content for all
            // room beacons.
            mRoom_list_swipe_refresh_layout.setRefreshing(true);
            mEmptyListText.setText(getResources().getString(R.string.looking_for_rooms));
            restartCountDownTimer();
            requestRoomContent(null);
        }

        //check if help is enabled
        if (!mDisableRoomListHelp) {
            // show help text
            mDisableRoomListHelp = true;
            mAppData.setRoomListHelpPref(mDisableRoomListHelp);
            if (mHelpViewGroup != null && mHelpView != null)
                mHelpViewGroup.addView(mHelpView);
        }
        // display empty view if necessary
        updateRoomListView(null);

    }

    @Override
    public void onPause() {
        super.onPause();
        if (mRoom_list_swipe_refresh_layout.isRefreshing())
            mRoom_list_swipe_refresh_layout.setRefreshing(false);
        mAppData.setActivityRunning(false);
        mAppData.getBeaconUpdateObs().deleteObserver(this);
        mUpdateListHandler.removeCallbacks(updateListRunnable);
        // Called on both pause and stop, right after the update loop is removed.
        mAppData.requestTriggerSensor();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mRoom_list_swipe_refresh_layout.isRefreshing())
            mRoom_list_swipe_refresh_layout.setRefreshing(false);
        mUpdateListHandler.removeCallbacks(updateListRunnable);
        mAppData.requestTriggerSensor();
    }

    @Override
    public void onBackPressed() {
        // Back never just closes this screen: it asks to exit demo mode or to sign out, and both
        // lead to the login screen if confirmed.
        if (mAppData.isDemoModeOn())  {
            showDemoExitDialog();
        } else {
            showSignOutDialog();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Exactly one of exit-demo and logout is visible, chosen by demo mode; either item may be
        // missing from the menu, hence the null checks.
        MenuItem exitMenu = menu.findItem(R.id.action_exit_demo);
        if (exitMenu != null) {
            if (mAppData.isDemoModeOn()) exitMenu.setVisible(true);
            else exitMenu.setVisible(false);
        }
        MenuItem logoutMenu = menu.findItem(R.id.action_logout);
        if (logoutMenu != null) {
            if (!mAppData.isDemoModeOn()) logoutMenu.setVisible(true);
            else logoutMenu.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_exit_demo:
                if (mAppData.isDemoModeOn()) showDemoExitDialog();
                else {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.not_in_demo),
                            Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.action_help:
                mHelpViewGroup.addView(mHelpView);
                return true;
            case R.id.action_logout:
                showSignOutDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the enable-Bluetooth result is handled, and only when the user accepted and BLE now
        // reports as supported.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            if (mAppData.isBLESupported()) mAppData.startAllRunnable();
        }
    }

    /**
     * Called by the application data's observable. Outside demo mode, a NEW_BEACON event queues
     * the newly added beacons; the query runs at once only while the list is empty, otherwise the
     * update loop picks them up.
     */
    @Override
    public void update(Observable o, Object arg) {
        String updateStr = arg.toString();

        if (!mAppData.isDemoModeOn()) {
            if (updateStr.contentEquals(ApplicationData.NEW_BEACON)) {
                mRoomListNewBeacon.addAll(mAppData.getNewlyAddedBeaconList());
                if (mRoomList.isEmpty()) triggerRequestToGetNewRooms();
            } else if (updateStr.contentEquals(ApplicationData.UPDATE_BEACON)) {
                // no action on beacon update
            } else if (updateStr.contentEquals(ApplicationData.CLEAN_BEACON)) {
                // no action on beacon clean
            }
        }
    }

    /* Utility method to handle the progress dialog drawing */
    public void showLoadingDialog()
    {
        if (pRefreshDiag != null) {
            pRefreshDiag.setMessage(getResources().getString(R.string.loading_room_list));
            pRefreshDiag.show();
        }
    }

    /* Utility method to handle the progress dialog drawing */
    public void dismissLoadingDialog()
    {
        if (pRefreshDiag != null && pRefreshDiag.isShowing()) {
            pRefreshDiag.dismiss();
        }
    }

    /**
     * The argument is ignored: the list is always rebuilt from the allowed-room list, with expired
     * beacons removed and the rest sorted. Errors are swallowed, leaving the previous list in
     * place.
     */
    public void updateRoomListView(ArrayList<BeaconData> tmpRoomList) {
        ArrayList<BeaconData> roomList = null;
        if (mAppData.isDemoModeOn()) return;
        try {
            roomList = sortByAgeAndRssiWithExpiryRemoval(mAppData.getRoomListAllowed());
            mRoomViewAdapter.updateRoomList(roomList);
            // Reads the adapter's list back rather than keeping roomList, so click positions match
            // exactly what the adapter holds.
            mRoomList = mRoomViewAdapter.getList();
            updateRoomListVisibility();
        } catch (Exception ex){
        }
    }

    public void updateRoomListVisibility() {
        if (mRoomViewAdapter.getItemCount() == 0) {
            mEmptyListView.setVisibility(View.VISIBLE);
            mRoomListView.setVisibility(View.INVISIBLE);
        } else {
            mRoomListView.setVisibility(View.VISIBLE);
            mEmptyListView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Queues beacons whose device name is empty or the generic "Bluetooth Device" and that have
     * not expired, skipping any whose MAC is already queued.
     */
    public void findBeaconWithNoRoomName(ArrayList<BeaconData> tmpList){
        /* Request new rooms if the app does not recognize the room beacon */
        for (BeaconData beaconData : tmpList) {
            String name = beaconData.getDeviceName();
            if ((name.isEmpty() || name.contentEquals("Bluetooth Device"))
                    && !beaconData.isBeaconExpired() && !isBeaconInList(beaconData, mRoomListNewBeacon)) {
                mRoomListNewBeacon.add(beaconData);
            }
        }
    }

    /**
     * Compares MAC strings by content and stops at the first match; an empty list gives false.
     */
    public Boolean isBeaconInList (BeaconData beaconData, ArrayList<BeaconData> list) {
        Boolean found = false;
        String beaconMAC = beaconData.getMAC();

        for (BeaconData bdata : list) {
            String mac = bdata.getMAC();
            if (mac.contentEquals(beaconMAC)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Builds the list in two passes. For example, A(age 5, -60), D(age 3, -70), B(age 20, -85),
     * C(age 40, -95) and E(RSSI 0) give A, D by signal on the first pass. The remaining B, C are
     * regrouped with 30 s and -90: B is new, C is old. Result is A, D, B, C; E never appears.
     */
    public ArrayList<BeaconData> sortByAgeAndRssi(ArrayList<BeaconData> tmpList) {
        ArrayList<BeaconData> sortedResult = new ArrayList<BeaconData>();
        ArrayList<BeaconData> oldList = new ArrayList<BeaconData>();

        //add closest to front
        sortListTo3Groups(tmpList, AGE_NEW, STRONG_RSSI);
        Collections.sort(mRoomListNew, new SignalComparator());
        for (BeaconData beaconData: mRoomListNew) {
            sortedResult.add(beaconData);
        }

        //add older to last
        oldList.addAll(mRoomListOld);
        sortListTo3Groups(oldList, AGE_OLDER, FAIR_RSSI);
        // After the second grouping, each group is ordered youngest first, and the near-but-older
        // group is placed ahead of the rest.
        Collections.sort(mRoomListNew, new AgeComparator());
        Collections.sort(mRoomListOld, new AgeComparator());
        for (BeaconData beaconData: mRoomListNew) {
            sortedResult.add(beaconData);
        }
        for (BeaconData beaconData: mRoomListOld) {
            sortedResult.add(beaconData);
        }
        return sortedResult;
    }

    /* Sort array list by RSSI, NEAREST TO FURTHEST */
    public ArrayList<BeaconData> sortByRSSI(ArrayList<BeaconData> tmpList) {
        ArrayList<BeaconData> sortedResult = new ArrayList<BeaconData>();
        try {
            for (BeaconData beaconData: tmpList) {
                if (!beaconData.isBeaconExpired()) sortedResult.add(beaconData);
            }
            if (!sortedResult.isEmpty()) Collections.sort(sortedResult, new SignalComparator());
        } catch (Exception ex) {
        }
        return sortedResult;
    }

    /* Remove expired beacons, then sort the rest by age and RSSI */
    public ArrayList<BeaconData> sortByAgeAndRssiWithExpiryRemoval(ArrayList<BeaconData> tmpList) {
        ArrayList<BeaconData> sortedResult = new ArrayList<BeaconData>();
        try {
            for (BeaconData beaconData: tmpList) {
                if (!beaconData.isBeaconExpired()) sortedResult.add(beaconData);
            }
            // Sorting is skipped on an empty list, so a list with every beacon expired comes back
            // empty.
            if (!sortedResult.isEmpty()) sortedResult = sortByAgeAndRssi(sortedResult);
        } catch (Exception ex) {
        }
        return sortedResult;
    }

    /*Compare beacons by signal strength some what proximity*/
    public class SignalComparator implements Comparator<BeaconData> {
        @Override
        public int compare(BeaconData beaconData, BeaconData nextBeaconData) {
            return Integer.compare(nextBeaconData.getRSSI(), beaconData.getRSSI());
        }
    }

    /*Compare beacons by age so new to old*/
    public class AgeComparator implements Comparator<BeaconData> {
        @Override
        public int compare(BeaconData beaconData, BeaconData nextBeaconData) {
            return Integer.compare(beaconData.getAge(), nextBeaconData.getAge());
        }
    }

    /**
     * Checks in order. An RSSI of exactly 0 goes to the non-proximity group. Age at or under the
     * limit with RSSI strictly above minRssi goes to new. Otherwise RSSI above WEAK_RSSI goes to
     * old, and anything else is dropped. With (15, -75): age 10/-70 is new, age 20/-80 is old,
     * -105 is dropped.
     */
    public void sortListTo3Groups(ArrayList<BeaconData> tmpList, int ageInSeconds, int minRssi) {
        mRoomListNew.clear();
        mRoomListOld.clear();
        mRoomListNonProximity.clear();
        for (BeaconData beaconData: tmpList) {
            if (beaconData.getRSSI() == 0) {
                mRoomListNonProximity.add(beaconData);
            } else if (beaconData.getAge() <= ageInSeconds && beaconData.getRSSI() > minRssi) {
                mRoomListNew.add(beaconData);
            } else if (beaconData.getRSSI() > WEAK_RSSI) {
                mRoomListOld.add(beaconData);
            }
        }
    }

    /* Request room content list from the server */
    public void requestRoomContent(ArrayList<BeaconData> newBeacons) {
        ArrayList<BeaconData> roomList = newBeacons;
        ArrayList<BeaconData> tmpRoomList = new ArrayList<BeaconData>();

        // A null list means a full refresh: every room beacon is queried and the response replaces
        // the list (addItems false). A non-null list queries only those beacons, and the results
        // are added (addItems true). Kept per request, so a later request does not change how
        // this answer is used.
        final boolean addItems = roomList != null;
        // For a full refresh, the beacons come from the application data's room beacon list.
        if (roomList == null) {
            roomList = mAppData.getRoomBeaconList();
        }

        // Over MAX_BEACONS, expired beacons are dropped and the strongest kept. With 20 beacons of
        // which 2 expired, 18 remain and the first 15 by RSSI are sent; with 16 of which 3
        // expired, all 13 are sent.
        if (roomList != null && roomList.size() > MAX_BEACONS) {
            roomList = sortByRSSI(roomList);
            if (roomList.size() > MAX_BEACONS) {
                for (int i = 0; i < MAX_BEACONS; i++) {
                    tmpRoomList.add(roomList.get(i));
                }
                roomList = tmpRoomList;
            }
        }

        Uri.Builder builder = mAppData.buildRoomQuery(null, roomList);
        // A null builder means no query could be built, so the spinner is stopped and no request
        // is made.
        if (builder == null) {
            if (mRoom_list_swipe_refresh_layout.isRefreshing())
                mRoom_list_swipe_refresh_layout.setRefreshing(false);
            return;
        }

        JsonObjectRequest getRoomList = new JsonObjectRequest(
                Request.Method.GET,
                builder.toString(),
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The reply updates the application data first; the view is then rebuilt
                        // from the allowed-room list it produces.
                        mAppData.handleRoomListResponse(response, addItems);
                        updateRoomListView(mAppData.getRoomListAllowed());
                        if (mRoom_list_swipe_refresh_layout.isRefreshing())
                            mRoom_list_swipe_refresh_layout.setRefreshing(false);
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        int errorStatusCode = mAppData.handleResponseError(error);
                        // Only a timeout or no connection from handleResponseError shows the
                        // timeout toast; other failures just stop the spinner.
                        if ((errorStatusCode == ApplicationData.NETWORK_RESP_TIMEOUT)||
                            (errorStatusCode == ApplicationData.NETWORK_RESP_NO_CONNECTION_ERR)) {
                            String networkErrMsg = getResources().getString(R.string.network_tiemout);
                            Toast.makeText(mAppData.getApplicationContext(),
                                    networkErrMsg, Toast.LENGTH_LONG).show();
                        }
                        if (mRoom_list_swipe_refresh_layout.isRefreshing())
                            mRoom_list_swipe_refresh_layout.setRefreshing(false);
                    }
                }) {

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // pass the response headers to the application data
                mAppData.handleNetworkHeaderResponse(response);
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return mAppData.buildReadRequestHeader();
            }
        };
        // No retries
        getRoomList.setRetryPolicy(new DefaultRetryPolicy(ApplicationData.SOCKET_TIMEOUT, ApplicationData.NO_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The query URL was built synchronously above, so the caller may clear the beacon list it
        // passed as soon as this returns.
        mAppData.addToNetworkRequestQueue(getRoomList);
    }

    public void triggerRequestToGetNewRooms() {
        // Clearing right after requestRoomContent is possible because the query is already built.
        // The application data's newly-added list is cleared too, so the same beacons are not
        // queued again.
        if (!mRoomListNewBeacon.isEmpty()) {
            mRoom_list_swipe_refresh_layout.setRefreshing(true);
            requestRoomContent(mRoomListNewBeacon);
            mRoomListNewBeacon.clear();
            mAppData.clearNewlyAddedBeaconList();
        }
    }

    /**
     * Cancelling first restarts the full period; otherwise a running countdown would finish early
     * and show the empty message.
     */
    public void restartCountDownTimer() {
        mCountDownTimer.cancel();
        mEmptyListText.setText(getResources().getString(R.string.looking_for_rooms));
        mCountDownTimer.start();
    }

    /* method to display alert dialog on signout of eBMS*/
    public void showSignOutDialog() {
        final AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        // set dialog title
        alertbox.setTitle(getResources().getString(R.string.sign_out_title_dlg));
        // set dialog message
        alertbox.setMessage(getResources().getString(R.string.sign_out_message_dlg));
        alertbox.setPositiveButton(getResources().getString(R.string.sign_out_ok_dlg),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Sign-in state is cleared and stored before any logout or navigation, so
                        // a restart after this point finds the user signed out.
                        mAppData.setSignInState(false);
                        mAppData.storeSignInStatusToPref();
                        if (!mAppData.isDemoModeOn()) {
                            // Outside demo mode, the server logout is queued, then the data is
                            // reset. The credential type picks direct navigation, or
                            // googleSignOut, which navigates on its own.
                            eWEBLogout();
                            mAppData.reinitSomeApplicationData();
                            if (mAppData.isEWEBCredentialType()) {
                                Intent signInPage = new Intent(RoomListActivity.this, LoginActivity.class);
                                startActivity(signInPage);
                                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                                finish();
                            } else {
                                googleSignOut();
                            }
                        } else {
                            mAppData.reinitSomeApplicationData();
                            Intent signInPage = new Intent(RoomListActivity.this, LoginActivity.class);
                            startActivity(signInPage);
                            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                            finish();
                        }
                    }
                });
        // Set a negative/no button and create a listener
        alertbox.setNegativeButton(getResources().getString(R.string.sign_out_cancel_dlg),
                new DialogInterface.OnClickListener() {
                    // Do nothing with no action
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });

        // display box
        AlertDialog alertDialog = alertbox.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /* function to signout user signed in using google account */
    public void googleSignOut() {
        // Signs out of both Google auth objects held by the application data. User fields are
        // cleared only when the client sign-out task completes, while the login screen opens at
        // once.
        mAppData.getGoogleAuthInstance().signOut();
        // Not tied to this screen, which finishes before the sign-out completes.
        mAppData.getGoogleSignInClient().signOut()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        mAppData.setUserName("");
                        mAppData.setUserEmail("");
                        mAppData.setUserUri(null);
                        mAppData.setCurrentRoomContent(null);
                    }
                });

        Intent signInPage = new Intent(RoomListActivity.this, LoginActivity.class);
        startActivity(signInPage);
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        finish();
    }

    /* logout sign-in user from eBMS */
    public void eWEBLogout() {
        // A null or empty base URL, or a URL that fails to parse, ends the call without sending
        // anything.
        String baseURL = mAppData.constructURL();
        if (baseURL == null) return;
        Uri.Builder builder;
        try {
            if (baseURL.isEmpty()) return;
            // Builds <base>/api/auth/logout?alt=json; the reply body is ignored, and errors go
            // only to the shared error handler.
            String logoutURL = String.format("%s/api/auth/logout", baseURL);
            builder = Uri.parse(logoutURL).buildUpon();
            builder.appendQueryParameter("alt", "json");
        } catch (Exception exception) {
            return;
        }

        JsonObjectRequest logoutRequest = new JsonObjectRequest(
                Request.Method.GET, builder.toString(), null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        mAppData.handleResponseError(error);
                    }
                }
        ) {

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                try {
                    // The session token is sent as the enteliWebID cookie; if getting it throws,
                    // the request goes out without headers.
                    params.put("Cookie", "enteliWebID=" + mAppData.getSessionToken());
                } catch (Exception e) {
                }
                return params;
            }
        };

        mAppData.getNetworkRequestQueue().add(logoutRequest);
    }

    public void goToRoomContentActivity() {
        // Stops the spinner, the beacon observer and the update loop before leaving, so no
        // callback reaches this screen after finish.
        dismissLoadingDialog();
        if (mRoom_list_swipe_refresh_layout.isRefreshing())
            mRoom_list_swipe_refresh_layout.setRefreshing(false);
        mAppData.getBeaconUpdateObs().deleteObserver(this);
        mUpdateListHandler.removeCallbacks(updateListRunnable);

        //if not proximity is found even after initialtion, then reset room content
        if (mAppData.getCurrentRoomContent() != null && !mAppData.isDemoModeOn()
                && !mAppData.isCurrentRoomWithinProximity()) {
            mAppData.setCurrentRoomContent(null);
        }
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        finish();
    }

    /* method called when exiting from demo profile of eBMS */
    public void showDemoExitDialog() {
        final AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        // set dialog title
        alertbox.setTitle(getResources().getString(R.string.demo_exit_title_dlg));
        // set dialog message
        alertbox.setMessage(getResources().getString(R.string.demo_exit_message_dlg));
        alertbox.setPositiveButton(getResources().getString(R.string.demo_exit_ok_dlg),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Demo mode is turned off before the data is reset and the login screen
                        // opens, so the reset and later screens run outside demo mode.
                        mAppData.setDemoMode(false);
                        mAppData.reinitSomeApplicationData();
                        Intent signInPage = new Intent(RoomListActivity.this, LoginActivity.class);
                        startActivity(signInPage);
                        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                        finish();
                    }
                });
        // Set a negative/no button and create a listener
        alertbox.setNegativeButton(getResources().getString(R.string.sign_out_cancel_dlg),
                new DialogInterface.OnClickListener() {
                    // Do nothing with no action
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });

        // display box
        AlertDialog alertDialog = alertbox.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Logs index, RSSI, age and device name for each beacon, between marker lines.
     */
    private void debugPrintRoomList(ArrayList<BeaconData> tmpList) {
        int i = 0;
        Log.d(TAG, "RL: ********************\n");
        for (BeaconData beaconData : tmpList) {
            Log.d(TAG, "RL: List " + i++ + " " + beaconData.getRSSI() + " " + beaconData.getAge() +
                    " " + beaconData.getDeviceName() + "\n");
        }
        Log.d(TAG, "RL: ********************\n");
    }
}
