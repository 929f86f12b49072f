/*
 * A light control whose switch type decides which stored fields matter: the on/off flags, the
 * toggle flag or the dimmer value. getLightSwitchState turns those switch fields into a number.
 * getFormattedDisplayState instead reads mLightState and shows either localized on/off text or the
 * value with its units. Each constructor first resets every switch field through
 * initializePointToDefault, then fills only the fields that suit the given type.
 */
package com.bravomex.o3control;

import java.util.Locale;

public class ControlPointLight extends ControlPoint {

	
	static final int ON_OFF_SWITCH =1;
	static final int TOGGLE_SWITCH = 2;
	static final int DIMMER_SWITCH =3;
	static final int ON_ONLY_SWITCH = 4;
	static final int OFF_ONLY_SWITCH = 5;
	static final int BOOLEAN_SWITCH = 6;
	static final int ON_OFF_DIMMER_SWITCH = 7;
	
	/**
	 * Named values for the toggle flag.
	 */
	static final boolean TOGGLE_OFF = false;
	static final boolean TOGGLE_ON = true;
	
	int mSwitchType;
	boolean mOnSwitchControl;
	boolean mOffSwitchControl;
	boolean mToggleSwitchControl;
	boolean mLastToggleState;
	int mDimmerSwitchLightControl;
	int mLightState;
	
	public ControlPointLight(String id,int switchType, boolean on, boolean off, int lightState, String controlName )
	{
		mId = id;
		setControlType(CONTROL_LIGHT);
		// Reset first, so flags that this switch type does not use are false and 0, not left over.
		initializePointToDefault();
		mControlImage = R.drawable.light_control_grid;
		mSwitchType = switchType;
		// Other switch types ignore the on and off arguments, so both flags stay false.
		if ( (switchType == ON_OFF_SWITCH) || (switchType == BOOLEAN_SWITCH) )
		{
			mOnSwitchControl = on;
			mOffSwitchControl = off;
		}
		mLightState = lightState;
		mControlName = controlName;
		mControlable = true;
		mUnits = "";
	}
	
	//for variants that has only one on/off switch
	public ControlPointLight(String id,int switchType, boolean on, int lightState, String controlName )
	{
		mId = id;
		setControlType(CONTROL_LIGHT);
		initializePointToDefault();
		mControlImage = R.drawable.light_control_grid;
		mSwitchType = switchType;
		if (switchType == TOGGLE_SWITCH)
		{
			mToggleSwitchControl = on;
			// mLastToggleState starts as the opposite of the initial toggle flag.
			mLastToggleState = !mToggleSwitchControl;
		}
		else if (switchType == ON_ONLY_SWITCH)
		{
			mOnSwitchControl = on;
			
		}
		else if (switchType == OFF_ONLY_SWITCH)
		{
			// The flag is stored in mOnSwitchControl for both the on-only and the off-only types.
			mOnSwitchControl = on;

		}
		mLightState = lightState;
		mControlName = controlName;
		mControlable = true;		
	}
	
	
	
	public ControlPointLight(String id,int switchType, int dimmerValue, int lightState,String units, String controlName )
	{
		mId = id;
		setControlType(CONTROL_LIGHT);
		initializePointToDefault();
		mControlImage = R.drawable.light_control_grid;
		mSwitchType = switchType;
		if (switchType == DIMMER_SWITCH)
		{
			mDimmerSwitchLightControl = dimmerValue;
		}
		mLightState = lightState;
		mControlName = controlName;
		mControlable = true;	
		mUnits = units;
	}
	
	public ControlPointLight(String id,int switchType, boolean on, boolean off,int dimmerValue, int lightState, String units,String controlName )
	{
		mId = id;
		setControlType(CONTROL_LIGHT);
		initializePointToDefault();
		mControlImage = R.drawable.light_control_grid;
		mSwitchType = switchType;
		// All arguments are stored, whatever the switch type.
		mOnSwitchControl = on;
		mOffSwitchControl = off;
		mDimmerSwitchLightControl = dimmerValue;
		mUnits = units;
		mLightState = lightState;
		mControlName = controlName;
		mControlable = true;

	}
	


	
	
