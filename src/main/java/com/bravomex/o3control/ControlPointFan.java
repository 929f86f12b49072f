/*
 * A fan control whose value is used as an index into a list of state labels. The label at that
 * index becomes both the display state and the raw state.
 */
package com.bravomex.o3control;

import java.util.ArrayList;

public class ControlPointFan extends ControlPoint {
	
	static final int VARIABLE_FAN =1;
	private int mFanType;
	private int mFanValue;
	private ArrayList<String> mStateText;

	public ControlPointFan(String id,int fanType, int speed, String controlName )
	{
		mId = id;
		setControlType(CONTROL_FAN);
		mControlImage = R.drawable.fan0_control_homepage;
		mFanValue = speed;
		mFanType = fanType;
		mControlName = controlName;
		mControlable = true;
		mStateText = new ArrayList<String>();
		// The implicit ControlPoint() call has just set mCxt to null, so construction here takes
		// the literal "Off"/"On" labels.
		if (mCxt != null)
		{
			mStateText.add(mCxt.getResources().getString(R.string.fanOff));
			mStateText.add(mCxt.getResources().getString(R.string.fanOn));
		}
		else
		{
			mStateText.add("Off");
			mStateText.add("On");
		}
	}
	
	public ControlPointFan(String id,int fanType, int speed, String[] stateText, String controlName )
	{
		mId = id;
		setControlType(CONTROL_FAN);
		mControlImage = R.drawable.fan0_control_homepage;
		mFanValue = speed;
		mFanType = fanType;
		mControlName = controlName;
		mControlable = true;
		mStateText = new ArrayList<String>();
		// stateText must be non-null. Its entries are copied into a new list, so later changes to
		// the caller's array do not affect this fan.
		int size = stateText.length;
		for (int i =0;i<size;i++)
		{
			mStateText.add(stateText[i]);
		}
	}
	
	public ControlPointFan(String id,int fanType, int speed, ArrayList<String> stateText, String controlName )
	{
		mId = id;
		setControlType(CONTROL_FAN);
		mControlImage = R.drawable.fan0_control_homepage;
		mFanValue = speed;
		mFanType = fanType;
		mControlName = controlName;
		mControlable = true;
		mStateText = new ArrayList<String>();
		for (String name :stateText)
		{
			mStateText.add(name);
		}
	}
	
	
	public int getFanValue()
	{
		return mFanValue;
	}
	
	public void setFanValue(int value)
	{
		mFanValue = value;
	}
	
	
	public int getStatesSize()
	{
		return mStateText.size();
	}

	/**
	 * An index at or past the list size returns a single space. A negative index reaches
	 * ArrayList.get, which throws.
	 */
	public String getStateText(int index)
	{
		String text = " ";
		if (index < mStateText.size())
		{
			return mStateText.get(index).toString();
		}
		else
			return text;
	}
	
	/**
	 * For example, with the labels ["Off", "On"], value 1 gives "On" and value 3 gives " ".
	 */
	public String getFormattedDisplayState()
	{
		mFormatedDisplayState = new String();
		mFormatedDisplayState = getStateText(mFanValue);
		return mFormatedDisplayState;
	}
	
	/**
	 * The raw state and the display state are the same label.
	 */
	public String getFormattedState ()
	{
		return getFormattedDisplayState();
	}
	
	
	
	
	
}
