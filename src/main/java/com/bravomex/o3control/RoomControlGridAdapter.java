/*
 * Feeds a grid with one cell per control point of the room that ApplicationData reports as
 * current. getCount and getView ask for that room afresh on each call, so the grid follows
 * whichever room is current when it lays out. getView fills each cell's name, formatted state,
 * icon and card color from the control point at that position. updateImage picks the icon from the
 * control type and a level rounded down to a step of ten, and writes the matching color back into
 * the control point with setControlColor. getView then reads that stored color, so the icon step
 * has to run first.
 */
package com.bravomex.o3control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

public class RoomControlGridAdapter extends BaseAdapter {

    /**
     * Source of the current room, and for temperature and fan cells also of the room temperature
     * and the fan shade.
     */
    private ApplicationData mAppData;
    /**
     * Used only to look up color resources while choosing a cell's look.
     */
    private Context mContext;
    /**
     * Inflates a new cell layout when the grid has no recycled view to hand over.
     */
    private LayoutInflater mInflater;
    /**
     * Starts at 0. getView sets it to 255 after drawing the cell at this position, and the check
     * there skips once it holds 255.
     */
    private int mPreviousSelectedItemPos;


    public RoomControlGridAdapter(Context context, LayoutInflater inflater, ApplicationData appData)
    {
        this.mContext = context;
        this.mInflater = inflater;
        this.mAppData = appData;
        this.mPreviousSelectedItemPos = 0;

    }

    @Override
    public int getCount()
    {
        // Zero when no room is current, so the grid shows no cells instead of failing.
        int size = 0;

        RoomContent roomcontent =  mAppData.getCurrentRoomContent();
        if(roomcontent !=null)
        {
            size = roomcontent.getControlCount();
        }

        return size;

    }

    @Override
    public Object getItem(int position) {
        // No item object is exposed, because getView looks the control point up by position
        // itself; callers must not depend on this value.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids stay stable only while the room's control list
        // keeps its order.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {

        // Fallback look for a cell with no room or no control point at this position: empty text,
        // the default grid icon and color 0, which Android draws as fully transparent.
        int color = 0;
        int image = R.drawable.light_control_grid;


        String control_name = new String("");
        String control_value = new String("");

        RoomContent roomcontent =  mAppData.getCurrentRoomContent();
        if(roomcontent !=null) {
            ControlPoint controlpoint = roomcontent.getControlPoint(position);
            if ( controlpoint != null)   //only fill in positions that exist in the room
            {

                control_name = controlpoint.getControlName();
                // Must come before getControlColor, because updateImage computes the color and
                // stores it in the control point, and the next read returns that stored value.
                image = updateImage(controlpoint);
                control_value = controlpoint.getFormattedDisplayState();
                color = controlpoint.getControlColor();  //LOAD color
            }
        }

        // A recycled view is reused as it is. Every text, image and color below is set on each
        // call, so nothing from the cell's earlier position survives.
        if (view == null)
        {
            view = mInflater.inflate(R.layout.fragment_room_control_list_item, null);

        }

        TextView deviceName = view.findViewById(R.id.grid_item_name);
        deviceName.setText(control_name);
        TextView deviceValue = view.findViewById(R.id.grid_item_value);
        deviceValue.setText(control_value);
        ImageView deviceImage = view.findViewById(R.id.grid_item_image);
        deviceImage.setImageResource(image);

        CardView cardView = view.findViewById(R.id.grid_background_image);
        cardView.setCardBackgroundColor(color);

        //back to normal after selected previous position
        if((position == this.mPreviousSelectedItemPos)&(mPreviousSelectedItemPos != 255))
        {
            mPreviousSelectedItemPos = 255;
        }

        return view;
    }

