/*
 * Models a temperature setpoint control whose setpoint, limits and optional base setpoint are
 * snapped through roundByZeroPointFive when constructed. The unit string picks a default room
 * temperature and marks the control as controllable. The display methods format either the room
 * temperature or the setpoint with one decimal followed by the unit. Both getFormattedState and
 * getFormattedDisplayState return the setpoint text, not the room temperature.
 */
package com.bravomex.o3control;

/*
* Represents a Temperature Setpoint control point object.
 */
public class ControlPointTemperatureSetpoint extends com.bravomex.o3control.ControlPoint {
    /**
     * Kinds of setpoint, kept in mTempSetpointType; both constructors set the control type to
     * CONTROL_TEMP_SETPOINT whatever tempSetpointType is passed.
     */
    static final int ACTUAL_SETPOINT = 1;
    static final int OFFSET_SETPOINT = 2;
    static final int HOT_COLD_SETPOINT = 3;

    /**
     * Limits and setpoint are in the same units as mUnits; mRoomTemperature starts as a unit-based
     * default until setRoomTemperature replaces it.
     */
    private float minTempSetpoint, maxTempSetpoint, mTempSetpoint, mBaseTempSetpoint, mRoomTemperature;
    private int mTempSetpointType;

    /**
     * Leaves mBaseTempSetpoint at its Java default of 0.0f, because only the eight-argument
     * constructor takes a base value.
     */
    public ControlPointTemperatureSetpoint(String id, int tempSetpointType, float tempSetpoint, float minSetpoint, float maxSetpoint, String units, String controlName) {
        mId = id;
        setControlType(CONTROL_TEMP_SETPOINT);
        mControlImage = R.drawable.temperature_control_homepage;
        minTempSetpoint = roundByZeroPointFive(minSetpoint);
        maxTempSetpoint = roundByZeroPointFive(maxSetpoint);
        mTempSetpoint = roundByZeroPointFive(tempSetpoint);
        mTempSetpointType = tempSetpointType;
        mUnits = units;
        // The unit string picks the default room temperature: one containing "°C" gives 22.0, one
        // containing "°F" gives 75.0, and any other gives 0. A null units string would throw here.
        if (mUnits.contains("\u00B0C")) {mRoomTemperature = 22.0f;} else {if (mUnits.contains("\u00B0F")) {mRoomTemperature = 75.0f;}  else {mRoomTemperature = 0;}}
        mControlName = controlName;
        mControlable = true;
    }

    public ControlPointTemperatureSetpoint(String id, int tempSetpointType, float tempSetpoint, float minSetpoint, float maxSetpoint, float baseSetpoint, String units, String controlName) {
        mId = id;
        setControlType(CONTROL_TEMP_SETPOINT);
        mControlImage = R.drawable.temperature_control_homepage;
        minTempSetpoint = roundByZeroPointFive(minSetpoint);
        maxTempSetpoint = roundByZeroPointFive(maxSetpoint);
        mTempSetpoint = roundByZeroPointFive(tempSetpoint);
        mTempSetpointType = tempSetpointType;
        mUnits = units;
        // Only this constructor rounds a base setpoint; setBaseTempSetpoint later stores its
        // argument as given.
        mBaseTempSetpoint = roundByZeroPointFive(baseSetpoint);
        if (mUnits.contains("\u00B0C")) {mRoomTemperature = 22.0f;} else {if (mUnits.contains("\u00B0F")) {mRoomTemperature = 75.0f;}  else {mRoomTemperature = 0;}}
        mControlName = controlName;
        mControlable = true;
    }

    public float getMinTempSetpoint() {return minTempSetpoint;}

    public float getMaxTempSetpoint() {return maxTempSetpoint;}

    public float getTemperatureSetpoint() {return mTempSetpoint;}

    public float getRoomTemperature() {return mRoomTemperature;}

    public void setRoomTemperature(float temperature) {mRoomTemperature = temperature;}

    /**
     * Stores the value exactly as passed, without the roundByZeroPointFive step the constructors
     * apply.
     */
    public void setTemperatureSetpoint(float setPoint) {mTempSetpoint=setPoint;}

    public float getBaseTempSetpoint(){return mBaseTempSetpoint;}

    public void setBaseTempSetpoint(float baseTemp){mBaseTempSetpoint = baseTemp;}

    public int getTemperatureSetpointType() {return mTempSetpointType;}

    public String getTemperatureFormattedDisplayString(){
        // The decimal separator follows getCurrentAndroidLocale(); for example, 21.5 with "°C"
        // gives "21.5 °C".
        return String.format(getCurrentAndroidLocale(), "%.1f %s", mRoomTemperature, mUnits);
    }

    public String getTemperatureSetpointFormattedDisplayString(){
        String s = String.format(getCurrentAndroidLocale(), "%.1f %s", mTempSetpoint, mUnits);
        // Only offset setpoints above zero get an explicit plus sign, so OFFSET 1.5 "°C" becomes
        // "+1.5 °C". Negative values already carry a minus sign, and 0.0 stays unsigned.
        if(mTempSetpointType == OFFSET_SETPOINT && mTempSetpoint > 0) {s = "+" + s;}
        return s;
    }

    public String  getFormattedDisplayState(){
        // The setpoint text is cached in the inherited mFormatedDisplayState field before being
        // returned.
        mFormatedDisplayState = new String();
        mFormatedDisplayState = getTemperatureSetpointFormattedDisplayString();
        return mFormatedDisplayState;
    }

    public String  getFormattedState(){
        return getFormattedDisplayState();
    }
}
