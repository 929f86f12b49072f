/*
 * Base class for one controllable device or sensor in an activity. It holds a type code, a name,
 * an id, units, an image, a colour and cached formatted-state strings. Subclasses in this package
 * set the package-private fields directly and override the formatted-state getters. The base
 * getters simply return the stored strings. Locale-based formatting reads the Context that
 * setContext stores.
 */
package com.bravomex.o3control;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

public class ControlPoint {

	/**
	 * Type codes 0 to 9, stored in mControlType. Each subclass sets its own code in its
	 * constructor.
	 */
	static final int CONTROL_ACCESS = 0;
	static final int CONTROL_TEMP_SETPOINT = 1;
	static final int CONTROL_LIGHT = 2; 
	static final int CONTROL_PROJECTOR = 3; 
	static final int CONTROL_FAN = 4; 
	static final int CONTROL_BLIND = 5; 
	static final int CONTROL_BLUETOOTH = 6; 
	static final int THERMOMETER_SENSOR = 7; 
	static final int HUMIDITY_SENSOR = 8;
	static final int CO2_SENSOR = 9;
	private int mControlType;
	String mControlName;
	String mFormatedState;
	String mFormatedDisplayState;
	int mControlImage;
	String mUnits;
	Context mCxt;
	String mId;
	String mControlId;
	boolean mControlable;
	int mControlColor;
	boolean mHide;
	
	
	/**
	 * Every subclass constructor runs this first, so a point starts as a light with a null Context
	 * and no units.
	 */
	public ControlPoint()
	{
		mCxt = null;
		mControlType = CONTROL_LIGHT;
		mControlName = new String();
		mFormatedState = new String(); 
		mFormatedDisplayState = new String();
		mControlImage = R.drawable.light_control_grid;
		mId = new String();
		mControlable = true;
		mControlColor = 0;
		mHide = false;
		
	}
	
	public void setContext(Context cxt)
	{
		mCxt = cxt;
	}
	public int getControlImage()
	{
		return mControlImage ;
	}
	
	public void setControlImage(int controlImage)
	{
		mControlImage = controlImage;
	}
	
	public int getControlColor()
	{
		return mControlColor ;
	}
	
	public void setControlColor(int controlColor)
	{
		mControlColor = controlColor;
	}
	
	public int getControlType()
	{
		return mControlType;
				
	}
	
	public void setControlType(int control)
	{
		mControlType = control;
				
	}
	
	
	public String getControlName ()
	{
		return mControlName;
	}
	
	public String getFormattedState ()
	{
		return mFormatedState;

	}
	
	public String getFormattedDisplayState ()
	{
		return mFormatedDisplayState;
	}
	
	public String getId ()
	{
		return mId;
	}
	public void setId(String id)
	{
		mId = id;
	}
	public boolean isControlable()
	{
		return mControlable;
	}
	
	public boolean isHidden()
	{
		return mHide;
	}
	
	
	/**
	 * Doubles, rounds to an integer, then halves. For example, 2.3 becomes round(4.6) = 5, giving
	 * 2.5; 2.2 becomes round(4.4) = 4, giving 2.0.
	 */
	public float roundByZeroPointFive(float number) {
	    return Math.round(number * 2) / (float) 2;
	}
	
	/**
	 * This reads mCxt, so setContext must have been called first. On Android N and later it takes
	 * the first locale in the configuration's list.
	 */
	public Locale getCurrentAndroidLocale() {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
	        return mCxt.getResources().getConfiguration().getLocales().get(0);
	    } else{
	        //noinspection deprecation
	        return mCxt.getResources().getConfiguration().locale;
	    }
	}

	public String getUnit()
	{
		return mUnits;
	}
	public void setUnit(String units)
	{
		mUnits = units;
	}
}
