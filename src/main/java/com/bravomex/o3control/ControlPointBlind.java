/*
 * A window blind control that stores a position and a slat angle. The blind type decides which of
 * the two the formatted state shows: slat blinds show the angle, and the other types show the
 * position.
 */
package com.bravomex.o3control;

import java.util.Locale;

public class ControlPointBlind extends ControlPoint {
	
	static final int ROLLER_BLIND =1;
	static final int SLAT_BLIND =2;
	static final int POSITION_WITH_ANGLE_BLIND =3;
	
	int mBlindType;
	int mBlindPosition;
	int mBlindAngle;
	/**
	 * A single-value constructor. The stored field depends on the blind type, and the other field
	 * is set to 0.
	 */
	public ControlPointBlind(String id,int blindType, int position, String units, String controlName )
	{
		mId = id;
		setControlType(CONTROL_BLIND);
		
		mBlindType = blindType;
		// a single value is an angle for slat blinds and a position otherwise
		if (blindType != SLAT_BLIND)
		{
			mBlindPosition = position;
			mBlindAngle = 0;
		}
		else
		{
			mBlindAngle = position;
			mBlindPosition = 0;
		}
		
		mUnits = units;
		mControlName = controlName;
		mControlImage = R.drawable.blindclose_control_homepage;
		mControlable = true;
		
	}
	
	
	/**
	 * Position and angle are both stored as given, whatever the blind type.
	 */
	public ControlPointBlind(String id,int blindType, int position,int angle, String units, String controlName )
	{
		mId = id;
		setControlType(CONTROL_BLIND);
		
		mBlindType = blindType;
		mBlindPosition = position;
		mBlindAngle = angle;
		mUnits = units;
		mControlName = controlName;
		mControlImage = R.drawable.blindclose_control_homepage;
		mControlable = true;
		
	}
	
	
	public int getBlindType()
	{
		return mBlindType;
	}
	
	/**
	 * Clamps the position to 0..100 without changing the stored value. For example, a stored 130
	 * reads as 100 and -5 reads as 0. The angle is not clamped.
	 */
	public int getBlindPosition()
	{
		if (mBlindPosition < 0)
			return 0;
		else if (mBlindPosition > 100)
			return 100;
		else
			return mBlindPosition;
	}
	
	public void setBlindPosition(int blindPosition)
	{
		 mBlindPosition = blindPosition;
	}
	
	public int getBlindAnglePosition()
	{
		return mBlindAngle;
	}
	public void setBlindAnglePosition(int angle)
	{
		 mBlindAngle= angle;
	}
	
	
	/**
	 * Refreshes the cached mFormatedState on each call. The number is followed by a trailing space
	 * and has no units.
	 */
	public String getFormattedState ()
	{ 
		Locale currentLocale = getCurrentAndroidLocale();
		if (mBlindType != SLAT_BLIND)
			mFormatedState = String.format(currentLocale, "%d ", getBlindPosition()); 
		else
			mFormatedState = String.format(currentLocale, "%d ", mBlindAngle); 
		return mFormatedState;
	}
	
	/**
	 * Uses the same value choice as getFormattedState, with units added. For example, position 40
	 * with units "%" gives "40 %".
	 */
	public String getFormattedDisplayState ()
	{
		Locale currentLocale = getCurrentAndroidLocale();
		if (mBlindType != SLAT_BLIND)
			mFormatedDisplayState = String.format(currentLocale,"%d %s",getBlindPosition(), mUnits);
		else
			mFormatedDisplayState = String.format(currentLocale,"%d %s",mBlindAngle, mUnits);
		return mFormatedDisplayState;
	}
	
	/**
	 * Always formats the angle, whatever the blind type, and overwrites the cached display string.
	 */
	public String getFormattedBlindAngleDisplayState()
	{
		mFormatedDisplayState = String.format(getCurrentAndroidLocale(),"%d %s",mBlindAngle, mUnits);
		return mFormatedDisplayState;
	}
	
	
	
}
