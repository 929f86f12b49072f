package com.bravomex.o3control;

import static org.junit.Assert.assertEquals;

import android.widget.SeekBar;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each control screen, opened from the room screen's grid, sets its control on the eWEB
 * stand-in and shows the value read back when the screen comes to the front again.
 */
public class ControlScreensJobTest extends EwebTestBase {

    /** The screen comes back to the front: it reads the room again from the stand-in. */
    private String readBack(ActivityController<?> screen, int valueView) throws Exception {
        long reads = roomReads();
        screen.pause().resume();
        // the loading dialog shows until the room's answer is on the screen
        Ui.until(() -> roomReads() > reads && !ShadowDialog.getLatestDialog().isShowing(), 15000);
        return Ui.text(screen.get(), valueView);
    }

    private long roomReads() {
        return server.requestLog().stream().filter(r -> r.startsWith("GET /enteliweb/api/rooms/")).count();
    }

    @Test
    public void lightSwitchSliderAndButtons() throws Exception {
        // Desk Lights: dimmer with on/off (switch type 7), on at 75
        ActivityController<LightControlActivity> screen = openControl(openRoom(BEACON_R102), 0, LightControlActivity.class);
        LightControlActivity light = screen.get();
        ((Switch) light.findViewById(R.id.light_control_on_off_dimmer_switch)).setChecked(false);
        awaitStored("R102", "L201", "off", "active");
        assertEquals("inactive", stored("R102", "L201", "state"));

        ((SeekBar) light.findViewById(R.id.light_control_on_off_dimmer_slider)).setProgress(40);
        awaitStored("R102", "L201", "on", "active");
        assertEquals("40", stored("R102", "L201", "dimmer"));
        light.findViewById(R.id.light_control_on_off_dimmer_increment_button).performClick();
        awaitStored("R102", "L201", "dimmer", "41");

        assertEquals("41 %", readBack(screen, R.id.light_control_value));
    }

    @Test
    public void blindButtonsAndSliders() throws Exception {
        // Motorised Blind: position and slat angle (blind type 3), at 70 and 20
        ActivityController<BlindControlActivity> screen = openControl(openRoom(BEACON_R103), 0, BlindControlActivity.class);
        BlindControlActivity blind = screen.get();
        blind.findViewById(R.id.blind_position_view).findViewById(R.id.blind_position_control_close).performClick();
        awaitStored("R103", "B301", "position", "0");
        blind.findViewById(R.id.blind_slat_view).findViewById(R.id.blind_slat_control_angle_2).performClick();
        awaitStored("R103", "B301", "angle", "100");
        ((SeekBar) blind.findViewById(R.id.blind_position_view).findViewById(R.id.blind_position_control_slider)).setProgress(30);
        awaitStored("R103", "B301", "position", "30");
        assertEquals("100", stored("R103", "B301", "angle"));

        assertEquals("30 %", readBack(screen, R.id.blind_control_value));
    }

    @Test
    public void fanSliderAndButtons() throws Exception {
        // Ceiling Fan at Low, states Off/Low/Medium/High
        ActivityController<FanControlActivity> screen = openControl(openRoom(BEACON_R102), 2, FanControlActivity.class);
        FanControlActivity fan = screen.get();
        fan.findViewById(R.id.fan_increment_button).performClick();
        awaitStored("R102", "F201", "fan", "Medium");
        ((SeekBar) fan.findViewById(R.id.fan_control_slider)).setProgress(0);
        awaitStored("R102", "F201", "fan", "Off");

        assertEquals("Off", readBack(screen, R.id.fan_control_value));
    }

    @Test
    public void setpointSliderAndButtons() throws Exception {
        // Room Setpoint at 21.5 °C, from 18 to 26 in steps of 0.5
        ActivityController<TempSetpointControlActivity> screen = openControl(openRoom(BEACON_R101), 3, TempSetpointControlActivity.class);
        TempSetpointControlActivity setpoint = screen.get();
        setpoint.findViewById(R.id.hot_temp_button).performClick();
        awaitStored("R101", "SP101", "temp sp", "22.0");
        ((SeekBar) setpoint.findViewById(R.id.temp_setpoint_control_slider)).setProgress(2);
        awaitStored("R101", "SP101", "temp sp", "19.0");
        setpoint.findViewById(R.id.cold_temp_button).performClick();
        awaitStored("R101", "SP101", "temp sp", "18.5");

        assertEquals("18.5 °C", readBack(screen, R.id.temp_setpoint_control_value));
    }
}
