/*
 * Shows one temperature setpoint control point of the current room, chosen by the POSITION intent
 * extra, and sends the user's changes to the server as a PUT. The slider, the step image buttons
 * and the hot/cold buttons all change the setpoint in the shared mControlPoint and then call
 * updateTemperatureSetpointIconAndText. That method redraws the colour and text and restarts a 200
 * ms debounce timer, and the timer's finish sends the request. The mFromOnCreate and mFromOnResume
 * flags mark redraws driven by code rather than by the user, so those redraws schedule no write.
 * Outside demo mode, onResume reloads the room contents on every resume but the first, retrying
 * once after one second. The activity observes room data for proximity messages only between
 * onResume and onPause, and onPause sends any pending write at once.
 */
package com.bravomex.o3control;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

public class TempSetpointControlActivity extends AppCompatActivity implements Observer
{
    TextView mControlValue;
    TextView mRoomTempControlValue;
    ImageView mControlImage;
    CardView mControlBackgroundColor;
    SeekBar mControlSeekBar;
    ApplicationData mAppData;
    /**
     * Control point that every handler edits; it is replaced by the instance found by mId after
     * each room reload, so handlers must read this field rather than keep their own reference.
     */
    ControlPointTemperatureSetpoint mControlPoint;
    TextView mTemperatureSetpointTitle;
    /**
     * True while a redraw follows a room reload on resume; updateTemperatureSetpointIconAndText
     * starts no write while this or mFromOnCreate is set.
     */
    boolean mFromOnResume;
    /**
     * True from onCreate until the end of the first onResume, so the initial slider and text setup
     * sends nothing and the first resume skips the network reload.
     */
    boolean mFromOnCreate;
    /**
     * Index of the control point in the current room, taken from the POSITION extra and defaulting
     * to 0.
     */
    int mPosition;
    /**
     * Id used to find the same control point again after the room contents are reloaded, since the
     * position is read only once.
     */
    String mId;
    Toolbar mToolBar;
    CustomProgressDialog mInProgressDiag;
    private Response.Listener<JSONObject> mRespListener;
    private Response.ErrorListener mErrListener;
    ProximitySnackBar mProximitySnackBar;
    /**
     * One-shot one second delay before the retry of a failed room reload started in onResume.
     */
    private CountDownTimer mRoomRefreshTimer;

    LayoutInflater mInflater;
    ViewGroup mViewGroup;
    View mProximityWarningView;

    LinearLayout mButtonsView;
    LinearLayout mRoomTempView;
    LinearLayout mSeekBarView;
    Button mFeelColdButton;
    Button mFeelHotButton;
    ImageButton mCoolTempButton;
    ImageButton mHotTempButton;

