/*
 * Holds one room's data: its id and name, a room image given either as a string or as an int
 * background resource, and separate lists of activity, control, display and beacon points. The
 * list constructors copy each element of the given list or array into new lists and treat null
 * input as an empty list. The Context-only constructor leaves every list null, which is why the
 * count and lookup methods check for null. Activity selection works through point states:
 * setActivityState disables every activity and then sets one, and getCurrentActivity returns the
 * first point found enabled.
 */
package com.bravomex.o3control;

import android.content.Context;

import java.util.ArrayList;

public class RoomContent {
    String mId;
    String mRoomName;
    String mRoomImage;
    /**
     * Int image resource, set only by the int-image constructor or setBackgroundDisplayImage and
     * otherwise 0.
     */
    int mBackgroundImage;
        ArrayList<ControlPoint> mControlPointList;
    ArrayList<ControlPoint> mDisplayPointList;
    ArrayList<ActivityPoint> mActivityPointList;
    ArrayList<BeaconData> mBeaconPointList;
    /**
     * Indexes read by getCurrentActivityPoint and getCurrentControlPoint; they start at 0 and no
     * method of this class assigns them.
     */
    int mCurrentActivityIndex;
    int mCurrentControlIndex;
    Context mContext;
    /**
     * Set true by invalidateRoomImage; no method resets it, so isRoomImageValid stays false from
     * then on.
     */
    boolean mInvalidRoomImage;

    /**
     * Leaves every list null, so the count methods return 0 and setContext only stores the
     * context.
     */
    public RoomContent( Context context ) {
        mContext = context;
    }

    /**
     * Elements are copied into fresh lists, so adding to or removing from the caller's lists later
     * does not change this room, though the point objects themselves are shared. A null argument
     * gives an empty list, and the int background stays 0.
     */
    public RoomContent(String id,
            String roomName,
            ArrayList<ActivityPoint> activityPoints,
            ArrayList<ControlPoint> controlPoints,
            ArrayList<ControlPoint> displayPoints,
            ArrayList<BeaconData> beaconDataPointList,
            String roomImage
    )
    {
        mRoomImage = roomImage;
        mInvalidRoomImage = false;

        mRoomName = roomName;
        mId = id;
        mActivityPointList = new ArrayList<ActivityPoint>();
        mControlPointList = new ArrayList<ControlPoint>();
        mDisplayPointList = new ArrayList<ControlPoint>();
        mBeaconPointList = new ArrayList<BeaconData>();

        if( displayPoints!= null){
            for( ControlPoint controlPoint : displayPoints ) {
                mDisplayPointList.add( controlPoint );
            }
        }
        if( activityPoints!=null) {
            for (ActivityPoint activityPoint : activityPoints) {
                mActivityPointList.add(activityPoint);
            }
        }

        if( controlPoints!=null ){
            for( ControlPoint controlPoint : controlPoints ) {
                mControlPointList.add( controlPoint );
            }
        }

        if( beaconDataPointList!=null ){
            for( BeaconData beaconDataPoint : beaconDataPointList ) {
                mBeaconPointList.add( beaconDataPoint );
            }
        }
    }

    /**
     * Array form with an int background resource; mRoomImage is null, so getRoomImage returns null
     * for rooms built this way.
     */
    public RoomContent(String id, String roomName,
                       ActivityPoint[] activityPoints,
                       ControlPoint[] controlPoints,
                       ControlPoint[] displayPoints,
                       BeaconData[] beaconDataPoints,
                       int backgroundImage
    )
    {
        mRoomImage = null;
        mBackgroundImage = backgroundImage;
        mInvalidRoomImage = false;

        mId = id;
        mRoomName = roomName;
        mActivityPointList = new ArrayList<ActivityPoint>();
        mControlPointList = new ArrayList<ControlPoint>();
        mDisplayPointList = new ArrayList<ControlPoint>();
        mBeaconPointList = new ArrayList<BeaconData>();
        if( displayPoints!= null){
            for( ControlPoint controlPoint : displayPoints ) {
                mDisplayPointList.add( controlPoint );
            }
        }

        if( activityPoints!=null) {
            for (ActivityPoint activityPoint : activityPoints) {
                mActivityPointList.add(activityPoint);
            }
        }

        if( controlPoints!=null ){
            for( ControlPoint controlPoint : controlPoints ) {
                mControlPointList.add( controlPoint );
            }
        }

        if( beaconDataPoints!=null ){
            for( BeaconData beaconDataPoint : beaconDataPoints ) {
                mBeaconPointList.add( beaconDataPoint );
            }
        }

    }

    /**
     * Array form with a string image; mBackgroundImage stays 0.
     */
    public RoomContent(
            String id,
            String roomName,
            ActivityPoint[] activityPoints,
            ControlPoint[] controlPoints,
            ControlPoint[] displayPoints,
            BeaconData[] beaconDataPoints,
            String roomImage
    )
    {
        mRoomImage = roomImage;
        mInvalidRoomImage = false;

        mId = id;
        mRoomName = roomName;
        mActivityPointList = new ArrayList<ActivityPoint>();
        mControlPointList = new ArrayList<ControlPoint>();
        mDisplayPointList = new ArrayList<ControlPoint>();
        mBeaconPointList = new ArrayList<BeaconData>();
        if( displayPoints!= null){
            for( ControlPoint controlPoint : displayPoints ) {
                mDisplayPointList.add( controlPoint );
            }
        }

        if( activityPoints!=null) {
            for (ActivityPoint activityPoint : activityPoints) {
                mActivityPointList.add(activityPoint);
            }
        }

        if( controlPoints!=null ){
            for( ControlPoint controlPoint : controlPoints ) {
                mControlPointList.add( controlPoint );
            }
        }

        if( beaconDataPoints!=null ){
            for( BeaconData beaconDataPoint : beaconDataPoints ) {
                mBeaconPointList.add( beaconDataPoint );
            }
        }
    }


