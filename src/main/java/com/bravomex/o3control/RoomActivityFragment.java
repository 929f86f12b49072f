/*
 * Shows one room's picture, up to three sensor readings, its current activity and a tappable list
 * of activities, all read from the room content held by the shared ApplicationData. onCreate and
 * onCreateView copy that room's lists and bind the views, then updateRoomStat fills them, and
 * onStart fills them again whenever the screen returns. Tapping an activity applies it locally in
 * demo mode and asks the host to refresh its control screen. Outside demo mode a tap sends a PUT
 * with the activity id and then a GET for the room, both through the application's Volley queue.
 * After a room response, refreshFragment detaches and reattaches the fragment so onCreateView
 * rebuilds the views from the updated room content.
 */
package com.bravomex.o3control;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link RoomActivityFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RoomActivityFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    static final String TAG = "ApplicationData";
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    /**
     * Application object that supplies the current room, the demo-mode flag, the query builders,
     * the request headers and the network queue used below.
     */
    private ApplicationData mAppData;
    /**
     * Room being shown; it is read again from mAppData in onCreate, onCreateView and onStart, and
     * when it is null updateRoomStat and onActionClick return early while requestRoomContent only
     * stops the spinner and the dialog.
     */
    private RoomContent mCurRoomContent;
    private ImageView mRoomImage;
    private TextView mCurActivityNameView;
    private TextView mRoomNameView;
    private TextView mRoomStat1TextView;
    private ImageView mRoomStat1ImageView;
    private TextView mRoomStat2TextView;
    private ImageView mRoomStat2ImageView;
    private TextView mRoomStat3TextView;
    private ImageView mRoomStat3ImageView;
    private LinearLayout mActivityStateView;
    private LinearLayout mCurrentActivityColor;
    private RecyclerView mActivityListView;
    private RoomActivityRecyclerViewAdapter mActivityListAdapter;
    /**
     * Copy of the room's activities given to the adapter, which keeps this same list object and
     * refills it in updateList, so this field and the adapter's list are one list.
     */
    private ArrayList<ActivityPoint> mActivityList;
    /**
     * Copy of the room's display points, cleared and refilled from the room by updateRoomStat
     * before the stat slots are filled.
     */
    private ArrayList<ControlPoint> mSensorPointList;
    private ActivityPoint mCurActivity;
    private SwipeRefreshLayout mRefreshActivityListLayout;
    private LinearLayout mActivityListLayout;

    /**
     * Returns a fragment with no argument bundle set.
     */
    public static RoomActivityFragment newInstance(String param1, String param2) {
        RoomActivityFragment fragment = new RoomActivityFragment();
        return fragment;
    }

    public RoomActivityFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host is cast to MainActivity, so this fragment only works inside that activity; the
        // lists start empty so the adapter built in onCreateView has a list even when no room is
        // selected.
        MainActivity hostActivity = (MainActivity)this.getActivity();
        mAppData = (ApplicationData)hostActivity.getApplication();
        mCurRoomContent = mAppData.getCurrentRoomContent();
        mActivityList = new ArrayList<ActivityPoint>();
        mCurActivity = new ActivityPoint();
        mSensorPointList = new ArrayList<ControlPoint>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_room_activity, container, false);
        // The current room is read again because it may have changed since onCreate, and its lists
        // are copied into new ArrayLists so the adapter never clears the room's own lists.
        mCurRoomContent = mAppData.getCurrentRoomContent();
        if(mCurRoomContent != null){
            mActivityList = new ArrayList<ActivityPoint>(mCurRoomContent.getActivityList());
            mSensorPointList = new ArrayList<ControlPoint>(mCurRoomContent.getDisplayPointList());
        }

        mRoomImage = view.findViewById(R.id.room_image);
        mCurrentActivityColor = view.findViewById(R.id.activity_color);
        mActivityStateView = view.findViewById(R.id.activity_stat_layout);
        mCurActivityNameView = view.findViewById(R.id.current_activity_name);
        mRoomStat1TextView = view.findViewById(R.id.room_stat1_value);
        mRoomStat1ImageView = view.findViewById(R.id.room_stat1_image);
        mRoomStat2TextView = view.findViewById(R.id.room_stat2_value);
        mRoomStat2ImageView = view.findViewById(R.id.room_stat2_image);
        mRoomStat3TextView = view.findViewById(R.id.room_stat3_value);
        mRoomStat3ImageView = view.findViewById(R.id.room_stat3_image);

        mRefreshActivityListLayout = view.findViewById(R.id.activity_list_swipe_refresh_layout);
        mRefreshActivityListLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        // Pull-to-refresh: outside demo mode the room is fetched again and the fetch callbacks
        // stop the spinner; in demo mode there is nothing to fetch, so the spinner is stopped at
        // once.
        mRefreshActivityListLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // this method should start the refresh animation
                if(!mAppData.isDemoModeOn()) {
                    requestRoomContent();
                }
                else{
                    mRefreshActivityListLayout.setRefreshing(false);
                }
            }
        });
        mActivityListLayout = view.findViewById(R.id.room_activity_list_layout);
        mActivityListView = view.findViewById(R.id.activitylist_recyclerView);
        //Set an item animator to enable animations on the view
        mActivityListView.setItemAnimator(new DefaultItemAnimator());
        //Create the RecyclerViewAdapter for the room content
        mActivityListAdapter = new RoomActivityRecyclerViewAdapter(mActivityList, mAppData, getActivity());
        mActivityListView.setAdapter(mActivityListAdapter);
        // A tap passes its row position to onActionClick; that position indexes the adapter's
        // list, which holds the room's activities in the same order after updateList.
        mActivityListView.addOnItemTouchListener(new CustomRecyclerViewTouchListener(getActivity()
                , mActivityListView
                , new CustomRecyclerViewTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                try {
                    onActionClick(view, position);
                } catch (Exception e) {

                }
            }

        }));

        // updateRoomStat touches the views found above and the adapter, so it must run after they
        // exist.
        updateRoomStat();
        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time with a RuntimeException if the host does not implement
        // OnFragmentInteractionListener.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart(){
        super.onStart();
        MainActivity hostActivity= (MainActivity)this.getActivity();
        // getActivity can return null here, so the room and views are refreshed only while a host
        // is present.
        if(hostActivity !=null) {
            mAppData = (ApplicationData) hostActivity.getApplication();
            mCurRoomContent = mAppData.getCurrentRoomContent();
            if(mCurRoomContent != null) {
                updateRoomStat();
                if(mRoomNameView != null) {
                    mRoomNameView.setText(mAppData.getCurrentRoomContent().getRoomName());
                }
            }
        }
    }

    @Override
    public void onStop(){
        ((MainActivity) getActivity()).dismissLoadingDialog();
        super.onStop();
    }

    /**
     * Brings every bound view in line with mCurRoomContent: the adapter list, the room image, the
     * three stat slots, the activity list visibility and the current-activity banner. It must run
     * after onCreateView, since it uses the view fields without null checks.
     */
    public void updateRoomStat(){
        if(mCurRoomContent == null){
            return;
        }

        mSensorPointList.clear();
        mSensorPointList.addAll(mCurRoomContent.getDisplayPointList());
        mActivityListAdapter.updateList(mCurRoomContent.getActivityList());
        // Glide shows colorPreloadImage while loading, when the source is null and when loading
        // fails.
        RequestOptions options = new RequestOptions()
                        .placeholder(R.color.colorPreloadImage) //image to show while the image is loading
                        .fallback(R.color.colorPreloadImage)
                        .error(R.color.colorPreloadImage); //image to load if the URI is null or an error occurred.
        // Demo mode loads the room's bundled display image; otherwise the room image is loaded
        // with a half-size thumbnail shown first.
        if(mAppData.isDemoModeOn()){
            //set resource image
            Glide.with(mAppData)
                    .load(mCurRoomContent.getBackgroundDisplayImage()) //load places a placeholder in the imageview and will be cross faded once it has loaded
                    .apply(options)
                    .into(mRoomImage); //the imageview that the image will be loaded into
        }
        else {
            Glide.with(mAppData)
                    .load(mCurRoomContent.getRoomImage())
                    .thumbnail(0.5f)
                    .apply(options)
                    .into(mRoomImage);
        }
        // fill up to three stat slots with the visible sensor points
        int count = 0;
        // count rises only for visible points, so it ends equal to the number of visible points
        // and the switch ignores any past the third. Example: points [visible, hidden, visible,
        // visible, visible] fill slots 1, 2 and 3 and leave count at 4.
        for(ControlPoint cp : mSensorPointList){
            String statString = cp.getFormattedDisplayState();
            if(cp.isHidden() == true){
                continue;
            }
            // If setting a slot throws, that slot is left as far as it got and count still moves
            // on, so the next visible point takes the next slot.
            try {
                switch (count) {
                    case 0:
                        mRoomStat1TextView.setText(statString);
                        mRoomStat1ImageView.setImageResource(cp.getControlImage());
                        break;
                    case 1:
                        mRoomStat2TextView.setText(statString);
                        mRoomStat2ImageView.setImageResource(cp.getControlImage());
                        break;
                    case 2:
                        mRoomStat3TextView.setText(statString);
                        mRoomStat3ImageView.setImageResource(cp.getControlImage());
                        break;
                    default:
                        break;
                }
            }
            catch (Exception e){

            }
            count++;
        }

        // Slots past the shown points are blanked, and setImageResource(0) clears the icon. Hidden
        // points take no slot.
        if(mSensorPointList != null){
            // Example: with count 1 only slots 2 and 3 are cleared, and with count 3 or more
            // nothing is cleared.
            if(count == 0){
                mRoomStat1TextView.setText("");
                mRoomStat1ImageView.setImageResource(0);
                mRoomStat2TextView.setText("");
                mRoomStat2ImageView.setImageResource(0);
                mRoomStat3TextView.setText("");
                mRoomStat3ImageView.setImageResource(0);
            }
            if(count == 1){
                mRoomStat2TextView.setText("");
                mRoomStat2ImageView.setImageResource(0);
                mRoomStat3TextView.setText("");
                mRoomStat3ImageView.setImageResource(0);
            }
            if(count == 2){
                mRoomStat3TextView.setText("");
                mRoomStat3ImageView.setImageResource(0);
            }
        }
        else{
            mRoomStat1TextView.setText("");
            mRoomStat1ImageView.setImageResource(0);
            mRoomStat2TextView.setText("");
            mRoomStat2ImageView.setImageResource(0);
            mRoomStat3TextView.setText("");
            mRoomStat3ImageView.setImageResource(0);
        }

        // An empty activity list is hidden with INVISIBLE, which keeps its space in the layout.
        int activityCount = mCurRoomContent.getActivityCount();
        if(activityCount == 0){
            mActivityListLayout.setVisibility(View.INVISIBLE);
        }
        else{
            mActivityListLayout.setVisibility(View.VISIBLE);
        }

        ActivityPoint activityPoint = mCurRoomContent.getCurrentActivity();
        if(activityPoint != null){
            mCurActivityNameView.setText(activityPoint.getActivityName());
            // Example: 0.6 gives alpha round(255 × 0.6) = 153 over the activity's own RGB.
            int activityColor = addAlphaToColor(activityPoint.getActivityColor(), 0.6f);
            mCurrentActivityColor.setBackgroundColor(activityColor);
            mActivityStateView.setVisibility(View.VISIBLE);
        }
        else{
            mCurActivityNameView.setText("");
            // Color 0 has zero RGB, so this is black at alpha round(255 × 0.4) = 102 behind the
            // hidden banner.
            int activityColor = addAlphaToColor(0, 0.4f);
            mCurrentActivityColor.setBackgroundColor(activityColor);
            mActivityStateView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Keeps the color's RGB and replaces its alpha with percent of 255: 1 gives 255, 0.5 gives
     * round(127.5) = 128, 0 gives 0. percent should lie in 0 to 1, because Color.argb takes an
     * alpha of 0 to 255.
     */
    public int addAlphaToColor(int color, float percent){
        // extract red, green, blue components from the color
        int redComponent  = Color.red(color);
        int greenComponent  = Color.green(color);
        int blueComponent  = Color.blue(color);
        // alpha is the given fraction of full opacity
        int alpha= Math.round(255.0f*percent);
        return Color.argb(alpha, redComponent , greenComponent, blueComponent);
    }

    /**
     * Marks activity pos as enabled in the room content first, in both modes. In demo mode the
     * banner and list are updated here, the ApplicationData setter matching the activity's name
     * adjusts the room, and the host refreshes its control fragment. Otherwise a loading dialog
     * opens and the server is asked to set the activity.
     */
    public void onActionClick(View v, int pos) {
        if (mCurRoomContent == null){
            return;
        }
        ActivityPoint activityPoint = mCurRoomContent.getActivityPoint(pos);
        if (activityPoint != null) {
            mCurRoomContent.setActivityState(pos, ApplicationData.POINT_ENABLED);
            if(mAppData.isDemoModeOn()){
                int activityColor = addAlphaToColor(activityPoint.getActivityColor(), 0.6f);
                mCurrentActivityColor.setBackgroundColor(activityColor);
                mCurActivityNameView.setText(activityPoint.getActivityName());
                //Update the color image
                mActivityListAdapter.notifyDataSetChanged();
                mActivityStateView.setVisibility(View.VISIBLE);
                // Each check compares the name with a string resource, so a name that matches none
                // of them changes only the banner and the list.
                if(activityPoint.getActivityName().contentEquals(getResources().getString(R.string.activity3Name))){
                    mAppData.setDeskWorkActivity(mCurRoomContent);
                }
                if(activityPoint.getActivityName().contentEquals(getResources().getString(R.string.activity6Name))){
                    mAppData.setDetailedWorkActivity(mCurRoomContent);
                }
                if(activityPoint.getActivityName().contentEquals(getResources().getString(R.string.activity5Name))){
                    mAppData.setBlackoutActivity(mCurRoomContent);
                }
                if(activityPoint.getActivityName().contentEquals(getResources().getString(R.string.activity2Name))){
                    mAppData.setPresentationActivity(mCurRoomContent);
                }
                if(activityPoint.getActivityName().contentEquals(getResources().getString(R.string.activity1Name))){
                    mAppData.setMeetingActivity(mCurRoomContent);
                }
                if(activityPoint.getActivityName().contentEquals(getResources().getString(R.string.activity4Name))){
                    mAppData.setPrivacyActivity(mCurRoomContent);
                }
                if(activityPoint.getActivityName().contentEquals(getResources().getString(R.string.activity7Name))){
                    mAppData.setYogaActivity(mCurRoomContent);
                }
                ((MainActivity) getActivity()).refreshControlFragData();
            }
            else {
                ((MainActivity) getActivity()).showLoadingDialog();
                requestSetActivity(activityPoint.getId());
            }
        }
    }

    /**
     * GETs the current room, lets ApplicationData parse it into the room content, then rebuilds
     * this fragment. Each path (no room, no query, success or error) stops the pull-to-refresh
     * spinner and dismisses the loading dialog; in the callbacks the dialog is dismissed only
     * while a host activity is still present.
     */
    public void requestRoomContent() {
        if(mCurRoomContent == null) {
            mRefreshActivityListLayout.setRefreshing(false);
            ((MainActivity) getActivity()).dismissLoadingDialog();
            return;
        }
        // buildRoomQuery may return null, and then no request is made.
        Uri.Builder builder = mAppData.buildRoomQuery(mCurRoomContent.getId(), null);
        if(builder != null) {
            JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.GET, builder.toString(), null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            //Parse json response
                            mAppData.handleRoomIDResponse(response);
                            // Stop the animation of list layout
                            mRefreshActivityListLayout.setRefreshing(false);
                            // The rebuild runs before the dialog is dismissed; refreshFragment
                            // catches its own failures if the fragment has left the screen.
                            refreshFragment();
                            // Stop the animation of dialog box, unless the screen has been left
                            if(getActivity() != null) {
                                ((MainActivity) getActivity()).dismissLoadingDialog();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mAppData.handleResponseError(error);
                    // Stop the animation of list layout
                    mRefreshActivityListLayout.setRefreshing(false);
                    // Stop the animation of dialog box, unless the screen has been left
                    if(getActivity() != null) {
                        ((MainActivity) getActivity()).dismissLoadingDialog();
                    }
                }
            }) {
                // ApplicationData reads the response headers before Volley parses the body as
                // JSON; Volley calls this on its worker thread, not the main thread.
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    mAppData.handleNetworkHeaderResponse(response);
                    return super.parseNetworkResponse(response);
                }

                // Reads use the read header set; requestSetActivity uses the write set.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return mAppData.buildReadRequestHeader();
                }
            };
            //Set time limit for the request
            objectRequest.setRetryPolicy(new DefaultRetryPolicy(
                    ApplicationData.SOCKET_TIMEOUT,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Each attempt waits ApplicationData.SOCKET_TIMEOUT milliseconds, with Volley's
            // default retry count and backoff set just above.
            mAppData.addToNetworkRequestQueue(objectRequest);
        }
        else{
            mRefreshActivityListLayout.setRefreshing(false);
            ((MainActivity) getActivity()).dismissLoadingDialog();
        }
    }

    /**
     * The detach destroys the fragment's view and the attach runs onCreateView again, which
     * rereads the room content. Nothing happens once the fragment is detached, and errors such as
     * a null fragment manager are caught.
     */
    public void refreshFragment(){
        try {
            if (!isDetached()) {
                // detach and re-attach to rebuild the view
                getFragmentManager().beginTransaction().detach(this).commit();
                getFragmentManager().beginTransaction().attach(this).commit();
            }
        }
        catch(Exception e) {}
    }

    /**
     * PUTs the activity id to the URI from buildActivityReq as an immediate-priority request.
     * Outside demo mode both success and error fetch the room again, and that fetch is what
     * dismisses the loading dialog opened in onActionClick.
     */
    public void requestSetActivity(final String activityId) {
        Uri.Builder builder = mAppData.buildActivityReq();
        if(builder == null){
            ((MainActivity) getActivity()).dismissLoadingDialog();
            return;
        }
        // Request for setting the current activity of the room
        JsonObjectRequest objReq = new JsonObjectRequest( Request.Method.PUT, builder.toString(), null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        //Parse json response
                        int result = mAppData.handlePutResponse(response);
                        //get room detail for new activity
                        if(!mAppData.isDemoModeOn()){
                            requestRoomContent();
                        }
                        //Reset list adapter to synchronize with updated room activity status
                        refreshFragment();
                        //Notice the user if the request is successful
                        if(result == -1) {
                            Toast toast = Toast.makeText(mAppData.getApplicationContext(),
                                    mAppData.getResources().getString(R.string.set_activity_successful), Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mAppData.handleResponseError(error);
                if(!mAppData.isDemoModeOn()){
                    requestRoomContent();
                }
                // A failure toast is shown on every error, after the room fetch has been queued.
                Toast toast = Toast.makeText(mAppData.getApplicationContext(),
                      mAppData.getResources().getString(R.string.set_activity_fail), Toast.LENGTH_LONG);
                toast.show();
            }
        }){
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                mAppData.handleNetworkHeaderResponse(response);
                return super.parseNetworkResponse(response);
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return mAppData.buildWriteRequestHeader();
            }
            @Override
            public byte[] getBody() {
                JSONObject jsonBody = new JSONObject();
                try {
                    jsonBody.put("$base", "String");
                    jsonBody.put("value", activityId);
                }
                catch(Exception e){

                }
                String requestBody = jsonBody.toString();
                try {
                    return requestBody.getBytes("utf-8");
                } catch (Exception e) {
                    return null;
                }
            }
            @Override
            public Priority getPriority() {
                // IMMEDIATE lets Volley dispatch this request ahead of lower-priority requests
                // still in the queue.
                return Priority.IMMEDIATE;
            }
        };
        // Adding request to request queue
        mAppData.addToNetworkRequestQueue(objReq);
    }

    /**
     * Callback that the host must implement; onAttach enforces it and onButtonPressed forwards to
     * it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
