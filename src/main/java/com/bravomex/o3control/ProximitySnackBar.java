/*
 * Warns that the current room is out of proximity and sends the user back to the room list.
 * startProximityDelayTimer begins a 5-second countdown. When it ends, a warning snackbar is shown
 * only if a current room exists and is still out of range. The snackbar is anchored to a warning
 * view that is added to the given ViewGroup. Its action button, or a timeout, opens
 * RoomListActivity and finishes the host activity. The running flag follows start, finish and
 * cancel, so callers can avoid restarting the countdown.
 */
package com.bravomex.o3control;

import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.snackbar.Snackbar;

public class ProximitySnackBar {

    // Delay before the proximity warning is displayed
    private static final long PROXIMITY_COUNT_DOWN_PERIOD = 5000;
    /**
     * onTick fires once per second and does nothing; only onFinish after the full 5000 ms has any
     * effect.
     */
    private static final long PROXIMITY_COUNT_DOWN_INTERVAL = 1000;

    // Warning displayed if current room is out of proximity
    private Snackbar mProximitySnackBar;

    // Flag in case we are displaying count down timer to exit current room
    private boolean bProximityCountDownTimerRunning;
    private CountDownTimer mProximityCountDownTimer;

    private View mProximityWarningView;
    private ViewGroup mViewGroup;
    private Activity mActivity;
    private ApplicationData mAppData;

    public ProximitySnackBar( Activity activity, ViewGroup viewGroup, View view, final ApplicationData appData ) {

        mActivity = activity;
        mViewGroup = viewGroup;
        mProximityWarningView = view;
        mAppData = appData;

        mProximityCountDownTimer = new CountDownTimer(PROXIMITY_COUNT_DOWN_PERIOD, PROXIMITY_COUNT_DOWN_INTERVAL) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish( ) {

                // No current room means no warning. The running flag clears whether or not a
                // warning is shown.
                if ( appData.getCurrentRoomContent( ) != null ) {
                    // We are still not in proximity of the current room, issue a warning
                    if ( appData.isCurrentRoomWithinProximity( ) == false)
                        mProximitySnackBar = showRoomProximityWarning( );
                }
                bProximityCountDownTimerRunning = false;
            }
        };

        // The constructor leaves the timer idle with the flag false until startProximityDelayTimer
        // is called.
        bProximityCountDownTimerRunning = false;
        mProximityCountDownTimer.cancel( );
    }

    public boolean isProximityCounterRunning()
    {
        return bProximityCountDownTimerRunning;
    }

    public void startProximityDelayTimer()
    {
        bProximityCountDownTimerRunning = true;
        mProximityCountDownTimer.start( );
    }

    public void cancelProximityDelayTimer()
    {
        mProximityCountDownTimer.cancel( );
        bProximityCountDownTimerRunning = false;
    }

    public Snackbar showRoomProximityWarning( ) {

        // Check if warning top bar is already visible
        // and return immediately
        // A parent means the warning view is already attached, so the existing snackbar is
        // returned instead of a second one.
        if ( mProximityWarningView.getParent( ) != null ) {
            return mProximitySnackBar;
        }

        // The warning view is attached before Snackbar.make, which searches upward from the view
        // for a parent to attach to.
        mViewGroup.addView( mProximityWarningView );

        mProximitySnackBar = Snackbar.make( mProximityWarningView,
                mAppData.getResources().getString( R.string.room_not_in_proximity_help ),
                ApplicationData.PROXIMITY_TIMER );
        mProximitySnackBar.setAction( mAppData.getResources().getString( R.string.room_list_button ), new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                goExitToRoomListActivity( );
            }
        } );

        mProximitySnackBar.addCallback( new Snackbar.Callback() {
            @Override
            public void onDismissed( Snackbar snackbar, int event ) {
                // Only a timeout leaves the room. A swipe, or dismiss() from
                // removeRoomProximityWarning, leaves the user where they are.
                if ( event == Snackbar.Callback.DISMISS_EVENT_TIMEOUT )
                    goExitToRoomListActivity( );
            }
        } );
        mProximitySnackBar.show();

        return mProximitySnackBar;
    }

    public void removeRoomProximityWarning( ) {

        if ( mProximityWarningView != null ) {
            // The view is detached from whatever parent now holds it, so the next
            // showRoomProximityWarning adds it again.
            if ( mProximityWarningView.getParent( ) != null )
                ( ( ViewGroup ) mProximityWarningView.getParent( ) ).removeView( mProximityWarningView );
        }

        if ( mProximitySnackBar != null )
            mProximitySnackBar.dismiss( );
    }

    public void goExitToRoomListActivity( ) {
        Intent intent = new Intent( mActivity, RoomListActivity.class );
        // NEW_TASK is needed because the activity is started from the Application context in
        // mAppData, not from an Activity.
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        mAppData.startActivity( intent );
        mActivity.finish();
    }
}
