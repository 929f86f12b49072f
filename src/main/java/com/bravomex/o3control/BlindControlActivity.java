/*
 * Lets the user move one blind in the current room, showing a position control, a slat-angle
 * control, or both, according to the blind's type. Seek bar moves and preset buttons write into
 * the shared ControlPointBlind, redraw the icon, colour and text, and restart a 200 ms debounce
 * timer whose finish sends one PUT through requestSetBlindControl. The flags mFromOnCreate and
 * mFromOnResume mark seek bar updates made by updateScreen, so those redraw without sending
 * anything. Outside demo mode, each resume after the first fetches room content again and finds
 * the control point by its id; a failed fetch is retried once after one second, and a second
 * failure closes the screen. As an Observer of the room data, the activity shows or removes a
 * proximity warning when told the room expired or updated.
 */
package com.bravomex.o3control;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class BlindControlActivity extends AppCompatActivity implements Observer {
    static final String TAG = "ApplicationData";
    /**
     * Debounce window: a change is sent only after this long passes with no further change.
     * Because the period equals the interval, the timer ticks once at start and then finishes.
     */
    private static final long COUNT_DOWN_PERIOD= 200; //0.2 seconds
    private static final long COUNT_DOWN_INTERVAL= 200; //0.2 seconds
    /**
     * Delay before the single retry of the room-content fetch after it failed in onResume.
     */
    private static final long ROOM_REFRESH_PERIOD = 1000;
    private static final long ROOM_REFRESH_INTERVAL = 1000; //1 second
    /**
     * Scale between seek bar progress and blind value. Listeners multiply progress by it and
     * updateScreen divides by it, so at 1 both match the 0 to 100 range the preset buttons use.
     */
    static final int SEEKBAR_RESOLUTION=1;

    LinearLayout mBlindPositionOnlyLayout;
    LinearLayout mBlindSlatOnlyLayout;
    LinearLayout mBlindPositionNSlatLayout;
    CardView mControlBackgroundColor;
    ImageView mControlImage;

    TextView mControlValue;
    ImageButton mBlindPositionClose;
    ImageButton mBlindPositionHalf_Close;
    ImageButton mBlindPositionOpen;
    ImageButton mBlindSlatAngle1;
    ImageButton mBlindSlatAngle2;
    ImageButton mBlindSlatAngle180;
    LinearLayout mBlindPositionNAngle_PositionView;
    LinearLayout mBlindPositionNAngle_SlatView;
    LinearLayout mBlindPositionOnlyView;
    LinearLayout mBlindSlatOnlyView ;
    SeekBar mBlindPositionControlSeekBar;
    SeekBar mBlindSlatControlSeekBar;
    /**
     * Application object that holds the current room content, the network queue and the request
     * and header builders used below.
     */
    ApplicationData mAppData;
    /**
     * Blind being edited. The seek bar listeners write into it, requestSetBlindControl reads it,
     * and each room refresh replaces it.
     */
    ControlPointBlind mControlPoint;
    /**
     * Index of the blind in the current room, taken from the POSITION extra (0 when absent). It is
     * used only for the first lookup in onCreate.
     */
    int mPosition;
    /**
     * Lookups after a room refresh go by this id instead of by index.
     */
    String mId;
    private CountDownTimer mCountDownTimer;
    /**
     * True while a debounced send is pending. onPause reads it to send at once rather than drop
     * the last change.
     */
    private Boolean mIsCountDownTimerRunning;
    CustomProgressDialog mInProgressDiag;
    /**
     * True from onCreate until the end of the first onResume. While it is set, seek bar updates
     * redraw without restarting the debounce timer.
     */
    boolean mFromOnCreate;
    /**
     * True while fetched values are applied on a later resume. It suppresses sends in the same way
     * mFromOnCreate does.
     */
    boolean mFromOnResume;
    /**
     * Listeners for the room-content fetch. onResume and the retry timer rebuild them before each
     * call.
     */
    private Response.Listener<JSONObject> mRespListener;
    private Response.ErrorListener mErrListener;
    /**
     * One-shot retry timer for the room fetch. It starts only after a failure in onResume and is
     * cancelled in onPause.
     */
    private CountDownTimer mRoomRefreshTimer;

    LayoutInflater mInflater;
    ViewGroup mViewGroup;
    View mProximityWarningView;
    ProximitySnackBar mProximitySnackBar;
    Toolbar mToolBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blind_control);
        mAppData=(ApplicationData)getApplication();
        Intent start_intent=getIntent();
        // A missing extra gives index 0.
        mPosition=start_intent.getIntExtra("POSITION", 0);
        mToolBar=findViewById(R.id.secondary_toolbar);
        setSupportActionBar(mToolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Assumes current room content exists and the entry at mPosition is a blind; otherwise
        // this call or the cast throws.
        mControlPoint=(ControlPointBlind) mAppData.getCurrentRoomContent().getControlPoint(mPosition);
        mId= mControlPoint.getId();
        setTitle(mControlPoint.getControlName());

        mInProgressDiag=new CustomProgressDialog(this);

        // Set before any seek bar listener can run, so the first updateScreen in onResume does not
        // send the current values back out.
        mFromOnCreate=true;

        mControlBackgroundColor=findViewById(R.id.blind_control_image_background);
        mControlImage=findViewById(R.id.blind_control_image);
        mControlValue=findViewById(R.id.blind_control_value);
        mBlindPositionOnlyLayout=findViewById(R.id.blind_position_only_layout);
        mBlindSlatOnlyLayout=findViewById(R.id.blind_slat_only_layout);
        mBlindPositionNSlatLayout=findViewById(R.id.blind_position_slat_layout);
        mBlindPositionOnlyView=findViewById(R.id.blind_position_only_view);
        mBlindSlatOnlyView=findViewById(R.id.blind_slat_only_view);
        mBlindPositionNAngle_PositionView=findViewById(R.id.blind_position_view);
        mBlindPositionNAngle_SlatView=findViewById(R.id.blind_slat_view);
        mControlValue.setText(mControlPoint.getFormattedDisplayState());

        // Buttons and seek bars are looked up inside the sub-view for this blind type. Those the
        // type lacks stay null and get no listener below.
        int blind_type=mControlPoint.getBlindType();
        switch(blind_type)
        {
            case ControlPointBlind.ROLLER_BLIND: //poisition only
                mBlindPositionClose=mBlindPositionOnlyView.findViewById(R.id.blind_position_control_close);
                mBlindPositionOpen=mBlindPositionOnlyView.findViewById(R.id.blind_position_control_open);
                mBlindPositionHalf_Close=mBlindPositionOnlyView.findViewById(R.id.blind_position_control_half_close);
                mBlindPositionControlSeekBar=mBlindPositionOnlyView.findViewById(R.id.blind_position_control_slider);
                break;
            case ControlPointBlind.SLAT_BLIND: //slat only
                mBlindSlatAngle1=mBlindSlatOnlyView.findViewById(R.id.blind_slat_control_angle_1);
                mBlindSlatAngle2=mBlindSlatOnlyView.findViewById(R.id.blind_slat_control_angle_2);
                mBlindSlatAngle180=mBlindSlatOnlyView.findViewById(R.id.blind_slat_control_angle_180);
                mBlindSlatControlSeekBar=mBlindSlatOnlyView.findViewById(R.id.blind_slat_control_slider);
                break;
            case ControlPointBlind.POSITION_WITH_ANGLE_BLIND: //position+angle
                mBlindPositionClose=mBlindPositionNAngle_PositionView.findViewById(R.id.blind_position_control_close);
                mBlindPositionOpen=mBlindPositionNAngle_PositionView.findViewById(R.id.blind_position_control_open);
                mBlindPositionHalf_Close=mBlindPositionNAngle_PositionView.findViewById(R.id.blind_position_control_half_close);
                mBlindSlatAngle1=mBlindPositionNAngle_SlatView.findViewById(R.id.blind_slat_control_angle_1);
                mBlindSlatAngle2=mBlindPositionNAngle_SlatView.findViewById(R.id.blind_slat_control_angle_2);
                mBlindSlatAngle180=mBlindPositionNAngle_SlatView.findViewById(R.id.blind_slat_control_angle_180);
                mBlindPositionControlSeekBar=mBlindPositionNAngle_PositionView.findViewById(R.id.blind_position_control_slider);
                mBlindSlatControlSeekBar=mBlindPositionNAngle_SlatView.findViewById(R.id.blind_slat_control_slider);

            default:
                break;
        }
        updateControlLayout();
        mIsCountDownTimerRunning = false;
        // Each change calls restartCountDownTimer, so only a quiet 200 ms reaches onFinish. The
        // send then uses whatever values mControlPoint holds at that moment.
        mCountDownTimer = new CountDownTimer(COUNT_DOWN_PERIOD, COUNT_DOWN_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                mIsCountDownTimerRunning = true;
            }
            @Override
            public void onFinish() {
                mIsCountDownTimerRunning = false;
                requestSetBlindControl(mControlPoint);
            }
        };
        // Retry of the room fetch one second after a failure in onResume. Unlike the first try, a
        // failure here shows a toast and closes the screen.
        mRoomRefreshTimer= new CountDownTimer(ROOM_REFRESH_PERIOD, ROOM_REFRESH_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                //do nothing
            }
            @Override
            public void onFinish() {
                // Listeners are rebuilt here so the retry answers with toast-and-finish rather
                // than scheduling another retry.
                mRespListener = new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // handle response data
                        if(mControlPoint==null)
                            return;
                        mAppData.handleRoomIDResponse(response);
                        // The room content was just replaced, so the point is found again by id
                        // instead of being reused.
                        mControlPoint=(ControlPointBlind) mAppData.getCurrentRoomContent().getControlPointById(mId);
                        // Wrapping updateScreen in the flag stops the fetched values, set into the
                        // seek bars, from triggering a send.
                        mFromOnResume=true;
                        updateScreen();
                        mFromOnResume=false;
                        mInProgressDiag.dismissLoadingDialog();
                    }
                };
                mErrListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mAppData.handleResponseError(error);
                        mInProgressDiag.dismissLoadingDialog();
                        Toast.makeText(mAppData.getApplicationContext(), getResources().getString(R.string.fail_to_get_update),Toast.LENGTH_LONG).show();
                        finish();
                    }
                };
                boolean success=mAppData.handleUpdateRoomContent(mRespListener, mErrListener);
                if (success==false)
                {
                    Toast.makeText(mAppData.getApplicationContext(), getResources().getString(R.string.fail_to_get_update),Toast.LENGTH_LONG).show();
                    mInProgressDiag.dismissLoadingDialog();
                    finish();
                }
            }
        };
        // Position changes always redraw the position icon, and that redraw is what restarts the
        // debounce timer.
        if(mBlindPositionControlSeekBar!=null) {
            mBlindPositionControlSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    int current_progress=progress;

                    // Progress becomes the stored blind value. At resolution 1, a progress of 35
                    // is stored as 35.
                    current_progress *=SEEKBAR_RESOLUTION;
                    mControlPoint.setBlindPosition(current_progress);
                    updateBlindPositionIconAndText(current_progress);
                }
            });
        }
        if(mBlindSlatControlSeekBar!=null) {
            mBlindSlatControlSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    int current_progress=progress;

                    current_progress *=SEEKBAR_RESOLUTION;
                    mControlPoint.setBlindAnglePosition(current_progress);
                    // Slat-only blinds redraw the slat icon, which restarts the timer itself.
                    // Combined blinds show the position icon instead, so here the timer is
                    // restarted directly unless the change came from updateScreen.
                    if (mControlPoint.getBlindType()==ControlPointBlind.SLAT_BLIND) { //slat only
                        updateBlindSlatIconAndText(current_progress);
                    } else {
                        if (!(mFromOnCreate||mFromOnResume))
                            restartCountDownTimer();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }
        // Preset buttons only move the seek bar (0, 50, 100). Its listener then stores the value,
        // redraws and schedules the send.
        if(mBlindPositionClose!=null) {
            mBlindPositionClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBlindPositionControlSeekBar.setProgress(0);
                }
            });
        }
        if(mBlindPositionHalf_Close!=null) {
            mBlindPositionHalf_Close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBlindPositionControlSeekBar.setProgress(50);
                }
            });
        }
        if(mBlindPositionOpen!=null) {
            mBlindPositionOpen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBlindPositionControlSeekBar.setProgress(100);
                }
            });
        }
        // Slat presets work the same way on the slat seek bar: angle 1 sets 0, the middle button
        // 50 and angle 2 sets 100.
        if(mBlindSlatAngle1!=null) {
            mBlindSlatAngle1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBlindSlatControlSeekBar.setProgress(0);
                }
            });
        }
        if(mBlindSlatAngle180!=null) {
            mBlindSlatAngle180.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBlindSlatControlSeekBar.setProgress(50);
                }
            });
        }
        if(mBlindSlatAngle2!=null) {
            mBlindSlatAngle2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBlindSlatControlSeekBar.setProgress(100);
                }
            });
        }

        mInflater = (LayoutInflater)this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mViewGroup = findViewById(android.R.id.content);
        // Inflating without a parent drops the root's layout params, so full-size params are set
        // before the view is handed to ProximitySnackBar.
        mProximityWarningView = mInflater.inflate(R.layout.activity_not_in_proximity, null);
        mProximityWarningView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        mProximitySnackBar=new ProximitySnackBar(BlindControlActivity.this,mViewGroup, mProximityWarningView, mAppData);
    }

    /**
     * Returns true without adding items, so the toolbar carries only the up arrow enabled in
     * onCreate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * The up arrow closes the screen. Every other item is reported as handled without any action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id==android.R.id.home) {
            onBackPressed();
            return true;
        }
        return true;
    }

    /**
     * Back only finishes the activity, bypassing the default back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        mFromOnResume=false;
        mAppData.setActivityRunning(false);
        mAppData.getCurrentRoomDataObs().deleteObserver(this);
        // A pending change is sent now, so leaving within 200 ms of a move does not lose it. The
        // cancel stops the timer from sending the same values a second time.
        if (mIsCountDownTimerRunning) {
            requestSetBlindControl(mControlPoint);
            mCountDownTimer.cancel();
        }
        mAppData.getCurrentRoomDataObs().deleteObserver(this);
        mProximitySnackBar.cancelProximityDelayTimer();
        mProximitySnackBar.removeRoomProximityWarning();
        mInProgressDiag.dismissLoadingDialog();
        // Stops a pending retry, so a paused screen neither fetches nor finishes itself.
        mRoomRefreshTimer.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Later resumes mark the coming updates as refresh values. The first resume still relies
        // on mFromOnCreate.
        if (!mFromOnCreate) {
            mFromOnResume=true;
        }
        mAppData.setActivityRunning(true);
        mAppData.getCurrentRoomDataObs().addObserver(this);
        // The proximity checks and the room refresh run only outside demo mode.
        if(!mAppData.isDemoModeOn()) {
            //start scan for ID
            mAppData.restartScan();
            if (mAppData.getCurrentRoomContent()!=null) {
                // In range clears any warning. Out of range starts the snackbar's delay timer
                // rather than showing the warning at once.
                if (mAppData.isCurrentRoomWithinProximity()) {
                    mProximitySnackBar.removeRoomProximityWarning();
                } else {
                    mProximitySnackBar.startProximityDelayTimer();
                }
            }
            // The first resume uses the content loaded before; later ones fetch fresh room data
            // behind the loading dialog before the values are redrawn.
            if(!mFromOnCreate) {
                mInProgressDiag.showLoadingDialog();
                mRespListener = new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // handle response data

                        mAppData.handleRoomIDResponse(response);
                        mControlPoint=(ControlPointBlind) mAppData.getCurrentRoomContent().getControlPointById(mId);
                        mFromOnResume=true;
                        updateScreen();
                        mFromOnResume=false;
                        mInProgressDiag.dismissLoadingDialog();
                    }
                };
                // A failed fetch clears the refresh flag and schedules one retry. The loading
                // dialog stays up until that retry answers.
                mErrListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mAppData.handleResponseError(error);
                        mFromOnResume=false;
                        mRoomRefreshTimer.cancel();
                        mRoomRefreshTimer.start();
                    }
                };
                // A false return means the request was not issued, and it is handled the same as
                // an error: schedule the retry.
                boolean success=mAppData.handleUpdateRoomContent(mRespListener,mErrListener);
                if (success==false)
                {
                    mRoomRefreshTimer.cancel();
                    mRoomRefreshTimer.start();
                }
            }

        } else {
            mFromOnResume=false;
        }
        // Draws the stored values. On the first resume mFromOnCreate is still true, and on later
        // non-demo resumes mFromOnResume stays true until the fetch answers, so this draw does not
        // send.
        updateScreen();
        if (mFromOnCreate) {
            mFromOnCreate=false;
        }
    }

    /**
     * Maps a position to one of eleven icon and colour pairs by tens, shows the formatted state
     * text, and restarts the debounce timer unless the change came from onCreate or a refresh.
     */
    private void updateBlindPositionIconAndText(int position) {
        int color_value,icon_value;
        // Values from 1 to 9 count as 10, so only an exact 0 selects the first case. Negative
        // values also pass this test and become 10.
        if (position<10&&position!=0)
            position=10;

        // Floors to a multiple of ten. For example, 37 becomes 30, which picks colorBlind70 and
        // the blind70 drawable; bucket b always picks the resources numbered 100 minus b.
        position=(position/10)*10;

        switch(position)
        {
            case 0:
                color_value=R.color.colorBlind100;
                icon_value=R.drawable.blindclose_control_popup;
                break;
            case 10:
                color_value=R.color.colorBlind90;
                icon_value=R.drawable.blind90_control_popup;
                break;
            case 20:
                color_value=R.color.colorBlind80;
                icon_value=R.drawable.blind80_control_popup;
                break;
            case 30:
                color_value=R.color.colorBlind70;
                icon_value=R.drawable.blind70_control_popup;
                break;
            case 40:
                color_value=R.color.colorBlind60;
                icon_value=R.drawable.blind60_control_popup;
                break;
            case 50:
                color_value=R.color.colorBlind50;
                icon_value=R.drawable.blind50_control_popup;
                break;
            case 60:
                color_value=R.color.colorBlind40;
                icon_value=R.drawable.blind40_control_popup;
                break;
            case 70:
                color_value=R.color.colorBlind30;
                icon_value=R.drawable.blind30_control_popup;
                break;
            case 80:
                color_value=R.color.colorBlind20;
                icon_value=R.drawable.blind20_control_popup;
                break;
            case 90:
                color_value=R.color.colorBlind10;
                icon_value=R.drawable.blind10_control_popup;
                break;
            // 100 and above reach here, since 100 to 109 floor to 100 and no case matches it.
            default:
                color_value=R.color.colorBlind0;
                icon_value=R.drawable.blindopen_control_popup;
                break;
        }
        mControlImage.setBackground(getResources().getDrawable(icon_value));
        mControlBackgroundColor.setCardBackgroundColor(getResources().getColor(color_value));
        mControlValue.setText(mControlPoint.getFormattedDisplayState());
        if(!(mFromOnCreate||mFromOnResume))
            restartCountDownTimer();
    }

    /**
     * Same bucketing as the position version, but with slat colours and drawables and a separate
     * pair for 100.
     */
    private void updateBlindSlatIconAndText(int position) {
        int color_value,icon_value;
        // As with position, 1 to 9 and negatives become 10.
        if (position<10&&position!=0)
            position=10;

        position=(position/10)*10;

        switch(position)
        {
            case 0:
                color_value=R.color.colorBlindSlat0;
                icon_value=R.drawable.blindslat_angle1_control_popup;
                break;
            case 10:
                color_value=R.color.colorBlindSlat10;
                icon_value=R.drawable.blindslat10_close_control_popup;
                break;
            case 20:
                color_value=R.color.colorBlindSlat20;
                icon_value=R.drawable.blindslat20_close_control_popup;
                break;
            case 30:
                color_value=R.color.colorBlindSlat30;
                icon_value=R.drawable.blindslat30_close_control_popup;
                break;
            case 40:
                color_value=R.color.colorBlindSlat40;
                icon_value=R.drawable.blindslat40_close_control_popup;
                break;
            case 50:
                color_value=R.color.colorBlindSlat50;
                icon_value=R.drawable.blindslat50_close_control_popup;
                break;
            case 60:
                color_value=R.color.colorBlindSlat60;
                icon_value=R.drawable.blindslat60_close_control_popup;
                break;
            case 70:
                color_value=R.color.colorBlindSlat70;
                icon_value=R.drawable.blindslat70_close_control_popup;
                break;
            case 80:
                color_value=R.color.colorBlindSlat80;
                icon_value=R.drawable.blindslat80_close_control_popup;
                break;
            case 90:
                color_value=R.color.colorBlindSlat90;
                icon_value=R.drawable.blindslat90_close_control_popup;
                break;
            // 101 to 109 also floor to 100. Only 110 and above fall to the default, which reuses
            // the position-open pictures.
            case 100:
                color_value=R.color.colorBlindSlat100;
                icon_value=R.drawable.blindslat_angle2_control_popup;
                break;
            default:
                color_value=R.color.colorBlind0;
                icon_value=R.drawable.blindopen_control_popup;
                break;
        }
        mControlImage.setBackground(getResources().getDrawable(icon_value));
        mControlBackgroundColor.setCardBackgroundColor(getResources().getColor(color_value));
        mControlValue.setText(mControlPoint.getFormattedDisplayState());
        if(!(mFromOnCreate||mFromOnResume))
            restartCountDownTimer();
    }

    /**
     * Hides and disables all three layouts first, then shows and enables the one for the blind
     * type. An unknown type leaves all three hidden.
     */
    private void updateControlLayout() {
        int blind_type=mControlPoint.getBlindType();
        mBlindPositionOnlyLayout.setVisibility((ViewGroup.INVISIBLE));
        mBlindPositionOnlyLayout.setEnabled(false);
        mBlindSlatOnlyLayout.setVisibility((ViewGroup.INVISIBLE));
        mBlindSlatOnlyLayout.setEnabled(false);
        mBlindPositionNSlatLayout.setVisibility((ViewGroup.INVISIBLE));
        mBlindPositionNSlatLayout.setEnabled(false);

        switch(blind_type)
        {
            case ControlPointBlind.ROLLER_BLIND: //poisition only
                mBlindPositionOnlyLayout.setVisibility((ViewGroup.VISIBLE));
                mBlindPositionOnlyLayout.setEnabled(true);
                break;
            case ControlPointBlind.SLAT_BLIND: //slat only
                mBlindSlatOnlyLayout.setVisibility((ViewGroup.VISIBLE));
                mBlindSlatOnlyLayout.setEnabled(true);
                break;
            case ControlPointBlind.POSITION_WITH_ANGLE_BLIND: //position+angle
                mBlindPositionNSlatLayout.setVisibility((ViewGroup.VISIBLE));
                mBlindPositionNSlatLayout.setEnabled(true);
                break;
            default:
                break;
        }
    }

    /**
     * Sends the point's current values as a PUT to the URL the application builds. A null point or
     * a null URL builder sends nothing and shows no message.
     */
    public void requestSetBlindControl(ControlPointBlind point) {
        if (point==null) {
            return;
        }
        Uri.Builder url_builder=mAppData.buildBlindControlReq(point);
        if (url_builder==null) {
            return;
        }
        // The JSON argument is null because getBody below builds the body from the point when
        // Volley sends the request. The body therefore reflects the values at send time, not at
        // enqueue time.
        JsonObjectRequest PropertyRequest  = new JsonObjectRequest(Request.Method.PUT, url_builder.toString(), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // The reply goes to the application; this screen takes no further action
                        // on success.
                        mAppData.handlePutResponse(jsonObject);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mAppData.handleResponseError(error);
                        // On failure the user sees a toast, but the seek bars keep the value that
                        // was not applied.
                        Toast.makeText(mAppData.getApplicationContext(), getResources().getString(R.string.set_control_fail),Toast.LENGTH_LONG).show();
                    }
                }

        )
        {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Response headers are passed to the application before normal JSON parsing
                // continues.
                mAppData.handleNetworkHeaderResponse(response);
                return super.parseNetworkResponse(response);
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return mAppData.buildWriteRequestHeader();
            }
            @Override
            public byte[] getBody() {

                JSONObject bodyobj,anglebodyobj;
                String outString=new String();

                bodyobj=new JSONObject();
                anglebodyobj=new JSONObject();
                // The body depends on the type. Each value is a decimal string inside an object
                // whose $base is Real; position 40 on a roller blind, for example, gives value
                // "40".
                int blind_type=point.getBlindType();
                switch(blind_type)
                {
                    case ControlPointBlind.ROLLER_BLIND: //positiononly
                        int position=point.getBlindPosition();

                        try {
                            bodyobj.put("$base", "Real");
                            bodyobj.put("value", Integer.toString(position));
                            outString=bodyobj.toString();
                        }
                        catch (Exception e) {
                            return null;
                        }
                        break;
                    case ControlPointBlind.SLAT_BLIND: //slatonly
                        int anglepos=point.getBlindAnglePosition();

                        try {
                            anglebodyobj.put("$base", "Real");
                            anglebodyobj.put("value", Integer.toString(anglepos));
                            outString=anglebodyobj.toString();
                        }
                        catch (Exception e) {
                            return null;
                        }
                        break;
                    case ControlPointBlind.POSITION_WITH_ANGLE_BLIND: //positionslat
                        int anglePosition=point.getBlindAnglePosition();

                        try {
                            anglebodyobj.put("$base", "Real");
                            anglebodyobj.put("value", Integer.toString(anglePosition));
                            int positionpos=point.getBlindPosition();

                            bodyobj.put("$base", "Real");
                            bodyobj.put("value", Integer.toString(positionpos));
                            // Combined blinds wrap both Real objects in a hand-built Composition
                            // object. With angle 70 and position 40, its angle member holds value
                            // "70" and its position member holds value "40".
                            outString = "{\"$base\" : \"Composition\"," + "\"angle\":" +anglebodyobj.toString() +  ",\"position\":" + bodyobj.toString() + "}";
                        }
                        catch (Exception e) {
                            return null;
                        }
                        break;
                    default:
                        // Unknown blind types produce a null body, as do the JSON failures above.
                        return null;
                }


                try {
                    // Encoded as UTF-8; an encoding failure also yields a null body.
                    return outString.getBytes("utf-8");
                } catch (Exception uee) {
                    return null;
                }
            }

            @Override
            public Priority getPriority() {
                // Immediate priority lets this write be taken ahead of lower-priority requests
                // waiting in the queue.
                return Priority.IMMEDIATE;
            }
        };
        mAppData.addToNetworkRequestQueue(PropertyRequest);
    }

    /**
     * Cancel then start resets the 200 ms window. The flag is set here rather than on the first
     * tick, so an onPause right after a change still sends it.
     */
    private void restartCountDownTimer() {
        mCountDownTimer.cancel();
        mCountDownTimer.start();
        mIsCountDownTimerRunning = true;
    }

    /**
     * Observer callback from the current room data. The string form of arg names the event, and in
     * demo mode every event is ignored.
     */
    @Override
    public void update(Observable o, Object arg) {
        String resp = arg.toString();
        if (!mAppData.isDemoModeOn()) {
            if(resp.contentEquals(ApplicationData.CURRENT_ROOM_EXPIRED)) {
                // The warning is shown only when no proximity delay is counting, a room is loaded,
                // and that room is out of range.
                if (!(mProximitySnackBar.isProximityCounterRunning()) && (mAppData.getCurrentRoomContent()!=null)) {
                    if (!mAppData.isCurrentRoomWithinProximity())
                        mProximitySnackBar.showRoomProximityWarning();
                }
            } else if (resp.contentEquals(ApplicationData.CURRENT_ROOM_UPDATE)) {
                // An update while in range clears the warning; out of range leaves it as it is.
                if (mAppData.isCurrentRoomWithinProximity()) {
                    mProximitySnackBar.removeRoomProximityWarning();
                }
            }
        }
    }

    /**
     * Applies mControlPoint's values to the layout, the seek bars and the icon. Nothing happens
     * when the point is null.
     */
    private void updateScreen() {
        if (mControlPoint !=null) {
            updateControlLayout();
            int position=mControlPoint.getBlindPosition();
            int anglepos=mControlPoint.getBlindAnglePosition();
            int blind_type=mControlPoint.getBlindType();
            switch(blind_type)
            {
                case ControlPointBlind.ROLLER_BLIND: //poisition only
                    // setProgress takes progress units, hence the division. The explicit redraw
                    // after it also covers the case where the progress did not change and the
                    // listener stayed silent.
                    mBlindPositionControlSeekBar.setProgress(position/SEEKBAR_RESOLUTION);
                    updateBlindPositionIconAndText(position);
                    break;
                case ControlPointBlind.SLAT_BLIND: //slat only
                    mBlindSlatControlSeekBar.setProgress(anglepos/SEEKBAR_RESOLUTION);
                    updateBlindSlatIconAndText(anglepos);
                    break;
                // Combined blinds show only the position icon; the slat value moves its bar
                // without a picture of its own.
                case ControlPointBlind.POSITION_WITH_ANGLE_BLIND: //position+angle
                    mBlindPositionControlSeekBar.setProgress(position/SEEKBAR_RESOLUTION);
                    mBlindSlatControlSeekBar.setProgress(anglepos/SEEKBAR_RESOLUTION);
                    updateBlindPositionIconAndText(position);
                    break;
                default:
                    break;
            }
        }
    }

}