    public int getActivityCount()
    {
        if( mActivityPointList != null ){
            return mActivityPointList.size();
        }

        return 0;
    }

    /**
     * An index out of range throws from ArrayList.get; null is returned only when the lists were
     * never created.
     */
    public ActivityPoint getActivityPoint(int index){
        if( mActivityPointList != null ){
            return mActivityPointList.get(index);
        }
        return null;
    }

    public int getControlCount()
    {
        if( mControlPointList != null ){
            return mControlPointList.size();
        }
        return 0;
    }

    public ControlPoint getControlPoint(int index){
        if( mControlPointList != null ){
            return mControlPointList.get(index);
        }
        return null;
    }

    /**
     * Linear scan that returns the first control whose id has the same characters as pointId, or
     * null if none match or the lists were never created.
     */
    public ControlPoint getControlPointById( String pointId ){
        if( mControlPointList != null ){

            for( ControlPoint controlPoint : mControlPointList ){
                if( controlPoint.getId().contentEquals( pointId )){
                    return controlPoint;
                }
            }
        }
        return null;
    }

    public ArrayList<ActivityPoint> getActivityList(){
        return mActivityPointList;
    }

    public ArrayList<ControlPoint> getControlList(){
        return mControlPointList;
    }

    public ArrayList<BeaconData> getBeaconList() {return mBeaconPointList;}

    public int getBeaconCount() {
        if( mBeaconPointList != null ){
            return mBeaconPointList.size();
        }

        return 0;
    }

    /**
     * Matches by MAC text and returns the stored instance, not the argument. An exception thrown
     * during a comparison is swallowed and the scan moves on to the next beacon. For example, a
     * null argument makes every comparison throw, so the result is null rather than an error.
     */
    public BeaconData searchBeaconList( BeaconData beacon ){
        if( mBeaconPointList != null ){
            for(BeaconData beaconInstance : mBeaconPointList){
                try {
                    if( beaconInstance.getMAC().contentEquals( beacon.getMAC() )){
                        return beaconInstance;
                    }
                }catch(Exception e){

                }
            }
        }
        return null;
    }

    /**
     * The new context is passed to activity, control and display points only. Beacons do not take
     * a context. A room made from a context alone has no lists, so only the context is kept.
     */
    public void setContext( Context context ){
        mContext = context;
        if( mActivityPointList == null ){
            return;
        }

        // The control and display lists are taken to exist whenever the activity list does, which
        // holds for each list constructor because each one creates all four lists.
        for( ActivityPoint activityPoint : mActivityPointList ){
            activityPoint.setContext(mContext);
        }
        for( ControlPoint controlPoint : mControlPointList ){
            controlPoint.setContext(mContext);
        }
        for( ControlPoint displayPoint : mDisplayPointList ){
            displayPoint.setContext(mContext);
        }
    }

    /**
     * Every activity is disabled first, so after setActivityState(2, POINT_ENABLED) only point 2
     * is enabled and getCurrentActivity returns it. An index out of range throws only after all
     * points have already been disabled, and the lists must exist.
     */
    public void setActivityState( int index, int state ) {
        for( ActivityPoint activityPoint : mActivityPointList ){
            activityPoint.setActivityState(ApplicationData.POINT_DISABLED);
        }
        mActivityPointList.get(index).setActivityState(state);
    }

    /**
     * Any failure returns null instead of throwing, for example an empty list where index 0 is out
     * of range, or null lists.
     */
    public ControlPoint getCurrentControlPoint()
    {
        try {
            return mControlPointList.get(mCurrentControlIndex);
        }catch (Exception e){
            return null;
        }
    }

    public ActivityPoint getCurrentActivityPoint() {
        try{
            return mActivityPointList.get(mCurrentActivityIndex);
        }catch( Exception e){
            return null;
        }
    }

    public String getRoomName()
    {
        return mRoomName;
    }

    public ArrayList<ControlPoint> getDisplayPointList() {
        return mDisplayPointList;
    }

    public int getBackgroundDisplayImage() {return (mBackgroundImage);}

    public String getRoomImage(){
        return (mRoomImage);
    }

    public void setBackgroundDisplayImage( int resource){
        mBackgroundImage = resource;
    }

    /**
     * Scans by state rather than by mCurrentActivityIndex and returns the first enabled point, or
     * null.
     */
    public ActivityPoint getCurrentActivity() {
        if( mActivityPointList!=null ) {
            for( ActivityPoint activityPoint : mActivityPointList ){
                if( activityPoint.getActivityState() == ApplicationData.POINT_ENABLED ){
                    return activityPoint;
                }
            }
        }
        return null;
    }

    public boolean isRoomImageValid() {
        return (!mInvalidRoomImage);
    }

    public void invalidateRoomImage() {
        mInvalidRoomImage = true;
    }

    public String getId() { return mId;
    }
}
