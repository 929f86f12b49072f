/*
 * Shows the room screen: the room activity fragment sits above the control fragment, and the
 * toolbar is titled with ApplicationData's current room name. On first creation the fragments are
 * added, and after recreation the control fragment is looked up again so that
 * refreshControlFragData can still reach it. The resume and pause callbacks keep the shared
 * running flag in step with this screen being in front. The loading dialog is opened and closed
 * through two public methods and is dismissed on every pause.
 */
package com.bravomex.o3control;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Room screen: hosts RoomActivityFragment (photo, current activity, sensor stats, activity list)
 * above RoomControlFragment (control grid) for the current room of ApplicationData.
 */
public class MainActivity extends AppCompatActivity implements
        RoomActivityFragment.OnFragmentInteractionListener,
        RoomControlFragment.OnFragmentInteractionListener {

    ApplicationData mAppData;
    CustomProgressDialog mInProgressDiag;
    RoomControlFragment mRoomControlFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mAppData = (ApplicationData) getApplication();
        mInProgressDiag = new CustomProgressDialog(this);

        Toolbar toolbar = findViewById(R.id.secondary_toolbar);
        setSupportActionBar(toolbar);
        setTitle(mAppData.getCurrentRoomName());

        // After recreation the fragment manager restores both fragments itself, so adding them
        // again would stack duplicates in each container.
        if (savedInstanceState == null) {
            mRoomControlFragment = RoomControlFragment.newInstance("", "");
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.room_activity_container, RoomActivityFragment.newInstance("", ""))
                    .add(R.id.room_control_container, mRoomControlFragment)
                    .commit();
        } else {
            // The field is not saved with the instance state, so it is fetched again from its
            // container.
            mRoomControlFragment = (RoomControlFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.room_control_container);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Application now in foreground
        mAppData.setActivityRunning(true);
        // The running flag is what the motion wake checks before it restarts scanning, so the
        // screen restarts the scan itself unless demo mode is on.
        if (!mAppData.isDemoModeOn()) {
            mAppData.restartScan();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mAppData.setActivityRunning(false);
        // Dismissing here keeps the dialog from staying up over whatever comes to the front next.
        dismissLoadingDialog();
    }

    @Override
    public void onBackPressed() {
        // RoomListActivity finished itself when it opened this screen, so it is started again.
        Intent intent = new Intent(this, RoomListActivity.class);
        startActivity(intent);
        // A new RoomListActivity is started, but it slides in from the left so that it still looks
        // like a return.
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        finish();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    public void showLoadingDialog() {
        mInProgressDiag.showLoadingDialog();
    }

    public void dismissLoadingDialog() {
        mInProgressDiag.dismissLoadingDialog();
    }

    /* Redraws the control grid after the room's control values changed */
    public void refreshControlFragData() {
        // This is null only if the lookup after recreation found no fragment in the container.
        if (mRoomControlFragment != null) {
            mRoomControlFragment.refreshData();
        }
    }
}