    /**
     * Maps a slat blind's angle to one of eleven slat icons and colors, stores the color in the
     * control point and returns the icon. The angle is rounded down to a multiple of ten: 37 gives
     * 30, 105 gives 100, and anything from 110 up falls to the default branch. That branch keeps
     * the default grid icon and stores color 0.
     */
    private int updateBlindSlatImage(ControlPoint controlPoint)
    {
        int image = R.drawable.light_control_grid;
        int value = ((ControlPointBlind)controlPoint).getBlindAnglePosition();
        int roundedValue = 0;
        int color = 0;

        //values between 1 and 9 are shown as the lowest step
        if((value<10)&&(value!=0))
        {
            // The test excludes only zero, so a negative angle also lands here and is shown as the
            // 10 step.
            value = 10;
        }

        // Integer division drops the units digit: 57 / 10 = 5, and 5 * 10 gives 50.
        roundedValue = (value/10)*10;

        switch (roundedValue)
        {
            case 0:
                image = R.drawable.blindslat_angle1_control_homepage;
                color = this.mContext.getResources().getColor(R.color.colorBlindSlat0);
                break;
            case 10:
                image = R.drawable.blindslat10_control_homepage;
                color = this.mContext.getResources().getColor(R.color.colorBlindSlat10);
                break;
            case 20:
                image = R.drawable.blindslat20_control_homepage;
                color = this.mContext.getResources().getColor(R.color.colorBlindSlat20);
                break;
            case 30:
                image = R.drawable.blindslat30_control_homepage;
                color = this.mContext.getResources().getColor(R.color.colorBlindSlat30);
                break;
            case 40:
                image = R.drawable.blindslat40_control_homepage;
                color = this.mContext.getResources().getColor(R.color.colorBlindSlat40);
                break;
            case 50:
                image = R.drawable.blindslat50_control_homepage;
                color = this.mContext.getResources().getColor(R.color.colorBlindSlat50);
                break;
            case 60:
                image = R.drawable.blindslat60_control_homepage;
                color = this.mContext.getResources().getColor(R.color.colorBlindSlat60);
                break;
            case 70:
                image = R.drawable.blindslat70_control_homepage;
                color = this.mContext.getResources().getColor(R.color.colorBlindSlat70);
                break;
            case 80:
                image = R.drawable.blindslat80_control_homepage;
                color = this.mContext.getResources().getColor(R.color.colorBlindSlat80);
                break;
            case 90:
                image = R.drawable.blindslat90_control_homepage;
                color = this.mContext.getResources().getColor(R.color.colorBlindSlat90);
                break;
            case 100:
                image = R.drawable.blindslat_angle2_control_homepage;
                color = this.mContext.getResources().getColor(R.color.colorBlindSlat100);
                break;

            default: break;
        }

        controlPoint.setControlColor(color);   //Store this color in the control point.
        return image;
    }

    /**
     * Uses the same rounding as the slat helper, but the icon and color names run opposite to the
     * position. Position 0 gives the closed icon with colorBlind100, 30 gives blind70 with
     * colorBlind70, and 100 gives the open icon with colorBlind0.
     */
    private int updateBlindPositionImage(ControlPoint controlPoint)
    {
        int image = R.drawable.light_control_grid;
        int value = ((ControlPointBlind)controlPoint).getBlindPosition();
        int roundedValue = 0;
        int color = 0;

        //values between 1 and 9 are shown as the lowest step
        if((value<10)&&(value!=0))
        {
            value = 10;
        }

        roundedValue = (value/10)*10;

        switch (roundedValue)
        {
            case 0:
                image = R.drawable.blindclose_control_homepage;
                color = this.mContext.getResources().getColor(R.color.colorBlind100);
                break;
            case 10:
                image = R.drawable.blind90_control_homepage;
                color = this.mContext.getResources().getColor(R.color.colorBlind90);
                break;
            case 20:
                image = R.drawable.blind80_control_homepage;
                color = this.mContext.getResources().getColor(R.color.colorBlind80);
                break;
            case 30:
                image = R.drawable.blind70_control_homepage;
                color = this.mContext.getResources().getColor(R.color.colorBlind70);
                break;
            case 40:
                image = R.drawable.blind60_control_homepage;
                color = this.mContext.getResources().getColor(R.color.colorBlind60);
                break;
            case 50:
                image = R.drawable.blind50_control_homepage;
                color = this.mContext.getResources().getColor(R.color.colorBlind50);
                break;
            case 60:
                image = R.drawable.blind40_control_homepage;
                color = this.mContext.getResources().getColor(R.color.colorBlind40);
                break;
            case 70:
                image = R.drawable.blind30_control_homepage;
                color = this.mContext.getResources().getColor(R.color.colorBlind30);
                break;
            case 80:
                image = R.drawable.blind20_control_homepage;
                color = this.mContext.getResources().getColor(R.color.colorBlind20);
                break;
            case 90:
                image = R.drawable.blind10_control_homepage;
                color = this.mContext.getResources().getColor(R.color.colorBlind10);
                break;
            case 100:
                image = R.drawable.blindopen_control_homepage;
                color = this.mContext.getResources().getColor(R.color.colorBlind0);
                break;

            default: break;
        }

        controlPoint.setControlColor(color);   //Store this color in the control point.
        return image;
    }