	public void setToggleSwitch(boolean ToggleSwitch )
	{
		mToggleSwitchControl = ToggleSwitch;
	}
	public void setDimmerSwitch ( int dimmerValue)
	{
		mDimmerSwitchLightControl = dimmerValue;
	}
	public int getDimmerSwitch( )
	{
		return mDimmerSwitchLightControl;
	}
	
	/**
	 * Keeps the two flags opposite to each other, so exactly one is true after this call.
	 */
	public void triggerOnOffSwitch(boolean on)
	{
		if (on)
		{
			mOnSwitchControl = true;
			mOffSwitchControl = false;
		
		}
		else
		{
			mOffSwitchControl = true;
			mOnSwitchControl = false;
		
		}
	}

	
	public void setLightState(int lightState)
	{
		mLightState = lightState;
	}
	
	public int getSwitchType()
	{
		return mSwitchType;
	}
	
	public int getLightState()
	{
		return mLightState;
	}
	
	


	//returns the switch setting as a value; dimmer types return the dimmer value
	public int getLightSwitchState()
	{
		// Stays 0 for switch types that no branch handles. For example, ON_ONLY_SWITCH always
		// gives 0 here.
		int value =0;
		if (mSwitchType == ON_OFF_SWITCH || mSwitchType == BOOLEAN_SWITCH)
		{
			boolean on,off;
			on = mOnSwitchControl;
			off = mOffSwitchControl;
			// When both on and off are true, none of the three cases matches and the result stays
			// 0. Only on-and-not-off gives 100.
			if (on & (!off))
			{
				value = 100;
			}else if ((!on) & (off))
			{
				value = 0;
			}else if ((!on) & (!off))
			{
				value = 0;
			}
		}
		else if (mSwitchType == TOGGLE_SWITCH)
		{
			// Toggle types report 1 or 0, not 100 or 0 like the on/off types.
			if (mToggleSwitchControl)
				value = 1;
			else
				value =0;
		}
		else if (mSwitchType == DIMMER_SWITCH)
		{
			// The dimmer value is returned unchanged, with no range check.
			value = mDimmerSwitchLightControl;
		}
		else if (mSwitchType == ON_OFF_DIMMER_SWITCH)
		{
			//only the off switch alone turns the dimmer value off
			if (mOnSwitchControl | (!mOffSwitchControl))
				value = mDimmerSwitchLightControl;
			else
				value = 0;
		}
	
		
		return value;
		
	}

	
	/**
	 * mCxt must be set, because the on/off types read string resources. Those types show "on" text
	 * for any non-zero mLightState. Dimmer types show the number and units, for example 60 with
	 * "%" gives "60 %". Any other switch type gives an empty string.
	 */
	public String getFormattedDisplayState()
	{
		String temp = new String();
		Locale currentLocale = getCurrentAndroidLocale();
		switch (mSwitchType)
		{
			case ON_OFF_SWITCH:
			case TOGGLE_SWITCH:
			case ON_ONLY_SWITCH:	
			case OFF_ONLY_SWITCH:
			case BOOLEAN_SWITCH:
				if (mLightState != 0)
					temp = mCxt.getResources().getString(R.string.lightOn);
				else
					temp = mCxt.getResources().getString(R.string.lightOff);
				break;
			case DIMMER_SWITCH:
			case ON_OFF_DIMMER_SWITCH:
			
				temp = String.format(currentLocale, "%d %s", mLightState, mUnits);
				break;
		}
		mFormatedDisplayState = temp;
		return temp;
	}
	public String getFormattedState ()
	{
		return getFormattedDisplayState();
	}
	
	
	/**
	 * Sets every switch field to off or zero and the switch type to ON_OFF_SWITCH, which each
	 * constructor then overrides.
	 */
	private void initializePointToDefault()
	{
		setControlType(CONTROL_LIGHT);
		mSwitchType = ON_OFF_SWITCH;
		mOnSwitchControl = false;
		mOffSwitchControl = false;
		mToggleSwitchControl =false;
		mLastToggleState = false;
		mDimmerSwitchLightControl =0;
		mLightState = 0;
	}
	
}
