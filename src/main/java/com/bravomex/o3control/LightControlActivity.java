package com.bravomex.o3control;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Shows and sets one light control point of the current room, picked by the POSITION extra. Slider
 * and switch changes are debounced into a PUT. The screen refreshes from the server on later
 * resumes and follows room proximity as an Observer of the current room data.
 */
public class LightControlActivity extends AppCompatActivity implements Observer {
    // general constants and variables
    private static final long ROOM_REFRESH_PERIOD = 1000;
    private static final long ROOM_REFRESH_INTERVAL = 1000;
    // general variables
    ApplicationData mAppData;
    ControlPointLight mControlPoint;
    int mPosition;
    String mId;
    boolean mFromOnCreate, mFromOnResume;
    int mLightSwitchType;
    CustomProgressDialog mInProgressDiag;
    ImageView mControlImage;
    TextView mControlValue;
    CardView mControlBackgroundColor;
    SeekBarWithValue mControlSeekBar;
    Switch mControlSwitch;
    Toolbar mToolBar;
    // proximity warning variables
    LayoutInflater mInflater;
    ViewGroup mViewGroup;
    View mProximityWarningView;
    ProximitySnackBar mProximitySnackBar;
    // variables related to the light switch control
    static final int LIGHT_ON = 100;
    static final int LIGHT_OFF = 0;
    private Boolean mIsCountDownTimerRunning;
    private CountDownTimer mCountDownTimer;
    private static final long COUNT_DOWN_PERIOD = 100;
    private static final long COUNT_DOWN_INTERVAL = 100;
    LinearLayout mDimmerLayout, mOnOffLayout, mOnOffDimmerLayout;
    ImageButton mOnOffDimmerIncButton, mOnOffDimmerDecButton;
    ImageButton mDimmerIncButton, mDimmerDecButton;
    // variables related to the room data refresh
    private CountDownTimer mRoomRefreshTimer;
    private Response.Listener<JSONObject> mRespListener;
    private Response.ErrorListener mErrListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_control);

        // add custom tool bar
        mToolBar = findViewById(R.id.secondary_toolbar);
        setSupportActionBar(mToolBar);
        // Get a support ActionBar corresponding to this toolbar and use it to enable the Up button
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        // extract light switch position and identifier
        Intent intent = getIntent();
        mPosition = intent.getIntExtra("POSITION", 0);
        mAppData = (ApplicationData)getApplication();
        // The position indexes the current room content, which must be loaded and hold a
        // ControlPointLight at that position. The id read next is the stable key used after
        // refreshes.
        mControlPoint = (ControlPointLight)mAppData.getCurrentRoomContent().getControlPoint(mPosition);
        mId = mControlPoint.getId();
        mLightSwitchType = mControlPoint.getSwitchType();

        // set the activity screen title
        setTitle(mControlPoint.getControlName());
        mInProgressDiag = new CustomProgressDialog(this);

        // set the initial create flag
        mFromOnCreate = true;

        // locate the view objects of interest
        mControlBackgroundColor = findViewById(R.id.light_control_image_background);
        mControlImage = findViewById(R.id.light_control_image);
        mControlValue = findViewById(R.id.light_control_value);
        mDimmerLayout = findViewById(R.id.dimmer_layout);
        mOnOffLayout  = findViewById(R.id.on_off_layout);
        mOnOffDimmerLayout  = findViewById(R.id.on_off_dimmer_layout);
        mOnOffDimmerIncButton = findViewById(R.id.light_control_on_off_dimmer_increment_button);
        mOnOffDimmerDecButton = findViewById(R.id.light_control_on_off_dimmer_decrement_button);
        mDimmerIncButton = findViewById(R.id.light_control_dimmer_increment_button);
        mDimmerDecButton = findViewById(R.id.light_control_dimmer_decrement_button);

        // initialize the screen
        mControlValue.setText(mControlPoint.getFormattedDisplayState());
        mDimmerLayout.setVisibility(View.INVISIBLE);
        mOnOffLayout.setVisibility(View.INVISIBLE);
        mOnOffDimmerLayout.setVisibility(View.INVISIBLE);
        // Type 1 shows only the switch, type 3 only the slider, and type 7 both. A field that a
        // type does not use stays null.
        switch (mLightSwitchType) {
            case ControlPointLight.ON_OFF_SWITCH:
                // layout with no slider bar and on off button
                mOnOffLayout.setVisibility(View.VISIBLE);
                mControlSwitch = findViewById(R.id.light_control_on_off_switch);
                break;
            case ControlPointLight.DIMMER_SWITCH:
                // layout with slider bar
                mDimmerLayout.setVisibility(View.VISIBLE);
                mControlSeekBar = findViewById(R.id.light_control_dimmer_slider);
                break;
            case ControlPointLight.ON_OFF_DIMMER_SWITCH:
                // layout with slider bar and on off button
                mOnOffDimmerLayout.setVisibility(View.VISIBLE);
                mControlSeekBar = findViewById(R.id.light_control_on_off_dimmer_slider);
                mControlSwitch = findViewById(R.id.light_control_on_off_dimmer_switch);
                break;
            default:
        }

        // new countdown timer used in conjunction with the slider
        // the timer waits until the user stops changing the slider to send the set request
        mIsCountDownTimerRunning = false;
        // This timer debounces the set request. Each change calls restartCountDownTimer, so a PUT
        // leaves only once changes stop for COUNT_DOWN_PERIOD (100 ms). A fast slider drag from 20
        // to 60 sends one request with the final value rather than one per step.
        mCountDownTimer = new CountDownTimer(COUNT_DOWN_PERIOD, COUNT_DOWN_INTERVAL) {
            public void onTick(long millisUntilFinished) {
                mIsCountDownTimerRunning = true;
            }
            public void onFinish() {
                mIsCountDownTimerRunning = false;
                requestSetLightControl(mControlPoint);
            }
        };

        // initialize the switch control if the light component is switch only or dimmer/switch
        if ((mLightSwitchType == ControlPointLight.ON_OFF_SWITCH) ||
            (mLightSwitchType == ControlPointLight.ON_OFF_DIMMER_SWITCH)) {
            // enable the light switch to ON or OFF from app
            mControlSwitch.setEnabled(true);

            // set the switch in its initial state
            if (mControlPoint.getLightState() != LIGHT_OFF) {
                mControlSwitch.setChecked(true);
            } else
                mControlSwitch.setChecked(false);

            // create callback for the light on/off switch
            mControlSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {

                    // trigger switch
                    mControlPoint.triggerOnOffSwitch(isChecked);

                    // get light state to be send to the remote server
                    int state = mControlPoint.getLightSwitchState();
                    // local control is updated by set method
                    mControlPoint.setLightState(state);

                    // only switch on/off on LightSwitch
                    if ((mLightSwitchType == ControlPointLight.ON_OFF_SWITCH)) {
                        // update the icon and text according to its actual state
                        updateLightOnOffIconAndText(isChecked);
                    }
                    // If dimmer/switch - make sure seekbar resumes from any saved position
                    else {
                        // Turning on moves the slider to the state from getLightSwitchState.
                        // Turning off leaves the slider where it was.
                        if (isChecked) {
                            // update the icon and text according to its actual state
                            mControlSeekBar.setProgress(state);
                            updateLightOnOffDimmerIconAndText(state);
                        } else {
                            // update the icon and text according to on off control
                            updateLightOnOffDimmerIconAndText(LIGHT_OFF);
                        }
                    }
                }
            });
        }

        // countdown timer used to retry a room refresh after ROOM_REFRESH_PERIOD
        mRoomRefreshTimer = new CountDownTimer(ROOM_REFRESH_PERIOD, ROOM_REFRESH_INTERVAL) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // request a room refresh
                mRespListener = new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (mControlPoint == null) return;  //return if there is no control point

                        // Update application database
                        mAppData.handleRoomIDResponse(response);

                        // read back the updated light control
                        mControlPoint = (ControlPointLight) mAppData.getCurrentRoomContent().getControlPointById(mId);

                        // updating all values from caller therefore signal resume to escape changing switch commands
                        mFromOnResume = true;

                        // update the screen according to the new room content retrieved
                        updateScreen();

                        // done updating
                        mFromOnResume = false;

                        // dismiss progress indicator
                        mInProgressDiag.dismissLoadingDialog();

                    }
                };
                mErrListener = new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // let ApplicationData handle the response error
                        mAppData.handleResponseError(error);

                        // dismiss progress indicator
                        mInProgressDiag.dismissLoadingDialog();

                        // The application context is used because the activity finishes right
                        // after.
                        Toast.makeText(mAppData.getApplicationContext(),
                                getResources().getString(R.string.fail_to_get_update),
                                Toast.LENGTH_LONG).show();

                        // finish activity
                        finish();
                    }
                };

                // attemp a room content update with the above response callbacks
                if (!mAppData.handleUpdateRoomContent(mRespListener, mErrListener)) {
                    Toast.makeText(mAppData.getApplicationContext(),
                            getResources().getString(R.string.fail_to_get_update),
                            Toast.LENGTH_LONG).show();

                    // dismiss progress indicator
                    mInProgressDiag.dismissLoadingDialog();

                    // finish activity
                    finish();
                }
            }
        };

        // initialize the slider control if the light component has dimmer functionality
        if ((mLightSwitchType == ControlPointLight.DIMMER_SWITCH) ||
            (mLightSwitchType == ControlPointLight.ON_OFF_DIMMER_SWITCH)) {
            mControlSeekBar.setEnabled(true);

            // set the seek bar in its initial position
            if (mLightSwitchType == ControlPointLight.ON_OFF_DIMMER_SWITCH) {
                mControlSeekBar.setProgress(mControlPoint.getDimmerSwitch());
            } else {
                mControlSeekBar.setProgress(mControlPoint.getLightState());
            }
            // create a callback in case the slider value is changed
            mControlSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (mLightSwitchType == ControlPointLight.ON_OFF_DIMMER_SWITCH) {
                        // set dimmer value
                        mControlPoint.setDimmerSwitch(progress);

                        // get light state to be send to the remote server
                        int state = mControlPoint.getLightSwitchState();
                        // local control is updated by set method
                        mControlPoint.setLightState(state);

                        // set on off switch enabled, has to be, since slider moved
                        mControlSwitch.setChecked(true);

                        // update the icon and text according to the slider
                        updateLightOnOffDimmerIconAndText(progress);

                    } else {
                        // set dimmer value
                        mControlPoint.setDimmerSwitch(progress);

                        // get light state to be send to the remote server
                        int state = mControlPoint.getLightSwitchState();
                        // local control is updated by set method
                        mControlPoint.setLightState(state);

                        // update the icon and text according to the slider
                        updateLightDimmerIconAndText(progress);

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

        // set on press listeners for on off/dimmers
        mOnOffDimmerIncButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int progress = mControlSeekBar.getProgress();
                // This steps by one within 0..100. setProgress then fires onProgressChanged, which
                // updates the control point and restarts the debounce like a drag. At the limit
                // the value is unchanged and no listener fires.
                if (progress < 100) progress ++;
                mControlSeekBar.setProgress(progress);
            }
        });
        mOnOffDimmerDecButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int progress = mControlSeekBar.getProgress();
                if (progress > 0) progress --;
                mControlSeekBar.setProgress(progress);
            }
        });
        mDimmerIncButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int progress = mControlSeekBar.getProgress();
                if (progress < 100) progress ++;
                mControlSeekBar.setProgress(progress);
            }
        });
        mDimmerDecButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int progress = mControlSeekBar.getProgress();
                if (progress > 0) progress --;
                mControlSeekBar.setProgress(progress);
            }
        });

        mInflater = (LayoutInflater) getApplicationContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        mViewGroup =  findViewById(android.R.id.content);
        // The view is inflated without a parent, so its layout params are set by hand below.
        mProximityWarningView = mInflater.inflate(R.layout.activity_not_in_proximity, null);   // creates the proximity warning view
        mProximityWarningView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));  //set the layout of the view

        mProximitySnackBar = new ProximitySnackBar(this, mViewGroup, mProximityWarningView, mAppData);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Every menu item is reported as handled.
        return true;
    }
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();

        // reset resume flag
        mFromOnResume = false;

        // Application now not in foreground
        mAppData.setActivityRunning(false);

        // no longer need to know when application data has changed
        mAppData.getCurrentRoomDataObs().deleteObserver(this);

        // send any pending light control value if the count down timer is running
        if (mIsCountDownTimerRunning == true) {
            // make sure last value is sent on pause
            requestSetLightControl(mControlPoint);
            mCountDownTimer.cancel();
        }

        // stop the proximity timer and remove any message at launch
        mProximitySnackBar.cancelProximityDelayTimer();
        mProximitySnackBar.removeRoomProximityWarning();

        // dismis progress dialog if one running
        mInProgressDiag.dismissLoadingDialog();

        // stop room refresh timer
        mRoomRefreshTimer.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first onResume follows onCreate, whose data is already current, so it neither
        // fetches nor raises mFromOnResume. Sends stay suppressed by mFromOnCreate until the end
        // of this method.
        if (mFromOnCreate == false) {
            mFromOnResume = true;
        }
        // Application now in foreground
        mAppData.setActivityRunning(true);

        // need to know when application data has changed
        mAppData.getCurrentRoomDataObs().addObserver(this);

        // if not demo mode, then setup signal scanning and room proximity information
        if (mAppData.isDemoModeOn() == false) {
            // restart scanning for signals
            mAppData.restartScan();

            // set up the proximity machinery
            if (mAppData.getCurrentRoomContent() != null) {
                // check if current room is within proximity
                if (mAppData.isCurrentRoomWithinProximity()) {
                    // remove any not in proximity message
                    mProximitySnackBar.removeRoomProximityWarning();
                } else {
                    // start timer for the current room/gateway to expire
                    mProximitySnackBar.startProximityDelayTimer();
                }
            }

            // we should always try to get the latest control point status at resume if not launch
            if (mFromOnCreate == false) {
                // show progress indicator
                mInProgressDiag.showLoadingDialog();

                // Request a JSON response with the room content.
                mRespListener = new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // Update application database
                        mAppData.handleRoomIDResponse(response);

                        // extract the control point from application database
                        mControlPoint = (ControlPointLight) mAppData.getCurrentRoomContent().getControlPointById(mId);

                        // update the screen according to the new retrieved room content
                        mFromOnResume = true;
                        updateScreen();

                        // reset any resume flag
                        mFromOnResume = false;
                        mInProgressDiag.dismissLoadingDialog();

                    }
                };
                mErrListener = new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // let ApplicationData handle the response error
                        mAppData.handleResponseError(error);

                         // also signal resume is done
                        mFromOnResume = false;

                        // restart the room refresh timer
                        mRoomRefreshTimer.cancel();
                        mRoomRefreshTimer.start();
                    }
                };
                // let ApplicationData refresh room content and then execute response callbacks
                if (!mAppData.handleUpdateRoomContent(mRespListener, mErrListener)) {
                    // restart the room refresh timer
                    mRoomRefreshTimer.cancel();
                    mRoomRefreshTimer.start();
                }
            }
        }
        else
        {
            // done resuming in demo mode
            mFromOnResume = false;
        }

        // update the screen in any case so that even demo mode get a refresh at least
        updateScreen();

        // once on create is done clear on create flag
        if (mFromOnCreate == true) {
            // The flag is cleared only after the redraw above, so the first resume sends nothing.
            mFromOnCreate = false;
        }

    }

    private void updateLightOnOffIconAndText(boolean isChecked) {
        if (isChecked) {
            // update the icon and text according to light state of ON (100%)
            updateIconsNText(LIGHT_ON);
        } else {
            // update the icon and text according to light state of OFF (0%)
            updateIconsNText(LIGHT_OFF);
        }

        // The PUT is scheduled only for changes the user makes. While onCreate, onResume or a room
        // refresh redraws the screen, setProgress and setChecked re-enter the listeners. Without
        // this check, every value just read from the server would be sent back to it.
        if (!mFromOnCreate && !mFromOnResume) {
            // restart count down timer to make sure last value is sent to remote server
            restartCountDownTimer();
        }
    }

    private void updateLightDimmerIconAndText(int progress) {

        // update the slider bar color
        styleSliderProgress(true);

        // update the icon and text according to slider value
        updateIconsNText(progress);

        if (!mFromOnCreate && !mFromOnResume) {
            // restart count down timer to make sure last value is sent to remote server
            restartCountDownTimer();
        }
    }

    private void updateLightOnOffDimmerIconAndText(int progress) {

        // set the dimmer according to on off switch state (ON or unknown = enabled, OFF = disabled)
        // if state is unknown still show active dimmer
        updateIconsNText(progress);

        // set dimmer control enabled by default
        if (progress == LIGHT_OFF)
        {
            // turn off dimmer control
            if (mControlSwitch.isChecked()) {
                styleSliderProgress(true);
            }
            else {
                styleSliderProgress(false);
            }
        } else {
            styleSliderProgress(true);
        }

        if (!mFromOnCreate && !mFromOnResume) {
            // restart count down timer to make sure last value is sent to remote server
            restartCountDownTimer();
        }
    }

    /**
     * Accent colours mark an active slider and grey an inactive one. The value label is hidden in
     * the active style and shown in the grey style.
     */
    private void styleSliderProgress(boolean enable) {

        if (enable) {
            mControlSeekBar.getProgressDrawable().setColorFilter(
                    getResources().getColor(R.color.colorAccent), android.graphics.PorterDuff.Mode.SRC_IN);
            mControlSeekBar.getThumb().setColorFilter(
                    getResources().getColor(R.color.colorAccent), android.graphics.PorterDuff.Mode.SRC_IN);
            mControlSeekBar.ChangeSeekBarValueColor(getResources().getColor(R.color.colorAccent));
            mControlSeekBar.SeekBarValueTextVisibility(false);
        } else {
            mControlSeekBar.getProgressDrawable().setColorFilter(
                    Color.GRAY, android.graphics.PorterDuff.Mode.SRC_IN);
            mControlSeekBar.getThumb().setColorFilter(
                    Color.GRAY, android.graphics.PorterDuff.Mode.SRC_IN);
            mControlSeekBar.ChangeSeekBarValueColor(Color.GRAY);
            mControlSeekBar.SeekBarValueTextVisibility(true);
        }
    }

    private void updateIconsNText(int state) {
        int color;
        int icon;
        // in case state is between 1-9 we still want to see the icon
        if ((state < 10) && (state != 0)) state = 10;
        // make a lookup in state to set the color
        switch ((state / 10) * 10) {
            case 10:
                icon = R.drawable.light1_control_popup;
                color = R.color.colorLight10;
                break;
            case 20:
                icon = R.drawable.light2_control_popup;
                color = R.color.colorLight20;
                break;
            case 30:
                icon = R.drawable.light3_control_popup;
                color = R.color.colorLight30;
                break;
            case 40:
                icon = R.drawable.light4_control_popup;
                color = R.color.colorLight40;
                break;
            case 50:
                icon = R.drawable.light5_control_popup;
                color = R.color.colorLight50;
                break;
            case 60:
                icon = R.drawable.light6_control_popup;
                color = R.color.colorLight60;
                break;
            case 70:
                icon = R.drawable.light7_control_popup;
                color = R.color.colorLight70;
                break;
            case 80:
            case 90:
                icon = R.drawable.light8_control_popup;
                color = R.color.colorLight80;
                break;
            case 100:
                icon = R.drawable.lighton_control_popup;
                color = R.color.colorLight100;
                break;
            case 0:
            default:
                icon = R.drawable.lightoff_control_popup;
                color = R.color.colorLight0;
                break;
        }

        // set background color of the card layout
        mControlImage.setBackground(getResources().getDrawable(icon));
        mControlBackgroundColor.setCardBackgroundColor(getResources().getColor(color));
        // set the text to remote server value
        mControlValue.setText(mControlPoint.getFormattedDisplayState());
    }

    /**
     * This sends the current values of controlPoint as a PUT. It does nothing when the point is
     * null or buildLightControlReq returns no builder.
     */
    public void requestSetLightControl(ControlPointLight controlPoint)
    {
        if (controlPoint == null) return;
        Uri.Builder builder = mAppData.buildLightControlReq(controlPoint);
        if (builder == null) return;
        // Send a PUT request with the light control value to the provided URL.
        JsonObjectRequest putRequest = new JsonObjectRequest(
                com.android.volley.Request.Method.PUT, builder.toString(), null,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        mAppData.handlePutResponse(response);
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // sent to application data for error handling
                        mAppData.handleResponseError(error);

                        Toast.makeText(mAppData.getApplicationContext(),
                                getResources().getString(R.string.set_control_fail),
                                Toast.LENGTH_LONG).show();
                    }
                }) {
            // Volley calls this on its network thread, not the main thread, so
            // handleNetworkHeaderResponse runs there too.
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // parse the headers to be captured for later write access
                mAppData.handleNetworkHeaderResponse(response);
                // return the parse network response
                return super.parseNetworkResponse(response);
            }

            /** Passing some request headers* */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // return the write request header
                return mAppData.buildWriteRequestHeader();
            }

            /*  Passing the JSON request body */
            @Override
            public byte[] getBody() {
                // Volley builds the body when the request is performed, so it reads controlPoint
                // at send time, not at enqueue time. For type 7 switched on at 40 the body is
                // {"$base" :
                // "Composition","dimmer":{"$base":"Real","value":"40"},"on":{"$base":"String","value":"active"}},
                // and when switched off the key is "off". JSONObject does not fix the key order
                // inside the inner objects. Any exception, or an unknown switch type, yields a
                // null body.
                String requestBody = new String();
                // build the body according to the light switch type
                switch (controlPoint.getSwitchType()) {
                    case ControlPointLight.ON_OFF_SWITCH:
                        try {
                            String state;
                            if (controlPoint.getLightState() != LIGHT_OFF) {
                                // on/off
                                state = "on";
                            }
                            else
                            {
                                // off
                                state = "off";
                            }
                            // add proper $base fields for the on/off switch
                            JSONObject inner = new JSONObject();
                            inner.put("$base", "String");
                            inner.put("value", "active");
                            // now assemble the simple real switch control JSON
                            requestBody = "{\"$base\" : \"Composition\"," +
                                    "\"" + state + "\":" + inner.toString() + "}";

                            return requestBody.getBytes("utf-8");
                        } catch (Exception uee) {
                            return null;
                        }
                    case ControlPointLight.DIMMER_SWITCH:
                        // case for Decimal Switch Control which only has dimmer value
                        String dimmer = Integer.toString(controlPoint.getDimmerSwitch());
                        try {
                            // add proper $base fields for the dimmer value
                            JSONObject inner = new JSONObject();
                            inner.put("$base", "Real");
                            inner.put("value", dimmer);

                            // now assemble the dimmer switch control JSON
                            requestBody = "{\"$base\" : \"Composition\"," +
                                    "\"dimmer\":" + inner.toString() + "}";

                            return requestBody.getBytes("utf-8");
                        } catch (Exception uee) {
                            return null;
                        }

                    case ControlPointLight.ON_OFF_DIMMER_SWITCH:
                        // case for On Off Decimal Switch Control which has both a dimmer value and an on/off value
                        dimmer = Integer.toString(controlPoint.getDimmerSwitch());
                        try {
                            String state;
                            if (controlPoint.getLightState() != LIGHT_OFF) {
                                // on/off
                                state = "on";
                            }
                            else {
                                // off
                                state = "off";
                            }
                            // add proper $base fields for the dimmer value
                            JSONObject inner = new JSONObject();
                            inner.put("$base", "Real");
                            inner.put("value", dimmer);
                            JSONObject inner2 = new JSONObject();
                            // add proper $base fields for the on/off switch
                            inner2.put("$base", "String");
                            inner2.put("value", "active");
                            // now assemble the on/off dimmer switch control JSON
                            requestBody = "{\"$base\" : \"Composition\"," +
                                    "\"dimmer\":" + inner.toString() + ",\"" + state +
                                    "\":" + inner2.toString() + "}";

                            return requestBody.getBytes("utf-8");
                        } catch (Exception uee) {
                            return null;
                        }

                    default:
                        // return the body as null
                        return null;
                }
            }
            @Override
            public Priority getPriority() {
                // IMMEDIATE places this set request ahead of lower-priority requests still waiting
                // in the queue.
                return Priority.IMMEDIATE;
            }

        };

        // Add the request to the RequestQueue.
        mAppData.addToNetworkRequestQueue(putRequest);
    }

    /**
     * Cancelling first makes every change restart the full wait. The flag is set here so onPause
     * sees a pending value even before the first tick.
     */
    private void restartCountDownTimer() {
        // cancel and restart count down timer
        mCountDownTimer.cancel();
        mCountDownTimer.start();
        mIsCountDownTimerRunning = true;
    }

    @Override
    public void update(Observable observable, Object o) {
        // Statuses are matched by exact text. An expiry shows the warning only when the proximity
        // delay timer is not already counting, room content is loaded, and the room is out of
        // proximity.
        String status = o.toString();

        // check if current room is within proximity
        if (mAppData.isDemoModeOn() == false) {
            if (status.contentEquals(ApplicationData.CURRENT_ROOM_EXPIRED)) {
                // current room signal expired, check if expired event was a result
                // of proximity timer. And also check if currentRoomContent
                // is expired by GET room content, then output proximity warning
                if ((mProximitySnackBar.isProximityCounterRunning() == false) &&
                        (mAppData.getCurrentRoomContent() != null)) {
                    if (mAppData.isCurrentRoomWithinProximity() == false) {
                        // show the not in proximity warning
                        mProximitySnackBar.showRoomProximityWarning();
                    }
                }
            } else if (status.contentEquals(ApplicationData.CURRENT_ROOM_UPDATE)) {
                // check is still within the proximity time frame of the current room
                if (mAppData.isCurrentRoomWithinProximity() == true) {
                    // remove any not in proximity message
                    mProximitySnackBar.removeRoomProximityWarning();
                }
            }
        }
    }

    /**
     * Type 7 sets the slider from the dimmer value but the switch and icon from the light state,
     * since the two can differ. setProgress and setChecked here re-enter their listeners, which
     * write the values back into the control point.
     */
    private void updateScreen() {
        if (mControlPoint != null) {
            // update state
            int state = mControlPoint.getLightState();
            // if on off dimmer then on off control might not match dimmer value
            if (mLightSwitchType == ControlPointLight.ON_OFF_DIMMER_SWITCH) {
                // read back the state of the dimmer
                mControlSeekBar.setProgress(mControlPoint.getDimmerSwitch());
                // force on off switch
                if (state != LIGHT_OFF) {
                    mControlSwitch.setChecked(true);
                } else {
                    mControlSwitch.setChecked(false);
                }
                // update icon and text to show dimmer
                updateLightOnOffDimmerIconAndText(state);
            }
            // if dimmer only, then only state is valid
            else if (mLightSwitchType == ControlPointLight.DIMMER_SWITCH) {
                mControlSeekBar.setProgress(state);
                updateLightDimmerIconAndText(state);
            } else {
                if (state != LIGHT_OFF) {
                    mControlSwitch.setChecked(true);
                    updateLightOnOffIconAndText(true);
                } else {
                    mControlSwitch.setChecked(false);
                    updateLightOnOffIconAndText(false);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

  }