    /**
     * Returns the drawable for a control point and, as a side effect, stores the chosen color in
     * it at the end. For types not handled below the color stays 0, and that 0 replaces any color
     * stored before.
     */
    public int updateImage(ControlPoint controlPoint)
    {
        int image = R.drawable.light_control_grid;
        int color = 0;

        int controlType = controlPoint.getControlType();
        switch (controlType)
        {
            case ControlPoint.CONTROL_LIGHT: //light
            {
                // Brightness uses the same rounding to tens as the blind helpers. A value of 110
                // or more matches no step and keeps the default icon with color 0.
                int value = ((ControlPointLight)controlPoint).getLightState();
                int roundedValue = 0;

                //values between 1 and 9 are shown as the lowest step
                if((value<10)&&(value!=0))
                {
                    value = 10;
                }

                roundedValue = (value/10)*10;

                switch (roundedValue)
                {
                    case 0:
                        image = R.drawable.lightoff_control_homepage;
                        color = this.mContext.getResources().getColor(R.color.colorLight0);
                        break;
                    case 10:
                        image = R.drawable.light1_control_homepage;
                        color = this.mContext.getResources().getColor(R.color.colorLight10);
                        break;
                    case 20:
                        image = R.drawable.light2_control_homepage;
                        color = this.mContext.getResources().getColor(R.color.colorLight20);
                        break;
                    case 30:
                        image = R.drawable.light3_control_homepage;
                        color = this.mContext.getResources().getColor(R.color.colorLight30);
                        break;
                    case 40:
                        image = R.drawable.light4_control_homepage;
                        color = this.mContext.getResources().getColor(R.color.colorLight40);
                        break;
                    case 50:
                        image = R.drawable.light5_control_homepage;
                        color = this.mContext.getResources().getColor(R.color.colorLight50);
                        break;
                    case 60:
                        image = R.drawable.light6_control_homepage;
                        color = this.mContext.getResources().getColor(R.color.colorLight60);
                        break;
                    case 70:
                        image = R.drawable.light7_control_homepage;
                        color = this.mContext.getResources().getColor(R.color.colorLight70);
                        break;
                    case 80:
                        color = this.mContext.getResources().getColor(R.color.colorLight80);
                        image = R.drawable.light8_control_homepage;
                        break;
                    // Level 90 reuses the level 80 icon and colorLight80, so every value from 80
                    // to 99 looks the same.
                    case 90:
                        color = this.mContext.getResources().getColor(R.color.colorLight80);
                        image = R.drawable.light8_control_homepage;
                        break;
                    case 100:
                        image = R.drawable.lighton_control_homepage;
                        color = this.mContext.getResources().getColor(R.color.colorLight100);
                        break;
                    default: break;
                }

                break;
            }

            case ControlPoint.CONTROL_TEMP_SETPOINT: //temperature setpoint
            {
                float temperature = 0;
                image = R.drawable.temperature_control_homepage;

                // The room temperature is pushed into the control point before its setpoint is
                // read, so the control point holds the same value this method compares against.
                float roomTemperature = mAppData.getCurrentRoomTemperature();
                ((ControlPointTemperatureSetpoint)controlPoint).setRoomTemperature(roomTemperature);

                temperature = ((ControlPointTemperatureSetpoint) controlPoint).getTemperatureSetpoint();
                int tempMode = ((ControlPointTemperatureSetpoint) controlPoint).getTemperatureSetpointType();
                //relative setpoint types are offsets from the base setpoint
                if((tempMode == ControlPointTemperatureSetpoint.OFFSET_SETPOINT)||(tempMode == ControlPointTemperatureSetpoint.HOT_COLD_SETPOINT))
                {
                    // For example, an offset of 2 on a base setpoint of 21 gives 23, which against
                    // a room at 22 picks the hotter color.
                    temperature += ((ControlPointTemperatureSetpoint)controlPoint).getBaseTempSetpoint();
                }

                // Exact float equality decides neutral, so 22.0 against a room at 22.01 already
                // counts as cooler. If either value is NaN, none of the three tests holds and the
                // color stays 0.
                if(temperature == roomTemperature)
                {
                    color = this.mContext.getResources().getColor(R.color.colorTempNeutral);
                }
                else if(temperature < roomTemperature)
                {
                    color = this.mContext.getResources().getColor(R.color.colorTempCooler);
                }
                else if(temperature > roomTemperature)
                {
                    color = this.mContext.getResources().getColor(R.color.colorTempHotter);
                }

                break;
            }
            case ControlPoint.CONTROL_BLIND: //blind
            {
                // Each helper already stores its color. Reading it back here means the common
                // store at the end writes the same value again.
                if(((ControlPointBlind)controlPoint).getBlindType() == ControlPointBlind.SLAT_BLIND)
                {
                    image = updateBlindSlatImage(controlPoint);
                    color = controlPoint.getControlColor();
                }
                else
                {
                    image = updateBlindPositionImage(controlPoint);
                    color = controlPoint.getControlColor();
                }
                break;
            }
            case ControlPoint.CONTROL_FAN: //fan
            {
                int fanValue = ((ControlPointFan)controlPoint).getFanValue();
                int fanstateSize = ((ControlPointFan)controlPoint).getStatesSize();
                // The shade depends on the current fan value relative to the number of fan states;
                // the icon does not change with the value.
                color = mAppData.generateShadeOfBlueColor(fanValue, fanstateSize);

                //one image for all fan values
                image = R.drawable.fan80_control_homepage;

                break;
            }
            default:
                // Other types keep their own icon, and the color stays 0.
                image = controlPoint.getControlImage();
                break;
        }
        controlPoint.setControlColor(color);   //Store this color in the control point.
        return image;
    }
}
