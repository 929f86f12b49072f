/*
 * Models a sensor reading as a control point that cannot be controlled: a float value with a units
 * string, and an icon chosen by sensor type. Unknown types fall back to the temperature icon.
 * getFormattedState returns the raw value, while getFormattedDisplayState adds one decimal and the
 * units in the locale from getCurrentAndroidLocale.
 */
package com.bravomex.o3control;

import java.math.BigDecimal;

public class SensorControlPoint extends ControlPoint {

    float mValue;


    public SensorControlPoint()
    {
        super();
        this.setControlType(THERMOMETER_SENSOR);
        // The default reading is 25.0 with empty units.
        mValue = 25.0f;
        mControlImage = R.drawable.temperature_activity_homepage;
        mControlable = false;
        mHide = false;
        mUnits = new String("");
    }

    public SensorControlPoint(String id, int type, float value, String units, String name, boolean hide)
    {
        super();

        mId = id;
        this.setControlType(type);
        mValue = value;
        mUnits = units;
        mControlName = name;


        switch (type) {
            case THERMOMETER_SENSOR: //temperature
                mControlImage = R.drawable.temperature_activity_homepage;
                break;
            case HUMIDITY_SENSOR: //humidity
                mControlImage = R.drawable.humidity_activity_homepage;
                break;
            case CO2_SENSOR: //CO2
                mControlImage = R.drawable.co2_activity_homepage;
                break;
            default:
                mControlImage = R.drawable.temperature_activity_homepage;
                break;
        }

        mControlable = false;
        mHide = hide;

    }

    public float getValue()
    {
        return mValue;
    }

    public String getValFormattedDisplayString()
    {
        // For example, 21.46 with units % gives 21.5 %, and in a locale that uses a decimal comma
        // it gives 21,5 %.
        return String.format(getCurrentAndroidLocale(), "%.1f %s", mValue,  mUnits);
    }

    @Override
    public String getFormattedState()
    {
        // Caches and returns the plain float text, so 21.5f gives 21.5.
        mFormatedState = Float.toString(mValue);
        return mFormatedState;
    }

    @Override
    public String getFormattedDisplayState()
    {
        mFormatedDisplayState = getValFormattedDisplayString();
        return mFormatedDisplayState;
    }

    public String getControlPointFormattedState()
    {
        return getFormattedState();
    }

    public static float round(float d, int decimal) {
        // Going through Float.toString rounds the printed decimal rather than the binary value, so
        // round(2.345f, 2) gives 2.35.
        return new BigDecimal(Float.toString(d)).setScale(decimal, BigDecimal.ROUND_HALF_UP).floatValue();
    }

}
