/*
 * Shows one fan control point of the current room and lets the user set its speed with a slider or
 * step buttons. Each slider change updates the control point, icon colour and text at once.
 * Changes made outside the create and refresh redraws restart a 200 ms countdown, so only the last
 * value is sent as a PUT, when the countdown ends or when the screen pauses. On later resumes the
 * room content is fetched again and the control point is looked up by id, with one timed retry
 * after a failure. As an observer of current-room messages, it shows or removes a proximity
 * warning.
 */
package com.bravomex.o3control;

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
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

// Showing the control screen for Fan control point
public class FanControlActivity extends AppCompatActivity implements Observer
{
    ApplicationData mAppData;
    ControlPointFan mControlPoint;

    /**
     * The id outlives refreshes: when new room data arrives the control point object is replaced
     * and looked up again by this id, not by position.
     */
    String mId;
    /**
     * Index into the current room's control points, taken from the POSITION extra, with 0 when the
     * extra is absent.
     */
    int mPosition;

    LayoutInflater mInflater;
    ViewGroup mViewGroup;
    View mProximityWarningView;

    ProximitySnackBar mProximitySnackBar;
    CustomProgressDialog mInProgressDiag;
    /**
     * Debounce timer whose onFinish sends the slider's value, so a drag across several steps sends
     * one request instead of one per step.
     */
    private CountDownTimer mCountDownTimer;
    private ErrorListener mErrListener = null;
    private Listener<JSONObject> mRespListener = null;

