/*
 * Shows the current room's control points in a grid and lets the user open a control screen or
 * refresh the room. Shared state lives in the ApplicationData application object, which supplies
 * the current room, the request queue and the request helpers. The grid adapter is handed that
 * object, so after new data arrives the fragment only notifies the adapter. A tap plays a zoom
 * animation, and when it ends the activity for the control's type starts with the grid position as
 * an extra. Pulling to refresh either fetches the room over the network or, in demo mode, only
 * redraws.
 */
package com.bravomex.o3control;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link RoomControlFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link RoomControlFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RoomControlFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach and cleared in onDetach; onButtonPressed skips the call while it is null.
     */
    private OnFragmentInteractionListener mListener;
    private RoomControlGridAdapter mControlGridAdapter;
    private SwipeRefreshLayout mRefreshCurrentRoomDataLayout;

    private ApplicationData mAppData;
    private GridView mControlGridView;
    private TextView mRoomNameView;

    public RoomControlFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment. The parameters are not used.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment RoomControlFragment.
     */
    public static RoomControlFragment newInstance(String param1, String param2) {
        RoomControlFragment fragment = new RoomControlFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be MainActivity and its application must be ApplicationData, otherwise
        // these casts throw ClassCastException.
        mAppData = (ApplicationData)((MainActivity)getActivity()).getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_room_control, container, false);
        mControlGridView = v.findViewById(R.id.control_grid_view);

        // The adapter is given the app data so it can draw the current room's controls from it.
        mControlGridAdapter = new RoomControlGridAdapter( mAppData.getBaseContext(), inflater, mAppData );
        mControlGridView.setAdapter(mControlGridAdapter);
        mControlGridView.setOnItemClickListener( new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onActionClick( v, position );
            }
        });

        // Returning true consumes a long press, so it does nothing and is not also handled as a
        // tap.
        mControlGridView.setOnItemLongClickListener( new GridView.OnItemLongClickListener(){

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                return(true);
            }
        });

        mRefreshCurrentRoomDataLayout = v.findViewById(R.id.room_data_swipe_refresh_layout);
        mRefreshCurrentRoomDataLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        mRefreshCurrentRoomDataLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // In demo mode no request is made: the spinner is stopped at once and the grid is
                // redrawn from the data already held. The network path stops the spinner in its
                // callbacks instead.
                if( !mAppData.isDemoModeOn()) {
                    requestRoomContent();
                }else{
                    mRefreshCurrentRoomDataLayout.setRefreshing(false);
                    refreshData();
                }

            }
        });

        return v;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach( Context context ) {
        super.onAttach(context);
        // A host that does not implement the listener fails at attach time rather than later, when
        // onButtonPressed runs.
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
        // Reads the app data again on each start; the grid is notified only when a current room
        // exists.
        MainActivity mainActivityInstance = (MainActivity) getActivity();

        if( mainActivityInstance != null ){
            mAppData = (ApplicationData) mainActivityInstance.getApplication();
            if(mAppData.getCurrentRoomContent()!= null ) {
                if (mControlGridAdapter != null) {
                    mControlGridAdapter.notifyDataSetChanged();
                }
                if( mRoomNameView != null) {
                    mRoomNameView.setText(mAppData.getCurrentRoomContent().getRoomName());
                }
            }
        }

    }

    public void onActionClick( View v, int position ) {
        // The grid position is used directly as the index into the current room's control list, at
        // tap time.
        final ControlPoint control = mAppData.getCurrentRoomContent().getControlPoint( position );
        Animation anim = AnimationUtils.loadAnimation(mAppData.getApplicationContext(), R.anim.zooming);
        final int positionfinal = position;

        anim.setAnimationListener( new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            // Navigation happens only after the zoom ends; a control type that matches none of the
            // cases plays the animation and does nothing else.
            @Override
            public void onAnimationEnd(Animation animation) {
                // control types: 1 temperature setpoint, 2 light, 4 fan, 5 blind
                switch( control.getControlType() ) {
                    case( ControlPoint.CONTROL_TEMP_SETPOINT ):
                        Intent tempControlIntent = new Intent(getActivity(), TempSetpointControlActivity.class);
                        tempControlIntent.putExtra( "POSITION", positionfinal );
                        startActivity( tempControlIntent );
                        mControlGridAdapter.notifyDataSetChanged();
                        break;

                    case (ControlPoint.CONTROL_LIGHT):
                        Intent lightControlIntent = new Intent(getActivity(), LightControlActivity.class);
                        lightControlIntent.putExtra("POSITION", positionfinal);
                        startActivity(lightControlIntent);
                        mControlGridAdapter.notifyDataSetChanged();
                        break;

                    case (ControlPoint.CONTROL_FAN):
                        Intent fanControlIntent = new Intent(getActivity(), FanControlActivity.class);
                        fanControlIntent.putExtra("POSITION", positionfinal);
                        startActivity(fanControlIntent);
                        mControlGridAdapter.notifyDataSetChanged();
                        break;

                    case (ControlPoint.CONTROL_BLIND):
                        Intent blindControlIntent = new Intent(getActivity(), BlindControlActivity.class);
                        blindControlIntent.putExtra("POSITION", positionfinal);
                        startActivity(blindControlIntent);
                        mControlGridAdapter.notifyDataSetChanged();
                        break;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        } );
        v.startAnimation( anim );
    }

    /**
     * Exceptions are swallowed, so a call made before onCreateView has created the adapter does
     * nothing.
     */
    public void refreshData() {
        try {
            mControlGridAdapter.notifyDataSetChanged();
        }catch(Exception e){

        }
    }

    public void requestRoomContent() {
        String currentRoomId = mAppData.getCurrentRoomId();
        // An empty room id sends no request, so the spinner is stopped here.
        if (currentRoomId.isEmpty()) {
            mRefreshCurrentRoomDataLayout.setRefreshing(false);
            return;
        }

        // A null builder stops the spinner and sends nothing, the same as the empty-id case.
        Uri.Builder builtUri = mAppData.buildRoomQuery( currentRoomId, null );
        if( builtUri == null ) {
            mRefreshCurrentRoomDataLayout.setRefreshing(false);
            return;
        }
        // A GET with no body. On success ApplicationData stores the room and only then is the grid
        // notified, because the adapter reads from that object.
        JsonObjectRequest newRoomRequest = new JsonObjectRequest(Request.Method.GET, builtUri.toString(), null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        mAppData.handleRoomIDResponse(response);
                        mRefreshCurrentRoomDataLayout.setRefreshing(false);
                        refreshData();
                    }
                }, new Response.ErrorListener() {
            // On failure the spinner stops but the grid is not redrawn, so the last loaded data
            // stays on screen.
            @Override
            public void onErrorResponse(VolleyError error) {
                mAppData.handleResponseError(error);
                mRefreshCurrentRoomDataLayout.setRefreshing(false);
            }
        }) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Runs on Volley's worker thread before the JSON is parsed and delivered, so
                // ApplicationData sees each parsed response's headers.
                mAppData.handleNetworkHeaderResponse(response);
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The headers are rebuilt from ApplicationData on every attempt, including the
                // retry.
                return mAppData.buildReadRequestHeader();
            }
        };

        // A 10 s timeout, one retry and a multiplier of 1. On retry Volley adds timeout ×
        // multiplier, so the retry waits up to 20 s and an unreachable server reaches the error
        // listener after about 30 s.
        newRoomRequest.setRetryPolicy(new DefaultRetryPolicy(
                (int) TimeUnit.SECONDS.toMillis(10),
                1,
                1F
        ));

        // Volley delivers the listeners on the main thread, so they can update the refresh layout
        // and the grid directly.
        mAppData.addToNetworkRequestQueue(newRoomRequest);
    }




    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called by onButtonPressed with the uri it was given.
         */
        void onFragmentInteraction(Uri uri);
    }

}