    private CountDownTimer mCountDownTimer;
    /**
     * Set while a debounced write is pending, so onPause knows it must send it at once.
     */
    private Boolean mIsCountDownTimerRunning;
    /**
     * Delay and tick of the room reload retry, in milliseconds; with both equal, the timer reaches
     * onFinish after one period.
     */
    private final static long ROOM_REFRESH_PERIOD = 1000;
    private final static long ROOM_REFRESH_INTERVAL = 1000;
    /**
     * A setpoint change is sent 200 ms after the last change, and each new change restarts this
     * wait.
     */
    private final static long COUNT_DOWN_PERIOD = 200;
    private final static long COUNT_DOWN_INTERVAL = 200;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temperature_control);

        mAppData = (ApplicationData) getApplication();
        //Get information from the Intent
        mPosition = getIntent().getIntExtra("POSITION", 0);

        // Retrieve the Control Point from the current Room
        mToolBar = findViewById(R.id.secondary_toolbar);
        setSupportActionBar(mToolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The cast assumes the control point at this position is a temperature setpoint; its id is
        // kept so later reloads can find it again.
        mControlPoint = (ControlPointTemperatureSetpoint) (mAppData.getCurrentRoomContent().getControlPoint(mPosition));
        mId = mControlPoint.getId();

        this.setTitle(mControlPoint.getControlName());
        mInProgressDiag = new CustomProgressDialog(this);

        mFromOnCreate = true;
        mControlBackgroundColor = findViewById(R.id.temp_setpoint_control_image_background);
        mControlImage = findViewById(R.id.temp_setpoint_control_image);
        mControlValue = findViewById(R.id.temp_setpoint_control_value);
        mRoomTempView = findViewById(R.id.room_temp_layout);
        mRoomTempControlValue = findViewById(R.id.room_temp_control_value);
        mControlSeekBar = findViewById(R.id.temp_setpoint_control_slider);
        mTemperatureSetpointTitle = findViewById(R.id.temperature_setpoint_title);
        mCoolTempButton = findViewById(R.id.cold_temp_button);
        mHotTempButton = findViewById(R.id.hot_temp_button);
        mSeekBarView = findViewById(R.id.slider_temp_setpoint_layout);
        mButtonsView = findViewById(R.id.buttons_temp_setpoint_layout);
        mFeelColdButton = findViewById(R.id.feel_cold_button);
        mFeelHotButton = findViewById(R.id.feel_hot_button);

        updateControlLayout();

        mIsCountDownTimerRunning = false;
        // Debounce timer: restartCountDownTimer starts it on each user change, and onFinish sends
        // whatever setpoint mControlPoint holds at that moment, so rapid changes produce one PUT.
        // For example, three taps 100 ms apart give one request about 200 ms after the last tap.
        mCountDownTimer = new CountDownTimer(COUNT_DOWN_PERIOD, COUNT_DOWN_INTERVAL)
        {
            public void onTick(long millisUntilFinished)
            {
                mIsCountDownTimerRunning = true;
            }

            public void onFinish() {
                mIsCountDownTimerRunning = false;
                requestSetTemperatureSetpointControl(mControlPoint);
            }
        };

        // Every type other than ACTUAL_SETPOINT, offset and hot/cold alike, labels the value as an
        // offset.
        if(mControlPoint.getTemperatureSetpointType() != ControlPointTemperatureSetpoint.ACTUAL_SETPOINT)
        {
            mTemperatureSetpointTitle.setText(getResources().getString(R.string.desire_offset));
        }
        else
        {
            mTemperatureSetpointTitle.setText(getResources().getString(R.string.desire_temperature));
        }
        // Retry of the room reload, started only from onResume's failure paths. Unlike the first
        // attempt, a failure here shows a message and closes the screen, so the reload is tried
        // twice in all.
        mRoomRefreshTimer = new CountDownTimer(ROOM_REFRESH_PERIOD, ROOM_REFRESH_INTERVAL)
        {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {

                mRespListener = new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        // Skips the update when no control point is held.
                        if (mControlPoint == null)
                        {
                            return;
                        }

                        // Handle the JSONObject
                        mAppData.handleRoomIDResponse(response);

                        //Update screen details
                        mControlPoint = (ControlPointTemperatureSetpoint) (mAppData.getCurrentRoomContent()).getControlPointById(mId);
                        // Marks this redraw as code-driven so it schedules no write; the flag is
                        // cleared right after so later user changes do schedule writes.
                        mFromOnResume = true;
                        updateScreen();
                        mFromOnResume = false;

                        // Dismiss the loading dialog
                        mInProgressDiag.dismissLoadingDialog();
                    }
                };

                // Set up the error listener
                mErrListener = new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        //handle network response error
                        mAppData.handleResponseError(error);

                        // Dismiss the loading dialog
                        mInProgressDiag.dismissLoadingDialog();

                        // Failed to get updated room contents from the network
                        Toast.makeText(mAppData.getApplicationContext(), getResources().getString(R.string.fail_to_get_update),
                                Toast.LENGTH_LONG).show();

                        // Exit this screen
                        finish();
                    }
                };

                // Get the updated room contents
                if (!mAppData.handleUpdateRoomContent(mRespListener, mErrListener))
                {
                    // Failed to complete request to get updated room contents
                    Toast.makeText(mAppData.getApplicationContext(), getResources().getString(R.string.fail_to_get_update), Toast.LENGTH_LONG).show();

                    // Dismiss the loading dialog
                    mInProgressDiag.dismissLoadingDialog();

                    // Exit this screen
                    finish();
                }
            }
        };


        //Get the current room temperature and update its value
        // The room temperature is copied into the control point before its formatted string is
        // read.
        mControlPoint.setRoomTemperature(mAppData.getCurrentRoomTemperature());
        // INVISIBLE hides the reading but keeps the row's space in the layout.
        if(mAppData.getHideCurrentRoomTemperature() == true)
        {
            mRoomTempView.setVisibility(View.INVISIBLE);
        }
        mRoomTempControlValue.setText(mControlPoint.getTemperatureFormattedDisplayString());

        //Get the seek bar input
        mControlSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Each slider step is 0.5 degrees above the minimum setpoint: with a minimum of
                // 16, progress 10 gives 16 + 5 = 21. The listener ignores fromUser, so setProgress
                // calls from updateSetpointSlider and the step buttons also rewrite the setpoint
                // through here.
                float newTempValue = ((progress * 0.5f) + mControlPoint.getMinTempSetpoint());

                mControlPoint.setTemperatureSetpoint(newTempValue);
                // Redraws with the new value, which also restarts the debounce timer unless a
                // creation or resume flag is set.
                updateTemperatureSetpointIconAndText(newTempValue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
        // Sizes and positions the slider from the stored setpoint while mFromOnCreate is still
        // true, so this first draw sends nothing.
        updateSetpointSlider(mControlPoint.getTemperatureSetpoint());


        // Moves the slider one step up, stopping at its maximum; the slider listener then updates
        // the setpoint and schedules the write.
        mHotTempButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                float newProgress;
                float tempSliderValue = mControlSeekBar.getProgress();

                //Handle slider position limits
                if (tempSliderValue < mControlSeekBar.getMax())
                {
                    newProgress = tempSliderValue + 1;
                }
                else
                {
                    newProgress = tempSliderValue;
                }
                mControlSeekBar.setProgress((int) newProgress);
            }
        });
        // Moves the slider one step down, stopping at 0, with the same effect through the slider
        // listener.
        mCoolTempButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                float newProgress;
                float tempSliderValue = mControlSeekBar.getProgress();

                //Handle slider position limits
                if (tempSliderValue > 0)
                {
                    newProgress = tempSliderValue - 1;
                }
                else
                {
                    newProgress = tempSliderValue;
                }
                mControlSeekBar.setProgress((int) newProgress);
            }
        });
        // In hot/cold mode this button raises the setpoint by 0.5 while it is below the maximum
        // and then redraws. The redraw also refreshes which of the two buttons is enabled and
        // schedules the write.
        mFeelColdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                float newSetpoint;
                float firstSetpoint = mControlPoint.getTemperatureSetpoint();
                if (firstSetpoint < mControlPoint.getMaxTempSetpoint()) {
                    newSetpoint = firstSetpoint + 0.5f;
                } else {
                    newSetpoint = firstSetpoint;
                }
                mControlPoint.setTemperatureSetpoint(newSetpoint);
                updateTemperatureSetpointIconAndText(newSetpoint);
            }
        });
        // Lowers the setpoint by 0.5 while it is above the minimum, the mirror of the feel-cold
        // button.
        mFeelHotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                float newSetpoint;
                float firstSetpoint = mControlPoint.getTemperatureSetpoint();
                if (firstSetpoint > mControlPoint.getMinTempSetpoint()) {
                    newSetpoint = firstSetpoint - 0.5f;
                } else {
                    newSetpoint = firstSetpoint;
                }
                mControlPoint.setTemperatureSetpoint(newSetpoint);
                updateTemperatureSetpointIconAndText(newSetpoint);
            }
        });

        // Initialise activity layout
        mInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The activity's root content view, where the snack bar attaches the warning view.
        mViewGroup = findViewById(android.R.id.content);
        // Inflated with no parent, so the view gets no layout params from it; they are set
        // explicitly to fill the parent.
        mProximityWarningView = mInflater.inflate(R.layout.activity_not_in_proximity, null);
        mProximityWarningView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Initialise snack bar
        mProximitySnackBar = new ProximitySnackBar(this, mViewGroup, mProximityWarningView, mAppData);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home)
        {
            // Up behaves like Back and just finishes the activity; every item is reported as
            // handled by returning true.
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onBackPressed()
    {
        // Return to the caller activity
        this.finish();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // After the first resume, redraws count as code-driven until the reload response arrives.
        if (!mFromOnCreate)
        {
            mFromOnResume = true;
        }

        mAppData.setActivityRunning(true);
        // Paired with deleteObserver in onPause, so update() only runs while the screen is in
        // front.
        mAppData.getCurrentRoomDataObs().addObserver(this);

        if (mAppData.isDemoModeOn() == false)
        {
            // Restart the proximity scanner
            mAppData.restartScan();

            if (mAppData.getCurrentRoomContent() != null)
            {
                // Ensure that we have a room within proximity for this screen to be useful
                if (mAppData.isCurrentRoomWithinProximity())
                {
                    // We have a room within proximity so proximity warning snackbar should not be visible
                    mProximitySnackBar.removeRoomProximityWarning();
                }
                else
                {
                    // We have no room within proximity. Start a delay timer before showing "not in proximity" warning snackbar
                    mProximitySnackBar.startProximityDelayTimer();
                }
            }

            // The first resume reuses the room contents read in onCreate; later resumes fetch them
            // again behind a loading dialog.
            if (!mFromOnCreate)
            {
                // Show the loading dialog
                mInProgressDiag.showLoadingDialog();

                mRespListener = new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        // Handle the JSONObject
                        mAppData.handleRoomIDResponse(response);

                        //Update screen details
                        mControlPoint = (ControlPointTemperatureSetpoint) (mAppData.getCurrentRoomContent()).getControlPointById(mId);
                        // mFromOnResume is set again (onPause may have cleared it), so this
                        // redraw schedules no write; it is cleared right after.
                        mFromOnResume = true;
                        updateScreen();
                        mFromOnResume = false;

                        // Dismiss the loading dialog
                        mInProgressDiag.dismissLoadingDialog();
                    }
                };
                // Set up the error listener
                mErrListener = new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        //handle network response error
                        mAppData.handleResponseError(error);

                        // Clears the flag and starts the one second retry; the loading dialog
                        // stays up until the retry's response, error or failed request dismisses
                        // it.
                        mFromOnResume = false;
                        mRoomRefreshTimer.cancel();
                        mRoomRefreshTimer.start();
                    }
                };
                // Get the updated room contents
                if (!mAppData.handleUpdateRoomContent(mRespListener, mErrListener))
                {
                    // If the request could not even be started, the same delayed retry is used.
                    mRoomRefreshTimer.cancel();
                    mRoomRefreshTimer.start();
                }
            }
        }
        else
        {
            // In demo mode no reload happens and the flag is cleared, so on later resumes the
            // redraw below restarts the debounce timer just as a user change would.
            mFromOnResume = false;
        }

        // Make sure the graphics are upto date
        updateScreen();

        // Cleared only after the redraw above, so that redraw still counts as part of creation and
        // schedules nothing.
        if (mFromOnCreate) {
            mFromOnCreate = false;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Cleared here because a reload response may not arrive while paused; onResume sets it
        // again.
        mFromOnResume = false;
        mAppData.setActivityRunning(false);
        mAppData.getCurrentRoomDataObs().deleteObserver(this);

        // Sends a pending debounced change immediately, because cancelling the timer means
        // onFinish will not run to send it.
        if( mIsCountDownTimerRunning )
        {
            requestSetTemperatureSetpointControl(mControlPoint);
            mCountDownTimer.cancel();
        }

        // Remove proximity snack bar
        mProximitySnackBar.cancelProximityDelayTimer();
        mProximitySnackBar.removeRoomProximityWarning();

        // Dismiss the loading dialog
        mInProgressDiag.dismissLoadingDialog();
        // Stops a pending reload retry so it cannot redraw or finish the activity while paused.
        mRoomRefreshTimer.cancel();
    }

    /**
     * Redraws the value text and card colour for a setpoint and, for changes not driven by code,
     * restarts the debounce timer. Offset and hot/cold values are relative, so the base setpoint
     * is added before the comparison with the room temperature: an offset of -1.5 on a base of 22
     * gives 20.5, which against a room at 21 picks the cooler colour.
     */
    private void updateTemperatureSetpointIconAndText(float setpointValue)
    {
        int temperatureSetpointColor;

        float roomTemperature = mControlPoint.getRoomTemperature();

        int setpointType = mControlPoint.getTemperatureSetpointType();

        // ACTUAL_SETPOINT and any unknown type compare the value as it is.
        switch (setpointType) {
            case ControlPointTemperatureSetpoint.ACTUAL_SETPOINT:
            default:
                break;

            case ControlPointTemperatureSetpoint.OFFSET_SETPOINT:
                setpointValue += mControlPoint.getBaseTempSetpoint();
                break;

            case ControlPointTemperatureSetpoint.HOT_COLD_SETPOINT:
                // Hot/cold mode also refreshes which of its two buttons may be pressed.
                enableHotColdButtons();
                setpointValue += mControlPoint.getBaseTempSetpoint();
                break;
        }

        // Set the temperature setpoint color
        temperatureSetpointColor = R.color.colorTempNeutral;

        // Neutral when the effective setpoint equals the room temperature, cooler when it is
        // below, hotter when it is above.
        if (setpointValue != roomTemperature)
        {
            if (setpointValue < roomTemperature)
            {
                temperatureSetpointColor = R.color.colorTempCooler;
            }
            else if (setpointValue > roomTemperature)
            {
                temperatureSetpointColor = R.color.colorTempHotter;
            }
        }

        mControlImage.setBackground(getResources().getDrawable(R.drawable.temperature_control_popup));
        mControlBackgroundColor.setCardBackgroundColor(getResources().getColor(temperatureSetpointColor));

        // Set the text to display
        mControlValue.setText(mControlPoint.getFormattedDisplayState());

        // Redraws during creation or a resume reload schedule no write; every other call counts as
        // a user change.
        if(( mFromOnResume == false ) && ( mFromOnCreate == false ))
        {
            restartCountDownTimer();
        }
    }

    /**
     * Shows the cooling or heating label followed by the raw setpoint in brackets, such as
     * "(21.5)", on the cooler or hotter colour.
     */
    private void updateTemperatureSetpointHotColdIconAndText(boolean cooling)
    {
        int temperatureSetpointHotColdColor;
        String setpointStr;

        // Set the temperature setpoint color
        if(cooling)
        {
            temperatureSetpointHotColdColor = R.color.colorTempCooler;
            setpointStr = getResources().getString(R.string.cooling) + " (" + Float.toString(mControlPoint.getTemperatureSetpoint()) + ")";
        }
        else
        {
            temperatureSetpointHotColdColor = R.color.colorTempHotter;
            setpointStr = getResources().getString(R.string.heating) + " (" + Float.toString(mControlPoint.getTemperatureSetpoint()) + ")";
        }

        mControlImage.setBackground(getResources().getDrawable(R.drawable.temperature_control_popup));
        mControlBackgroundColor.setCardBackgroundColor(getResources().getColor(temperatureSetpointHotColdColor));

        // Set the text to display
        mControlValue.setText(setpointStr);
    }

    /**
     * Maps a setpoint onto slider steps of 0.5 degrees and clamps values outside the range to the
     * ends. With limits 16 and 28 the span is 12 and the range 24 steps, and a setpoint of 21
     * lands on step round(5 / 0.5) = 10. Max and min are ordered first, so swapped limits still
     * give a positive span.
     */
    public void updateSetpointSlider(float temperature)
    {
        float max = Math.max(mControlPoint.getMaxTempSetpoint(), mControlPoint.getMinTempSetpoint());
        float min = Math.min(mControlPoint.getMaxTempSetpoint(), mControlPoint.getMinTempSetpoint());
        float span = max - min;
        int mode = mControlPoint.getTemperatureSetpointType();

        if(mode == ControlPointTemperatureSetpoint.OFFSET_SETPOINT )
        {
            // For offsets the span is the sum of the absolute limits, so -3 to +3 gives 6 and 12
            // steps, the same as max - min when the limits straddle zero.
            span = Math.abs(max) + Math.abs(min);
        }

        // Number of 0.5 degree steps on the slider
        int range = Math.round(span / 0.5f);

        int value;
        if (temperature > max)
        {
            value = range;
        }
        else if (temperature < min)
        {
            value = 0;
        }
        else
        {
            value = Math.round((temperature - min) / 0.5f);
        }

        // setMax comes before setProgress so the new position is not clamped by an older, smaller
        // maximum.
        mControlSeekBar.setMax(range);
        mControlSeekBar.setProgress(value);
    }

    /**
     * Shows exactly one input: the hot/cold buttons for HOT_COLD_SETPOINT and the slider for every
     * other type. Both are hidden and disabled first, so switching type leaves no stale view
     * visible.
     */
    private void updateControlLayout()
    {
        int mode = mControlPoint.getTemperatureSetpointType();

        // Hide both views initially
        mSeekBarView.setVisibility(View.INVISIBLE);
        mSeekBarView.setEnabled(false);
        mButtonsView.setVisibility(View.INVISIBLE);
        mButtonsView.setEnabled(false);

        switch(mode)
        {
            case ControlPointTemperatureSetpoint.HOT_COLD_SETPOINT:
                // Enable the two buttons
                mButtonsView.setVisibility(View.VISIBLE);
                mButtonsView.setEnabled(true);
                break;

            default:
                // Enable the seek bar
                mSeekBarView.setVisibility(View.VISIBLE);
                mSeekBarView.setEnabled(true);
                break;
        }
    }

    /**
     * Disables the feel-cold button at or above the maximum and the feel-hot button at or below
     * the minimum, greying the disabled one with colorOnClick; between the limits both are
     * enabled. Max is tested first, so when min equals max only feel-hot stays enabled.
     */
    private void enableHotColdButtons()
    {
        float maxValue = mControlPoint.getMaxTempSetpoint();
        float minValue = mControlPoint.getMinTempSetpoint();
        float tempValue = mControlPoint.getTemperatureSetpoint();

        if(tempValue >= maxValue)
        {
            mFeelColdButton.setEnabled(false);
            mFeelColdButton.setBackgroundColor(getResources().getColor(R.color.colorOnClick));
            mFeelHotButton.setEnabled(true);
            mFeelHotButton.setBackgroundColor(getResources().getColor(R.color.colorTempHotter));
        }
        else if(tempValue <= minValue)
        {
            mFeelHotButton.setEnabled(false);
            mFeelHotButton.setBackgroundColor(getResources().getColor(R.color.colorOnClick));
            mFeelColdButton.setEnabled(true);
            mFeelColdButton.setBackgroundColor(getResources().getColor(R.color.colorTempCooler));
        }
        else
        {
            mFeelHotButton.setEnabled(true);
            mFeelHotButton.setBackgroundColor(getResources().getColor(R.color.colorTempHotter));
            mFeelColdButton.setEnabled(true);
            mFeelColdButton.setBackgroundColor(getResources().getColor(R.color.colorTempCooler));
        }
    }

    /**
     * Builds and queues a PUT of the control point's setpoint, returning without sending when the
     * control point is null or the app data cannot build a URI for it. The setpoint is read inside
     * getBody, when the queue builds the body, not when this method runs.
     */
    public void requestSetTemperatureSetpointControl(final ControlPointTemperatureSetpoint controlPoint)
    {
        if (controlPoint == null)
        {
            return;
        }

        Uri.Builder uriBuilder = mAppData.buildSetpointControlReq(controlPoint);

        if (uriBuilder == null)
        {
            return;
        }

        // Set raw text body
        JsonObjectRequest putSetpointReq = new JsonObjectRequest(Request.Method.PUT, uriBuilder.toString(), null,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        // Handle the JSONObject
                        mAppData.handlePutResponse(response);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        //Handle Network Error
                        mAppData.handleResponseError(error);

                        //If it fails to send JSON update, user must know the control didn't change
                        Toast.makeText(mAppData.getApplicationContext(), getResources().getString(R.string.set_control_fail), Toast.LENGTH_LONG).show();
                    }
                })
        {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response)
            {
                // Passes the response headers to the app data before the default JSON parse.
                mAppData.handleNetworkHeaderResponse(response);
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                // Headers for write requests come from the app data.
                return mAppData.buildWriteRequestHeader();
            }

            @Override
            public byte[] getBody()
            {
                // Make Request Body JSON Object

                // Example:  {"$base":"Real","value":"19.0"}


                JSONObject jsonBody = new JSONObject();

                try
                {
                    // The value is sent as a string from Float.toString, so 19.0f becomes "19.0".
                    jsonBody.put("$base", "Real");
                    jsonBody.put("value", Float.toString(controlPoint.getTemperatureSetpoint()));
                } catch (Exception e) {
                    // This will never happen
                }

                byte[] bodyByte = null;

                try
                {
                    // Encodes the body as UTF-8; if encoding fails, the request goes out with a
                    // null body.
                    bodyByte = jsonBody.toString().getBytes("utf-8");
                }
                catch (Exception e)
                {
                    bodyByte = null;
                }

                return bodyByte;
            }

            @Override
            public Request.Priority getPriority() {
                // IMMEDIATE lets this write go ahead of lower-priority requests waiting in the
                // queue.
                return Request.Priority.IMMEDIATE;
            }
        };

        //Send the request
        mAppData.addToNetworkRequestQueue(putSetpointReq);
    }

    /**
     * Cancelling before starting makes each change push the send back a full period; the flag is
     * set here directly rather than left to onTick.
     */
    private void restartCountDownTimer()
    {
        mCountDownTimer.cancel();
        mCountDownTimer.start();
        mIsCountDownTimerRunning = true;
    }

    /**
     * Observer callback for room data messages; in demo mode every message is ignored.
     */
    @Override
    public void update(Observable observable, Object data)
    {
        String message = data.toString();

        if (mAppData.isDemoModeOn() == false)
        {
            if (message.contentEquals(ApplicationData.CURRENT_ROOM_EXPIRED))
            {
                // While the proximity delay counter runs, showing the warning is left to it.
                if (mProximitySnackBar.isProximityCounterRunning() == false)
                {
                    // Only show proximity warning if we have an expired room associated with this screen's controls and
                    // there are no rooms within proximity
                    if ((mAppData.getCurrentRoomContent() != null) && (mAppData.isCurrentRoomWithinProximity() == false))
                    {
                        mProximitySnackBar.showRoomProximityWarning();
                    }
                }
            }
            else if (message.contentEquals(ApplicationData.CURRENT_ROOM_UPDATE))
            {
                // A room update only removes the warning; showing it is left to the expired
                // message and the delay timer.
                if (mAppData.isCurrentRoomWithinProximity())
                {
                    // We have a room within proximity so proximity warning snackbar should not be visible
                    mProximitySnackBar.removeRoomProximityWarning();
                }
            }
        }
    }

    /**
     * Redraws the whole screen from mControlPoint and the current room temperature, and does
     * nothing when no control point is held. The setpoint is read first because setProgress in
     * updateSetpointSlider can fire the slider listener, which rewrites the setpoint from the
     * slider step; the saved value is then used for the icon and text.
     */
    private void updateScreen()
    {
        if (mControlPoint != null)
        {
            float tempValue = mControlPoint.getTemperatureSetpoint();
            mControlPoint.setRoomTemperature(mAppData.getCurrentRoomTemperature());

            mRoomTempControlValue.setText(mControlPoint.getTemperatureFormattedDisplayString());
            updateControlLayout();
            updateSetpointSlider(tempValue);
            updateTemperatureSetpointIconAndText(tempValue);
        }
    }
}
