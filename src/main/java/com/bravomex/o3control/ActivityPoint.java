/*
 * Holds a named activity with a state, a colour, an id and a list of ControlPoint objects.
 * setContext passes an Android Context down to every control point in the list. The constructors
 * fill different fields. The first int parameter, `state`, is never stored. The (state,
 * activState, name) and (id, state, activState, name) constructors leave the control list null.
 */
package com.bravomex.o3control;

import android.content.Context;

import java.util.ArrayList;

public class ActivityPoint
{
 	private String mActivityName;
 	private int mActivityState;
 	private ArrayList<ControlPoint> mControlPointList;

 	private String mId;
 	private Context mCxt;
 	private int mActivityColor;
 	
	public ActivityPoint()
	{
		// Starts enabled, unlike the name/colour constructors, which start disabled.
		mActivityState = ApplicationData.POINT_ENABLED;
		mActivityName = new String();
		mControlPointList = new ArrayList<ControlPoint>();
		mId = new String();
		mActivityColor = 0;
		
	}

	
	/**
	 * The control list is not created here, so getActivityControlList returns null and the colour
	 * stays 0.
	 */
	public ActivityPoint( int state, int activState, String name)
	{
		mActivityState = activState;
		mActivityName = name;
		mId = new String();
	}

	public ActivityPoint( String id, int state,int activState, String name)
	{
		mId = id;
		mActivityState = activState;
		mActivityName = name;
	}
	
	public ActivityPoint( int state, int activState, String name,ControlPoint[] pointList)
	{
		// The pointList array must be non-null here, because its length is read without a check.
		mActivityState = activState;
		mActivityName = name;
		mControlPointList = new ArrayList<ControlPoint>();
		int i =0;
		for (i =0;i< pointList.length;i++)
		{
			mControlPointList.add(pointList[i]);
		}
		mId = new String();

	}

	public ActivityPoint(String name, int color,ControlPoint[] pointList)
	{
		mActivityState =ApplicationData.POINT_DISABLED;
		mActivityName = name;
		
		mControlPointList = new ArrayList<ControlPoint>();
		// A null array gives an empty list, not a null one, so callers can iterate it directly.
		if (pointList != null)
		{
			int i =0;
			for (i =0;i< pointList.length;i++)
			{
				mControlPointList.add(pointList[i]);
			}
		}

		mId = new String();
		mActivityColor = color;
	}
	

	public ActivityPoint(String id,String name, int color,ControlPoint[] pointList)
	{
		mActivityState =ApplicationData.POINT_DISABLED;
		mActivityName = name;
		
		mControlPointList = new ArrayList<ControlPoint>();
		if (pointList != null)
		{
			int i =0;
			for (i =0;i< pointList.length;i++)
			{
				mControlPointList.add(pointList[i]);
			}
		}

		mId = id;
		mActivityColor = color;
	}
	
	public String getActivityName()
	{
		return mActivityName;
	}
	
	/**
	 * Each ControlPoint needs a Context before its locale-based formatting can run, so call this
	 * before displaying states. The null check covers the constructors that never create the list.
	 */
	public void setContext(Context cxt)
	{
		mCxt = cxt;
		if (mControlPointList != null)
			for (ControlPoint controlPoint : mControlPointList)
			{
				controlPoint.setContext(mCxt);
			}
	}
	public int getActivityColor()
	{
		return mActivityColor;
	}
	
	public int getActivityState()
	{
		return mActivityState;
	}
	public void setActivityState(int state)
	{
		mActivityState = state;
	}
	public String getId()
	{
		return mId;
	}
	public void setId(String activityId)
	{
		mId = activityId;
	}
	
	/**
	 * Returns the activity's own list, so changes made by the caller change this activity.
	 */
	public ArrayList<ControlPoint> getActivityControlList()
	{
		return mControlPointList;
	}
	
}