    /**
     * Period and interval are both 200 ms, so the timer acts as a single 200 ms delay; slider
     * moves at 0, 150 and 300 ms lead to one send about 500 ms after the first move.
     */
    private static final long COUNT_DOWN_PERIOD = 200;
    private static final long COUNT_DOWN_INTERVAL = 200;
    /**
     * Tells onPause whether a value is still waiting to be sent; restartCountDownTimer sets it and
     * onFinish clears it.
     */
    private Boolean mIsCountDownTimerRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fan_control);
        mAppData = (ApplicationData) getApplication();
        // A missing POSITION extra falls back to the first control point, and the cast needs the
        // entry at that index to be a fan control point.
        mPosition = getIntent().getIntExtra("POSITION", 0);
        mControlPoint = (ControlPointFan) mAppData.getCurrentRoomContent().getControlPoint(mPosition);
        mId = mControlPoint.getId();

        // Set the crumb tile to be the same as the control point name
        setTitle(mControlPoint.getControlName());

        // initialise the custom progress dialog
        mInProgressDiag = new CustomProgressDialog(this);
        // Marks the first pass through onResume so the slider value set while creating the screen
        // is not sent back as a user change.
        mFromOnCreate = true;

        // Update the UI views with the control point data
        mControlBackgroundColor = findViewById(R.id.fan_control_image_background);
        mControlImage = findViewById(R.id.fan_control_image);
        mControlValue = findViewById(R.id.fan_control_value);
        mControlSeekBar = findViewById(R.id.fan_control_slider);
        mFanIncrementButton = findViewById(R.id.fan_increment_button);
        mFanDecrementButton = findViewById(R.id.fan_decrement_button);

        mToolBar = findViewById(R.id.secondary_toolbar);
        setSupportActionBar(mToolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Showing the formatted display state text
        mControlValue.setText(mControlPoint.getFormattedDisplayState());

        mIsCountDownTimerRunning = false;
        mCountDownTimer = new CountDownTimer(COUNT_DOWN_PERIOD, COUNT_DOWN_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished)
            {
                mIsCountDownTimerRunning = true;
            }

            @Override
            public void onFinish()
            {
                mIsCountDownTimerRunning = false;
                // The value sent is whatever mControlPoint holds when the delay ends, which is the
                // last slider position.
                requestSetFanControl(mControlPoint);
            }
        };

        // Fan speed control based on slider bar
        mControlSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change, whether from a drag, the step buttons or updateFanSlider, is
                // written to the control point; updateFanIconAndText decides whether it is also
                // sent.
                mControlPoint.setFanValue(progress);
                updateFanIconAndText(progress);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Timer to refresh current screen
        mRoomRefreshTimer = new CountDownTimer(ROOM_REFRESH_PERIOD,ROOM_REFRESH_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Do nothing
            }

            // Runs once, one second after start, as the retry of the refresh begun in onResume;
            // unlike that first attempt, a failure here closes the screen.
            @Override
            public void onFinish()
            {
                // Set the response listener
                mRespListener = new Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        if (mControlPoint == null) {
                            return;
                        }

                        // Refresh the control point in the expanded control UI
                        mAppData.handleRoomIDResponse(response);
                        mControlPoint = (ControlPointFan) mAppData.getCurrentRoomContent().getControlPointById(mId);
                        // mFromOnResume is raised only around updateScreen so the slider and text
                        // update without restarting the send timer.
                        mFromOnResume = true;
                        updateScreen();
                        mFromOnResume = false;
                        mInProgressDiag.dismissLoadingDialog();
                    }
                };

                // Set the error listener
                mErrListener = new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        mAppData.handleResponseError(error);
                        mInProgressDiag.dismissLoadingDialog();

                        // Exit from this activity
                        Toast.makeText(mAppData.getApplicationContext(),
                                getResources().getString(R.string.fail_to_get_update),
                                Toast.LENGTH_LONG).show();
                        finish();
                    }
                };
                // A false return means no request was made, so neither listener will run and the
                // screen is closed here directly.
                if (!mAppData.handleUpdateRoomContent(mRespListener, mErrListener)) {
                    Toast.makeText(mAppData.getApplicationContext(),
                            getResources().getString(R.string.fail_to_get_update),
                            Toast.LENGTH_LONG).show();
                    mInProgressDiag.dismissLoadingDialog();

                    finish();
                }
            }
        };

        // Fan Increment button click listener
        mFanIncrementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One step per tap, clamped to the slider range; with 4 states the range is 0..3,
                // so a tap at 3 leaves 3.
                int currentSpeed = mControlSeekBar.getProgress();
                if (currentSpeed < mControlSeekBar.getMax())
                {
                    currentSpeed ++;
                }
                // Going through setProgress lets onProgressChanged update the control point and
                // schedule the send, just as a drag does.
                mControlSeekBar.setProgress(currentSpeed);
            }
        });

        // Fan Decrement button click listener
        mFanDecrementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentSpeed = mControlSeekBar.getProgress();
                if (currentSpeed > 0)
                {
                    currentSpeed --;
                }
                mControlSeekBar.setProgress(currentSpeed);
            }
        });

        // Updating the fan slider to the current control point value
        updateFanSlider(mControlPoint.getFanValue());

        // The proximity warning view is built once here and given to ProximitySnackBar, which
        // shows and removes it later.
        mInflater = (LayoutInflater) getApplicationContext().getSystemService(getApplicationContext().LAYOUT_INFLATER_SERVICE);
        mViewGroup = findViewById(android.R.id.content);
        // Inflated with no parent, so its layout params are set on the next line to fill the
        // content area.
        mProximityWarningView = mInflater.inflate(R.layout.activity_not_in_proximity, null);
        mProximityWarningView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        mProximitySnackBar = new ProximitySnackBar(this, mViewGroup, mProximityWarningView, mAppData);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
        }

        // Every menu item, handled or not, is reported as consumed.
        return true;
    }

    @Override
    public void onBackPressed()
    {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Do nothing if this is the first time launching on create
        if (!mFromOnCreate) {
            // On later resumes the slider redraw from refreshed data must not be sent back, so the
            // flag is raised before updateScreen runs below.
            mFromOnResume = true;
        }

        mAppData.setActivityRunning(true);
        // Registered here and removed in onPause, so proximity messages reach update only while
        // this screen is in front.
        mAppData.getCurrentRoomDataObs().addObserver(this);
        if (!mAppData.isDemoModeOn())
        {
            mAppData.restartScan();
            if (mAppData.getCurrentRoomContent() != null) {
                if (mAppData.isCurrentRoomWithinProximity()) {
                    mProximitySnackBar.removeRoomProximityWarning();
                }
                else {
                    // Initiate the start proximity delay timer so that if the room is currently in range
                    // the snack bar will not be shown
                    mProximitySnackBar.startProximityDelayTimer();
                }
            }

            // Only refresh the control point information when the activity is called after the onCreate
            if (!mFromOnCreate) {
                // Refresh the control point information when enter from Room ID
                mInProgressDiag.showLoadingDialog();
                // On success the control point is looked up again by id in the refreshed room
                // content, and the screen is redrawn without scheduling a send.
                mRespListener = new Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        // Refresh the control point in the expanded control UI
                        mAppData.handleRoomIDResponse(response);
                        mControlPoint = (ControlPointFan) mAppData.getCurrentRoomContent().getControlPointById(mId);
                        mFromOnResume = true;
                        updateScreen();
                        mFromOnResume = false;
                        mInProgressDiag.dismissLoadingDialog();
                    }
                };
                mErrListener = new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        mAppData.handleResponseError(error);
                        // Lowering the flag lets slider changes be sent again while the one-second
                        // retry is pending.
                        mFromOnResume = false;

                        // Reschedule to get room ID
                        mRoomRefreshTimer.cancel();
                        mRoomRefreshTimer.start();
                    }
                };
                if (!mAppData.handleUpdateRoomContent(mRespListener, mErrListener)) {
                    // If cannot update the room content now, then set the timer to repeat after interval
                    mRoomRefreshTimer.cancel();
                    mRoomRefreshTimer.start();
                }
            }
        }
        else
        {
            // Demo mode makes no network refresh, so nothing will lower the flag later and it is
            // cleared here.
            mFromOnResume = false;
        }

        // Runs on every resume, drawing the control point as currently held; when a refresh is
        // pending the response redraws it again.
        updateScreen();
        // Clearing mFromOnCreate only after updateScreen keeps the first draw from starting the
        // send timer.
        if (mFromOnCreate) {
            mFromOnCreate = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        mFromOnResume = false;

        mAppData.setActivityRunning(false);
        // A pending change is sent now rather than lost, and the timer is then cancelled so the
        // same value is not sent again after pause.
        if (mIsCountDownTimerRunning) {
            requestSetFanControl(mControlPoint);
            mCountDownTimer.cancel();
        }
        mAppData.getCurrentRoomDataObs().deleteObserver(this);
        mProximitySnackBar.cancelProximityDelayTimer();
        mProximitySnackBar.removeRoomProximityWarning();
        mInProgressDiag.dismissLoadingDialog();
        // Stops any scheduled refresh retry so it cannot close the activity or redraw views while
        // paused.
        mRoomRefreshTimer.cancel();
    }

    private void updateFanIconAndText(int speed)
    {
        // The shade uses the full state count, not the slider maximum; with 4 states, speed 2 is
        // passed as 2 of 4.
        int maxSpeed = mControlPoint.getStatesSize();
        int colorShade = mAppData.generateShadeOfBlueColor(speed, maxSpeed);
        mControlImage.setBackground(getResources().getDrawable(R.drawable.fan90_control_popup));
        mControlBackgroundColor.setCardBackgroundColor(colorShade);
        mControlValue.setText(mControlPoint.getFormattedDisplayState());

        // Only changes made outside creation and refresh redraws restart the send timer; a user
        // drag with both flags false schedules a PUT 200 ms after its last move.
        if (!mFromOnCreate && !mFromOnResume) {
            restartCountDownTimer();
        }
    }

    public void updateFanSlider(int fanValue)
    {
        // Slider positions are 0-based state indices, so the maximum is one less than the state
        // count; 5 states give 0..4.
        int maxValue = mControlPoint.getStatesSize();
        maxValue -= 1;
        mControlSeekBar.setMax(maxValue);
        // When the value changes, setProgress runs onProgressChanged, which writes it back to the
        // control point and redraws the icon and text.
        mControlSeekBar.setProgress(fanValue);
    }

    public void requestSetFanControl(ControlPointFan cp)
    {
        // Nothing is sent for a null control point or when no request URL can be built.
        if (cp == null)
        {
            return;
        }

        Uri.Builder urlBuilder = mAppData.buildFanControlReq(cp);
        if (urlBuilder == null) {
            return;
        }

        // Request to set the control point value
        JsonObjectRequest putFanReq = new JsonObjectRequest(Request.Method.PUT, urlBuilder.toString(), null,
                new Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        mAppData.handlePutResponse(response);
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mAppData.handleResponseError(error);
                        Toast.makeText(mAppData.getApplicationContext(),
                                getResources().getString(R.string.set_control_fail),
                                Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Response headers are passed to the application data before the default JSON
                // parsing, which Volley runs off the main thread.
                mAppData.handleNetworkHeaderResponse(response);
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Get authentication header code from application data
                return mAppData.buildWriteRequestHeader();
            }

            @Override
            public byte[] getBody() {
                JSONObject jsonBody = new JSONObject();
                // The body carries the held control point's formatted state as
                // {"$base":"String","value":...}, encoded as UTF-8.
                String formattedBody = mControlPoint.getFormattedState();
                try {
                    jsonBody.put("$base", "String");
                    jsonBody.put("value", formattedBody);
                    return jsonBody.toString().getBytes("utf-8");
                } catch (Exception e) {
                    return null;    // no body
                }
            }

            @Override
            public Priority getPriority() {
                // IMMEDIATE places this PUT ahead of lower-priority requests waiting in the shared
                // queue.
                return Request.Priority.IMMEDIATE;
            }
        };
        mAppData.addToNetworkRequestQueue(putFanReq);
    }

    private void restartCountDownTimer()
    {
        mCountDownTimer.cancel();
        // Cancelling and starting again restarts the 200 ms delay from now, so continued movement
        // keeps postponing the send.
        mCountDownTimer.start();
        mIsCountDownTimerRunning = true;
    }

    @Override
    public void update(Observable obs, Object obj)
    {
        // The message is compared as text against two ApplicationData constants; any other message
        // leaves the screen unchanged.
        String objMessage = obj.toString();

        if (mAppData.isDemoModeOn())
        {
            return;
        }

        // The warning needs a current room that is out of proximity and no running proximity delay
        // timer, so a room that comes back in range during the delay shows nothing.
        if (objMessage.contentEquals(ApplicationData.CURRENT_ROOM_EXPIRED))
        {
            // Only show message when outside room proximity and not running proximity timer
            if (!mProximitySnackBar.isProximityCounterRunning() &&
                    (mAppData.getCurrentRoomContent() != null) &&
                    !mAppData.isCurrentRoomWithinProximity()) {
                mProximitySnackBar.showRoomProximityWarning();
            }
        }
        else if (objMessage.contentEquals(ApplicationData.CURRENT_ROOM_UPDATE))
        {
            // If we are back in range of the current room,
            // Remove the room proximity warning
            if (mAppData.isCurrentRoomWithinProximity()) {
                mProximitySnackBar.removeRoomProximityWarning();
            }
        }
    }

    private void updateScreen() {
        // With no control point held nothing is drawn; otherwise the slider range and position are
        // set first, then the icon and text.
        if (mControlPoint != null) {
            // Showing the status of the controller's state
            int fanValue = mControlPoint.getFanValue();

            updateFanSlider(fanValue);
            updateFanIconAndText(fanValue);
        }
    }

    Toolbar mToolBar;
    CardView mControlBackgroundColor;
    ImageView mControlImage;
    TextView mControlValue;
    SeekBar mControlSeekBar;
    ImageButton mFanIncrementButton;
    ImageButton mFanDecrementButton;
    /**
     * True from onCreate until the end of the first onResume.
     */
    boolean mFromOnCreate;
    /**
     * True while the screen redraws from refreshed data, so the resulting slider changes do not
     * schedule a send.
     */
    boolean mFromOnResume;

    /**
     * One-shot one-second timer; onTick does nothing and onFinish retries the room refresh.
     */
    private CountDownTimer mRoomRefreshTimer;
    private static final long ROOM_REFRESH_PERIOD = 1000;
    private static final long ROOM_REFRESH_INTERVAL = 1000;
}
